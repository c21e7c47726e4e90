// Stand-in for the Bukkit API (the real one is not served here): the effects the plug-ins play.
package org.bukkit;

public enum Effect {
    STEP_SOUND
}
