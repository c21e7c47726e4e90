// Stand-in for the Bukkit API (the real one is not served here): tasks on the server's one main thread, 20 ticks a
// second, run as the server advances its ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int lastId;
    private long currentTick;

    private static final class Task {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextTick;

        Task(Plugin plugin, Runnable runnable, long nextTick, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private int schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        tasks.put(++lastId, new Task(plugin, runnable, currentTick + Math.max(delay, 1), period));
        return lastId;
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0);
    }

    public int runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0);
    }

    /** First after the delay, then every period; a period under one tick runs every tick. */
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(period, 1));
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(task -> task.plugin == plugin);
    }

    /** Every task of every plug-in. */
    public void cancelAllTasks() {
        tasks.clear();
    }

    /** Advances one tick and runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
            Task task = entry.getValue();
            if (task.nextTick <= currentTick && tasks.get(entry.getKey()) == task) {
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(entry.getKey());
                }
                task.runnable.run();
            }
        }
    }
}
