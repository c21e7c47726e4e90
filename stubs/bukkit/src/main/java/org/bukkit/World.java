// Stand-in for the Bukkit API (the real one is not served here): a world that keeps the items dropped in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    public final List<ItemStack> droppedItems = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void save() {
        Bukkit.getServer().print("World " + name + " saved");
    }

    public void dropItem(Location location, ItemStack item) {
        droppedItems.add(item);
        Bukkit.getServer().print("Dropped " + item + " in " + name + " at " + location);
    }

    public void playEffect(Location location, Effect effect, Object data) {
        Bukkit.getServer().print("Effect " + effect + " of " + data + " in " + name + " at " + location);
    }
}
