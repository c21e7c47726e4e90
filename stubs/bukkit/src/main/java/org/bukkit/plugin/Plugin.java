// Stand-in for the Bukkit API (the real one is not served here): a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void reloadConfig();
}
