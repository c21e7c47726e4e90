// Stand-in for the Bukkit API (the real one is not served here): a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
