/*
 * Runs a Bukkit server plugin that lets players define named drop locations, attach the item held
 * in their main hand to a location, and start timed drop events that spawn those items there once
 * per second. Two YAML documents hold all state: config.yml supplies every message text, and
 * drops.yml stores each location's world, coordinates and item entries. onEnable calls setup to
 * load both files, and each command that changes drops.yml calls reload, which saves both files
 * and then loads them again, so the config and drop fields are replaced after every change.
 * Starting a drop schedules a repeating task and a delayed task that cancels it. All message texts
 * have & turned into the Minecraft section-sign colour marker before sending.
 */
package me.brirorix;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Scheduled drop tasks read DropEvent.this.drop on every run rather than a captured copy, so they
 * always see the object most recently loaded by setup.
 */
public class DropEvent
extends JavaPlugin
implements Listener {
    /**
     * The messages file and its parsed form; onCommand reads message keys from config without null
     * checks, so setup must have run before any command arrives.
     */
    File configF;
    FileConfiguration config;
    /**
     * Layout of drops.yml: each top-level key is a location name holding location.world,
     * location.x, location.y, location.z and an items list of "material,data,display name"
     * strings.
     */
    File dropF;
    FileConfiguration drop;

    public void onEnable() {
        this.getServer().getPluginManager().registerEvents(this, this);
        // Loads both YAML files before any command can be handled.
        this.setup();
    }

    public void setup() {
        Reader defaultConfigStream2;
        // The File objects are created only on the first setup call; later calls from reload reuse
        // them.
        if (this.configF == null) {
            this.configF = new File(this.getDataFolder(), "config.yml");
        }
        // saveResource with false never overwrites, so the bundled copy is written only when the
        // file is absent and hand edits survive restarts.
        if (!this.configF.exists()) {
            this.saveResource("config.yml", false);
        }
        // A fresh configuration object replaces the previous one on every call, discarding
        // anything not yet saved.
        this.config = YamlConfiguration.loadConfiguration(this.configF);
        Reader defaultConfigStream = null;
        try {
            // The bundled config.yml is read as UTF-8 and set as defaults, so keys missing from
            // the disk file fall back to the bundled values when read.
            defaultConfigStream = new InputStreamReader(this.getResource("config.yml"), "UTF8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (defaultConfigStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(defaultConfigStream);
            this.config.setDefaults(defaultConfig);
        }
        if (this.dropF == null) {
            this.dropF = new File(this.getDataFolder(), "drops.yml");
        }
        // Same copy-if-missing and defaults handling as for config.yml, applied to drops.yml.
        if (!this.dropF.exists()) {
            this.saveResource("drops.yml", false);
        }
        this.drop = YamlConfiguration.loadConfiguration(this.dropF);
        defaultConfigStream2 = null;
        try {
            defaultConfigStream2 = new InputStreamReader(this.getResource("drops.yml"), "UTF8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (defaultConfigStream2 != null) {
            YamlConfiguration defaultConfig2 = YamlConfiguration.loadConfiguration(defaultConfigStream2);
            this.drop.setDefaults(defaultConfig2);
        }
    }

    /**
     * Writes the in-memory state to disk first and only then re-reads it; calling setup first
     * would reload the old disk contents and lose the change the command just made.
     */
    public void reload() {
        try {
            this.drop.save(this.dropF);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.config.save(this.configF);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // After this call the drop and config fields point to newly loaded objects.
        this.setup();
    }

    public void onDisable() {
    }

    /**
     * Accepts anything Integer.parseInt accepts: "30" and "-5" give true, while "1.5", "abc" and
     * null give false.
     */
    public static boolean isInt(String s) {
        try {
            Integer.parseInt(s);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Only the dropevent command is handled, and every subcommand match ignores case. Each branch
     * sends a message and returns true, so Bukkit never shows the plugin.yml usage text for this
     * command.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every subcommand uses the sender's world, position or held item, so non-player senders
        // are turned away before any argument is looked at.
        if (!(sender instanceof Player)) {
            sender.sendMessage(this.config.getString("config.no-console").replaceAll("&", "\u00a7"));
            return true;
        }
        Player p = (Player)sender;
        if (cmd.getName().equalsIgnoreCase("dropevent")) {
            // With no subcommand, the help lines are sent in the order of these config keys.
            if (args.length == 0) {
                sender.sendMessage(this.config.getString("help.header").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.additem").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.reload").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.removeitem").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.removeloc").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.getloc").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.setloc").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.startdrop").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.stopdrop").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.tploc").replaceAll("&", "\u00a7"));
                sender.sendMessage(this.config.getString("help.bottom").replaceAll("&", "\u00a7"));
                return true;
            }
            if (args.length > 0) {
                // The location is taken from the player's current exact double coordinates.
                if (args[0].equalsIgnoreCase("setloc")) {
                    if (args.length == 2) {
                        // Existing names are rejected, so a location can never be overwritten and
                        // must be removed first with removeloc.
                        if (!this.drop.contains(args[1])) {
                            List<String> items;
                            this.drop.set(args[1], "");
                            this.drop.set(String.valueOf(args[1]) + ".location", "");
                            this.drop.set(args[1] + ".location.world", p.getWorld().getName());
                            this.drop.set(String.valueOf(args[1]) + ".location.x", p.getLocation().getX());
                            this.drop.set(String.valueOf(args[1]) + ".location.y", p.getLocation().getY());
                            this.drop.set(String.valueOf(args[1]) + ".location.z", p.getLocation().getZ());
                            // The item list starts empty, and startdrop refuses a location until
                            // additem has filled it.
                            items = new ArrayList<>();
                            this.drop.set(String.valueOf(args[1]) + ".items", items);
                            p.sendMessage(this.config.getString("drop.location-defined").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                            // Saves drops.yml immediately so the new location survives a restart.
                            this.reload();
                            return true;
                        }
                        p.sendMessage(this.config.getString("drop.location-already-exist").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                        return true;
                    }
                    p.sendMessage(this.config.getString("help.setloc").replaceAll("&", "\u00a7"));
                    return true;
                }
                if (args[0].equalsIgnoreCase("removeloc")) {
                    if (args.length == 2) {
                        if (!this.drop.contains(args[1])) {
                            p.sendMessage(this.config.getString("drop.location-doesnt-exist").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                            return true;
                        }
                        // Setting the key to null removes the whole entry, including its item
                        // list.
                        this.drop.set(args[1], null);
                        p.sendMessage(this.config.getString("drop.location-removed").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                        this.reload();
                        return true;
                    }
                    p.sendMessage(this.config.getString("help.removeloc").replaceAll("&", "\u00a7"));
                    return true;
                }
                if (args[0].equalsIgnoreCase("tploc")) {
                    if (args.length == 2) {
                        if (this.drop.contains(args[1])) {
                            String w = this.drop.getString(String.valueOf(args[1]) + ".location.world");
                            double x = this.drop.getDouble(String.valueOf(args[1]) + ".location.x");
                            double y = this.drop.getDouble(String.valueOf(args[1]) + ".location.y");
                            double z = this.drop.getDouble(String.valueOf(args[1]) + ".location.z");
                            // The player's current yaw and pitch are reused, so the teleport keeps
                            // their view direction and only their position changes.
                            float yaw = p.getLocation().getYaw();
                            float pitch = p.getLocation().getPitch();
                            Location loc = new Location(this.getServer().getWorld(w), x, y, z, yaw, pitch);
                            p.teleport(loc);
                            p.sendMessage(this.config.getString("drop.teleported-to-location").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                            return true;
                        }
                        p.sendMessage(this.config.getString("drop.location-doesnt-exist").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                        return true;
                    }
                    // Wrong argument counts of 1 and of more than 2 both get the tploc usage line.
                    if (args.length > 2) {
                        p.sendMessage(this.config.getString("help.tploc").replaceAll("&", "\u00a7"));
                        return true;
                    }
                    if (args.length == 1) {
                        p.sendMessage(this.config.getString("help.tploc").replaceAll("&", "\u00a7"));
                        return true;
                    }
                } else if (args[0].equalsIgnoreCase("getloc")) {
                    if (args.length == 2) {
                        if (!this.drop.contains(args[1])) {
                            p.sendMessage(this.config.getString("drop.location-doesnt-exist").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                            return true;
                        }
                        p.sendMessage(String.valueOf(this.config.getString("drop.getloc-color").replaceAll("&", "\u00a7")) + args[1] + ":");
                        p.sendMessage("   " + this.config.getString("drop.getloc-color").replaceAll("&", "\u00a7") + "World: \u00a77" + this.drop.get(String.valueOf(args[1]) + ".location.world"));
                        p.sendMessage("   " + this.config.getString("drop.getloc-color").replaceAll("&", "\u00a7") + "X: \u00a77" + this.drop.getDouble(String.valueOf(args[1]) + ".location.x"));
                        p.sendMessage("   " + this.config.getString("drop.getloc-color").replaceAll("&", "\u00a7") + "Y: \u00a77" + this.drop.getDouble(String.valueOf(args[1]) + ".location.y"));
                        p.sendMessage("   " + this.config.getString("drop.getloc-color").replaceAll("&", "\u00a7") + "Z: \u00a77" + this.drop.getDouble(String.valueOf(args[1]) + ".location.z"));
                        return true;
                    } else {
                        if (args.length > 2) {
                            p.sendMessage(this.config.getString("help.getloc").replaceAll("&", "\u00a7"));
                            return true;
                        }
                        if (args.length == 1) {
                            p.sendMessage(this.config.getString("help.getloc").replaceAll("&", "\u00a7"));
                            return true;
                        }
                    }
                } else {
                    // Only re-reads the files and does not save first; every change command has
                    // already saved, so this picks up edits made to the files by hand.
                    if (args[0].equalsIgnoreCase("reload")) {
                        if (args.length == 1) {
                            this.setup();
                            p.sendMessage(this.config.getString("config.reload").replaceAll("&", "\u00a7"));
                            return true;
                        }
                        p.sendMessage(this.config.getString("help.reload").replaceAll("&", "\u00a7"));
                        return true;
                    }
                    // additem is handled last: every other subcommand is tested inside this
                    // negated branch and returns, and only additem falls through to the code after
                    // it.
                    if (!args[0].equalsIgnoreCase("additem")) {
                        if (args[0].equalsIgnoreCase("removeitem")) {
                            // Removes one entry built from the held item in the same way additem
                            // builds it, so a match needs the same material, data value and
                            // display name.
                            if (args.length == 2) {
                                if (this.drop.contains(args[1])) {
                                    int data;
                                    String customname;
                                    String name;
                                    List<String> removeitem;
                                    ItemStack item = p.getInventory().getItemInMainHand();
                                    // Type id 0 is air, meaning the main hand is empty.
                                    if (item.getTypeId() == 0) {
                                        p.sendMessage(this.config.getString("drop.remove-item-error").replaceAll("&", "\u00a7"));
                                        return true;
                                    }
                                    data = item.getDurability();
                                    name = item.getType().toString().toLowerCase();
                                    customname = item.getItemMeta().getDisplayName();
                                    removeitem = (List<String>)this.drop.getList(String.valueOf(args[1]) + ".items");
                                    // A custom display name is matched with & converted to the
                                    // section sign, the same form additem stored.
                                    if (customname != null) {
                                        customname = customname.replaceAll("&", "§");
                                        if (removeitem.contains(String.valueOf(name) + "," + data + "," + customname)) {
                                            // List.remove drops only the first equal entry, so an
                                            // item added twice needs two removeitem calls.
                                            removeitem.remove(String.valueOf(name) + "," + data + "," + customname);
                                            p.sendMessage(this.config.getString("drop.item-removed").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                            this.reload();
                                            return true;
                                        }
                                        p.sendMessage(this.config.getString("drop.remove-item").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                        return true;
                                    }
                                    // Items without a display name are looked up under the default
                                    // name additem generates, for example
                                    // "diamond_sword,0,&7diamond sword".
                                    if (removeitem.contains(String.valueOf(name) + "," + data + "," + "&7" + name.replaceAll("_", " ").toLowerCase())) {
                                        removeitem.remove(String.valueOf(name) + "," + data + "," + "&7" + name.replaceAll("_", " ").toLowerCase());
                                        p.sendMessage(this.config.getString("drop.item-removed").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                        this.reload();
                                        return true;
                                    }
                                    p.sendMessage(this.config.getString("drop.remove-item").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                    return true;
                                }
                                p.sendMessage(this.config.getString("drop.location-doesnt-exist").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                return true;
                            }
                            p.sendMessage(this.config.getString("help.removeitem").replaceAll("&", "\u00a7"));
                            return true;
                        }
                        if (args[0].equalsIgnoreCase("startdrop")) {
                            // Expects exactly a location name and a duration in seconds.
                            if (args.length == 3) {
                                // The duration must parse as an int; anything else gets the
                                // startdrop usage line.
                                if (DropEvent.isInt(args[2])) {
                                    if (this.drop.contains(args[1])) {
                                        // A location with an empty item list is refused, since the
                                        // drop would spawn nothing.
                                        if (!this.drop.getStringList(String.valueOf(args[1]) + ".items").isEmpty()) {
                                            // Coordinates are read with getInt for the
                                            // announcement, so 105.62 shows as 105 while the drop
                                            // itself uses the full doubles.
                                            String locationtext = String.valueOf(this.drop.getString(String.valueOf(args[1]) + ".location.world")) + " X: " + this.drop.getInt(String.valueOf(args[1]) + ".location.x") + " Y: " + this.drop.getInt(String.valueOf(args[1]) + ".location.y") + " Z: " + this.drop.getInt(String.valueOf(args[1]) + ".location.z");
                                            // %next-line% becomes a real newline, letting the
                                            // broadcast text span several chat lines.
                                            Bukkit.broadcastMessage(this.config.getString("drop.drop-started-broadcast").replace("%name%", args[1]).replaceAll("%duration%", args[2]).replaceAll("%world-x-y-z%", locationtext).replaceAll("%next-line%", "\n").replaceAll("&", "\u00a7"));
                                            // lp is a long so lp * 20 below is computed in long
                                            // arithmetic and cannot overflow int for large
                                            // durations.
                                            long lp = Integer.parseInt(args[2]);
                                            // Every second, drops each configured item at the location
                                            int tostop = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){

                                                @Override
                                                public void run() {
                                                    // The item list is re-read on every run, so additem
                                                    // or removeitem on a running drop changes what falls
                                                    // from the next second on.
                                                    for (String s : DropEvent.this.drop.getStringList(String.valueOf(args[1]) + ".items")) {
                                                        // Entry format: material,data,display name
                                                        String[] items = s.split(",", 3);
                                                        // Upper-casing reverses the lower-casing additem
                                                        // applies, so "diamond_sword" maps back to
                                                        // DIAMOND_SWORD.
                                                        ItemStack item2 = new ItemStack(Material.getMaterial(items[0].toUpperCase()));
                                                        ItemMeta itemmeta = item2.getItemMeta();
                                                        int itemdata = Integer.parseInt(items[1]);
                                                        // The data value was stored as the item's durability
                                                        // and is narrowed back to short here.
                                                        item2.setDurability((short)itemdata);
                                                        itemmeta.setDisplayName(items[2].replaceAll("&", "\u00a7"));
                                                        item2.setItemMeta(itemmeta);
                                                        // The location is looked up again for every item and
                                                        // every run rather than once per drop.
                                                        String w = DropEvent.this.drop.getString(String.valueOf(args[1]) + ".location.world");
                                                        double x = DropEvent.this.drop.getDouble(String.valueOf(args[1]) + ".location.x");
                                                        double y = DropEvent.this.drop.getDouble(String.valueOf(args[1]) + ".location.y");
                                                        double z = DropEvent.this.drop.getDouble(String.valueOf(args[1]) + ".location.z");
                                                        Location loc = new Location(Bukkit.getWorld(w), x, y, z);
                                                        Bukkit.getWorld(w).dropItem(loc, item2);
                                                        // The sound and the effect are issued once per
                                                        // online player for each item. With 3 items and 5
                                                        // players that makes 15 sounds and 15 effect plays
                                                        // per second, and with nobody online the items still
                                                        // drop silently.
                                                        for (Player ps : Bukkit.getOnlinePlayers()) {
                                                            ps.playSound(loc, Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
                                                            Bukkit.getWorld(w).playEffect(loc, Effect.STEP_SOUND, Material.DROPPER);
                                                        }
                                                    }
                                                }
                                            }, 0, 20);
                                            // Ends the drop after the given number of seconds
                                            Bukkit.getScheduler().runTaskLater(this, new Runnable(){

                                                @Override
                                                public void run() {
                                                    Bukkit.broadcastMessage(DropEvent.this.config.getString("drop.drop-end").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                                    // tostop is the id returned for this drop's
                                                    // repeating task, so only this drop stops and other
                                                    // running drops continue.
                                                    Bukkit.getScheduler().cancelTask(tostop);
                                                }
                                            }, lp * 20);
                                            for (Player po : Bukkit.getOnlinePlayers()) {
                                                // The title part is a single space so only the
                                                // subtitle text shows. It fades in over 1 tick,
                                                // stays 100 ticks (about five seconds) and fades out
                                                // over 1 tick.
                                                po.sendTitle(" ", this.config.getString("drop.drop-started-title-broadcast").replace("%name%", args[1]).replaceAll("&", "\u00a7"), 1, 100, 1);
                                                po.playSound(po.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                                            }
                                            return true;
                                        }
                                        p.sendMessage(this.config.getString("drop.no-items").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                        return true;
                                    }
                                    p.sendMessage(this.config.getString("drop.location-doesnt-exist").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                                    return true;
                                }
                                p.sendMessage(this.config.getString("help.startdrop").replaceAll("&", "\u00a7"));
                                return true;
                            }
                            p.sendMessage(this.config.getString("help.startdrop").replaceAll("&", "\u00a7"));
                            return true;
                        }
                        // cancelTasks also removes the pending end tasks scheduled by startdrop,
                        // so drops stopped this way broadcast no drop-end message.
                        if (args[0].equalsIgnoreCase("stopdrops")) {
                            if (args.length == 1) {
                                p.sendMessage(this.config.getString("drop.drops-stopped").replaceAll("&", "\u00a7"));
                                // Stops every running drop of this plugin at once, because the
                                // individual drop task ids are not kept anywhere.
                                Bukkit.getScheduler().cancelTasks(this);
                                return true;
                            }
                            p.sendMessage(this.config.getString("help.stopdrop").replaceAll("&", "\u00a7"));
                            return true;
                        }
                        // Any first argument not matched above gets the invalid-argument message.
                        sender.sendMessage(this.config.getString("config.invalid-argument").replaceAll("&", "\u00a7"));
                        return true;
                    }
                    // additem needs exactly a location name, and the location must already exist.
                    if (args.length != 2) {
                        p.sendMessage(this.config.getString("help.additem").replaceAll("&", "\u00a7"));
                        return true;
                    }
                    if (!this.drop.contains(args[1])) {
                        p.sendMessage(this.config.getString("drop.location-doesnt-exist").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                        return true;
                    }
                    ItemStack item = p.getInventory().getItemInMainHand();
                    if (item.getTypeId() == 0) {
                        p.sendMessage(this.config.getString("drop.item-add-error").replaceAll("&", "\u00a7"));
                        return true;
                    }
                    // Durability doubles as the data value and is written as the second field of
                    // the entry.
                    int data = item.getDurability();
                    String name = item.getType().toString().toLowerCase();
                    String customname = item.getItemMeta().getDisplayName();
                    List<String> additem = (List<String>)this.drop.getList(String.valueOf(args[1]) + ".items");
                    // A null display name means no custom name, so a grey default name is built
                    // from the material, for example DIAMOND_SWORD becomes
                    // "diamond_sword,0,&7diamond sword".
                    if (customname == null) {
                        // Duplicates are not checked, so adding the same item twice makes it drop
                        // twice every second.
                        additem.add(String.valueOf(name) + "," + data + "," + "&7" + name.replaceAll("_", " ").toLowerCase());
                    } else {
                        // Custom names keep their colours by storing & as the section sign, the
                        // form removeitem later matches against.
                        customname = customname.replaceAll("&", "§");
                        additem.add(String.valueOf(name) + "," + data + "," + customname);
                    }
                    this.drop.set(String.valueOf(args[1]) + ".items", additem);
                    p.sendMessage(this.config.getString("drop.item-added").replace("%name%", args[1]).replaceAll("&", "\u00a7"));
                    // Saves the new entry and reloads so it persists and later drops see it.
                    this.reload();
                    return true;
                }
            }
        }
        // Reached only when the command name is not dropevent, which makes Bukkit show that
        // command's usage text.
        return false;
    }
}
