// Stand-in for the Bukkit API (the real one is not served here): a player, who has a permission while op.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.PlayerInventory;

/**
 * Unlike Bukkit, chat fires no chat event for plain text, and a command is dispatched exactly as
 * typed, because this PlayerCommandPreprocessEvent cannot be cancelled or have its message
 * changed.
 */
public class Player extends CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private boolean op;

    public Player(String name, Location location) {
        super(name);
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void teleport(Location location) {
        this.location = location;
        Bukkit.getServer().print("[" + getName() + "] teleported to " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[" + getName() + "] hears " + sound + " at " + location);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.getServer().print("[" + getName() + "] sees the title '" + title + "' / '" + subtitle + "' for " + stay + " ticks");
    }

    /** The player types a line: a command first goes through PlayerCommandPreprocessEvent, other text is chat. */
    public void chat(String text) {
        if (text.startsWith("/")) {
            Bukkit.getServer().getPluginManager().callEvent(new PlayerCommandPreprocessEvent(this, text));
            Bukkit.getServer().dispatchCommand(this, text.substring(1));
        } else {
            Bukkit.broadcastMessage("<" + getName() + "> " + text);
        }
    }
}
