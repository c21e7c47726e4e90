// Stand-in for the Bukkit API (the real one is not served here): the sounds the plug-ins play.
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_PICKUP, ENTITY_EXPERIENCE_ORB_PICKUP
}
