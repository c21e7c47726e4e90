// Stand-in for the Bukkit API (the real one is not served here): the static face of the one running Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server silently, unlike Bukkit, whose setServer throws
     * UnsupportedOperationException once a server is set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }
}
