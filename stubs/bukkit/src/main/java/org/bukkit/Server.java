// Stand-in for the Bukkit server (the real one is not served here): a small console server. It loads the plug-in
// jars or classes folders given to it, runs 20 ticks a second and reads one action a line from standard input:
// a command as the console, join/op/deop/tp/hold <player> ..., as <player> <text>, and stop. Every line printed is
// kept in output, so that tests drive the same server with console lines and ticks.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * In Bukkit, Server is an interface that the server software implements. Here it is a concrete
 * class that also holds the console, the players and the scheduler, and time passes only when tick
 * is called.
 */
public class Server {
    public final List<String> output = new ArrayList<>();
    private final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender("CONSOLE");
    private final List<World> worlds = List.of(new World("world"), new World("world_nether"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private boolean running = true;

    /** Loads every plug-in first, so that each can find the others, then enables them in the given order. */
    public Server(File folder, File... plugins) throws IOException, ReflectiveOperationException {
        this.folder = folder;
        Bukkit.setServer(this);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (File plugin : plugins) {
            pluginManager.loadPlugin(plugin);
        }
        for (JavaPlugin plugin : pluginManager.plugins) {
            pluginManager.enablePlugin(plugin);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server(new File("."), Arrays.stream(args).map(File::new).toArray(File[]::new));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                lines.add("stop");
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    e.printStackTrace(System.out);
                }
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }

    /** Handles console lines, one action a line. */
    public void console(String... lines) {
        for (String line : lines) {
            handle(line);
        }
    }

    /** The last line printed. */
    public String lastLine() {
        return output.get(output.size() - 1);
    }

    private void handle(String line) {
        String[] words = line.trim().split(" +");
        Player player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "":
                break;
            case "join":
                players.put(words[1], new Player(words[1], new Location(getWorld("world"), 0, 64, 0)));
                print(words[1] + " joined the game");
                break;
            case "op":
            case "deop":
                player.setOp(words[0].equals("op"));
                print((words[0].equals("op") ? "Made " : "De-opped ") + words[1]);
                break;
            case "tp":
                player.teleport(new Location(getWorld(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        Double.parseDouble(words[5]), words.length > 7 ? Float.parseFloat(words[6]) : player.getLocation().getYaw(),
                        words.length > 7 ? Float.parseFloat(words[7]) : player.getLocation().getPitch()));
                break;
            case "hold":
                String[] item = line.trim().split(" +", 5);
                ItemStack stack = new ItemStack(Material.valueOf(item[2].toUpperCase()));
                if (item.length > 3) {
                    stack.setDurability(Short.parseShort(item[3]));
                }
                if (item.length > 4) {
                    stack.getItemMeta().setDisplayName(item[4]);
                }
                player.getInventory().setItemInMainHand(stack);
                print(words[1] + " holds " + stack);
                break;
            case "as":
                player.chat(line.trim().split(" +", 3)[2]);
                break;
            case "stop":
                stop();
                break;
            default:
                dispatchCommand(console, line.trim());
        }
    }

    /** Advances the given number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Disables every plug-in, then the server ends. */
    public void stop() {
        for (JavaPlugin plugin : pluginManager.plugins) {
            pluginManager.disablePlugin(plugin);
        }
        running = false;
    }

    /** Prints a line on standard output and keeps it. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Hands the command to the enabled plug-in that declares it; when it returns false, the sender gets the usage. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        for (JavaPlugin plugin : pluginManager.plugins) {
            Command command = plugin.getCommand(words[0]);
            if (command != null && plugin.isEnabled()) {
                if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage(command.getUsage());
                }
                return true;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    public File getFolder() {
        return folder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /** Goes to every online player and the console. */
    public void broadcastMessage(String message) {
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }
}
