/*
 * Periodically saves every loaded world on the server thread and lets senders with the save.worlds
 * permission read or change the save interval through /svw. On enable it first looks for PlugMan:
 * without it, a delayed task prints an error banner and disables the plugin, so no config
 * defaults, save task or command state are set up. With it, config defaults are written and the
 * repeating save task is scheduled from the configured interval. Changing the interval stores it
 * and asks PlugMan to reload the plugin, which runs onEnable again so the task is scheduled with
 * the new value.
 */
package me.brirorix;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class SaveWorlds extends JavaPlugin implements Listener{

	/**
	 * Set to this plugin only on the PlugMan branch of onEnable; while it is null, onCommand
	 * ignores /svw.
	 */
	SaveWorlds configGetter;
	
	public void onEnable() {
		Plugin plugman = getServer().getPluginManager().getPlugin("PlugMan");
		Plugin svw = this;
		
		if(plugman == null) {
			// Runs 100 ticks later, about five seconds at 20 ticks per second, then disables the
			// plugin.
			Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				@Override
				public void run() {
					Bukkit.getServer().getConsoleSender().sendMessage("");
					Bukkit.getServer().getConsoleSender().sendMessage("");
					Bukkit.getServer().getConsoleSender().sendMessage("§e=============== §bSaveWorlds §e===============");
					Bukkit.getServer().getConsoleSender().sendMessage("    §c(!) Fatal Error! §7Essential plugin");
					Bukkit.getServer().getConsoleSender().sendMessage("          §aPlugMan §7not found!");
					Bukkit.getServer().getConsoleSender().sendMessage("  §7        Please, download it at:");
					Bukkit.getServer().getConsoleSender().sendMessage("§ahttps://dev.bukkit.org/projects/plugman/files/2412148");
					Bukkit.getServer().getConsoleSender().sendMessage("§e=============== §bSaveWorlds §e===============");
					Bukkit.getServer().getConsoleSender().sendMessage("");
					Bukkit.getServer().getConsoleSender().sendMessage("");
					// Uses svw because inside the anonymous Runnable, this refers to the Runnable
					// and not to the plugin.
					Bukkit.getServer().getPluginManager().disablePlugin(svw);
				}
			}, 100L);
		}else {
			Bukkit.getServer().getConsoleSender().sendMessage("§aPlugMan §7found, plugin activated!");
			
			getServer().getPluginManager().registerEvents(this, this);

			configGetter = this;

			configGetter.getConfig().addDefault("no-permission", "&cInsufficient Permissions!");
			configGetter.getConfig().addDefault("worlds-saved", "&bWorlds Saved!");
			configGetter.getConfig().addDefault("interval", 60);
			configGetter.getConfig().addDefault("interval-msg", "&aInterval to save worlds: &b%interval% seconds");
			configGetter.getConfig().addDefault("interval-change", "&aInterval to save worlds changed to: &b%interval% seconds");
			configGetter.getConfig().addDefault("not-number", "&cThis is not a number!");
			configGetter.getConfig().addDefault("args", "&cInsufficient Arguments!");
			// copyDefaults(true) fills in only the keys missing from config.yml and keeps existing
			// values; saveConfig then writes the merged result to disk.
			configGetter.getConfig().options().copyDefaults(true);
			saveConfig();

            // Must follow the defaults, so that getInt("interval") yields 60 on a fresh install
            // instead of 0.
            cmds();
		}
	}
	
	public void onDisable() {
		
	}

    /**
     * Returns true only when parseInt accepts the text: "30" gives true, while "3.5", "abc" and
     * values outside the int range give false.
     */
    public boolean isInt(String str) {
        try {
            Integer.parseInt(str);
        }catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    public boolean cmds() {
        // Starts with no delay and repeats every interval times 20 ticks, so the default of 60
        // seconds becomes 1200 ticks. The message is sent before the worlds are saved. The return
        // value is always false.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                Bukkit.getConsoleSender().sendMessage(configGetter.getConfig().getString("worlds-saved").replaceAll("&", "§") + "");
                for(World world : Bukkit.getWorlds()) {
                    world.save();
                }
            }
        }, 0, configGetter.getConfig().getInt("interval") * 20L);
        return false;
    }
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		// Returning false here lets Bukkit show the command's usage text, which also happens while
		// configGetter is still unset.
		if(cmd.getName().equalsIgnoreCase("svw") && configGetter != null) {
			if (sender.hasPermission("save.worlds")) {
                if (args.length > 0) {
                    if(args[0].equalsIgnoreCase("setinterval")) {
                        if (args.length > 1) {
                            // Zero and negative numbers fail this check and get the not-number
                            // message.
                            if (isInt(args[1]) && Integer.parseInt(args[1]) > 0) {
                                int num = Integer.parseInt(args[1]);
                                configGetter.getConfig().set("interval", num);
                                // Replaces %interval% with the stored value and then turns &
                                // colour codes into §.
                                sender.sendMessage(configGetter.getConfig().getString("interval-change").replaceAll("%interval%", configGetter.getConfig().getInt("interval") + "").replaceAll("&","§") + "");
                                saveConfig();
                                // Reload through PlugMan so the save task is rescheduled with the new interval
                                this.getServer().dispatchCommand(this.getServer().getConsoleSender(), "plugman reload SaveWorlds");
                            }else {
                                sender.sendMessage(configGetter.getConfig().getString("not-number").replaceAll("&", "§") + "");
                                return true;
                            }
                        }else {
                            sender.sendMessage(configGetter.getConfig().getString("args").replaceAll("&", "§") + "");
                            return true;
                        }
                    }else if(args[0].equalsIgnoreCase("interval")) {
                        sender.sendMessage(configGetter.getConfig().getString("interval-msg").replaceAll("%interval%", configGetter.getConfig().getInt("interval") + "").replaceAll("&", "§") + "");
                        return true;
                    }else {
                        sender.sendMessage(" §a/svw setinterval");
                        sender.sendMessage(" §a/svw interval");
                        return true;
                    }
                }else {
                    sender.sendMessage(" §a/svw setinterval");
                    sender.sendMessage(" §a/svw interval");
                    return true;
                }
			}else {
				// Uses getConfig directly, which reads the same configuration that configGetter
				// reads.
				sender.sendMessage(getConfig().getString("no-permission").replaceAll("&", "§") + "");
				return true;
			}
			
		}else {
		return false;
		}
		// Reached only after a successful setinterval.
		return true;
	}
}
