// Stand-in for the Bukkit API (the real one is not served here): a handful of materials with their Minecraft ids.
package org.bukkit;

public enum Material {
    AIR(0), STONE(1), DIRT(3), WOOL(35), DROPPER(158), APPLE(260), DIAMOND(264), IRON_INGOT(265), GOLD_INGOT(266),
    DIAMOND_SWORD(276), GOLDEN_APPLE(322), EMERALD(388);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
