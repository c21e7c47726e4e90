// Stand-in for the Bukkit API (the real one is not served here): the base class of a plug-in, with its data
// folder, its bundled resources and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, setEnabled only flips the flag, since the PluginManager calls onEnable and
 * onDisable itself, and plugin.yml supplies only the name and each command's usage, so aliases are
 * ignored.
 */
public class JavaPlugin implements Plugin {
    private final Map<String, Command> commands = new HashMap<>();
    private String name;
    private URLClassLoader loader;
    private boolean enabled;
    private FileConfiguration config;

    /** Called once by the PluginManager with the plug-in's plugin.yml and the loader of its jar or folder. */
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> description, URLClassLoader loader) {
        this.name = (String) description.get("name");
        this.loader = loader;
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        if (declared != null) {
            declared.forEach((command, values) -> commands.put(command.toLowerCase(),
                    new Command(command, values == null ? null : (String) values.get("usage"))));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public File getDataFolder() {
        return new File(getServer().getFolder(), "plugins/" + name);
    }

    /** The file from the plug-in's own jar or folder, or null. */
    public InputStream getResource(String filename) {
        URL url = loader.findResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A resource missing from the jar fails here with a NullPointerException from Files.copy,
     * where Bukkit throws IllegalArgumentException. An existing file is kept silently, where
     * Bukkit also logs a warning.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(getDataFolder(), resourcePath);
        if (out.exists() && !replace) {
            return;
        }
        out.getParentFile().mkdirs();
        try (InputStream in = getResource(resourcePath)) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("could not save " + resourcePath, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            Bukkit.getLogger().severe("Could not save config.yml of " + name + ": " + e);
        }
    }
}
