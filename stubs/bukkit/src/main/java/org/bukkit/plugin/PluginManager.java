// Stand-in for the Bukkit API (the real one is not served here): loads, enables and disables plug-ins and hands
// events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit, handlers are found among public methods only and are called in registration
 * order, with no event priorities.
 */
public class PluginManager {
    public final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();

    /** Reads plugin.yml from the plug-in's own jar or classes folder and makes its main class. */
    public void loadPlugin(File path) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, getClass().getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) {
            throw new IOException("no plugin.yml in " + path);
        }
        Map<String, Object> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(yml, loader);
        plugins.add(plugin);
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    public void callEvent(Object event) {
        for (Listener listener : new ArrayList<>(listeners.keySet())) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                    }
                }
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            Bukkit.getLogger().info("Enabling " + plugin.getName());
            javaPlugin.setEnabled(true);
            javaPlugin.onEnable();
        }
    }

    /** Calls onDisable, cancels the plug-in's tasks and drops its listeners; its commands are refused from then on. */
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (javaPlugin.isEnabled()) {
            Bukkit.getLogger().info("Disabling " + plugin.getName());
            javaPlugin.setEnabled(false);
            javaPlugin.onDisable();
            Bukkit.getScheduler().cancelTasks(plugin);
            listeners.values().removeIf(owner -> owner == plugin);
        }
    }
}
