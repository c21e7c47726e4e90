/*
 * Tests the SaveWorlds plug-in, loaded with or without the PlugMan classes, through a console
 * Server in a temporary folder. saveTicks steps the server one tick at a time and records the
 * ticks on which the console printed "Worlds Saved!". That is how tests check the save interval in
 * ticks. Other checks cover the config written beside a given interval, the change of interval,
 * and the plug-in disabling itself when PlugMan is absent.
 */
package me.brirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class SaveWorldsTest {
    /**
     * Classes of the PlugMan plug-in, given as a second plug-in; without it SaveWorlds disables
     * itself.
     */
    static final File PLUGMAN = new File("../stubs/plugman/target/classes");
    @TempDir
    File dir;
    Server server;

    void start(File... plugins) throws Exception {
        server = new Server(dir, plugins);
    }

    /**
     * Counts only exact "§bWorlds Saved!" lines.
     */
    long saves() {
        return server.output.stream().filter("§bWorlds Saved!"::equals).count();
    }

    /** The ticks, counted from now, at which the console gets "Worlds Saved!". */
    List<Integer> saveTicks(int ticks) {
        List<Integer> at = new ArrayList<>();
        // Stepping one tick at a time ties each save to its tick; several saves in one tick still
        // count once.
        for (int tick = 1; tick <= ticks; tick++) {
            long before = saves();
            server.tick(1);
            if (saves() > before) {
                at.add(tick);
            }
        }
        return at;
    }

    @Test
    void startWithPlugManSavesEveryInterval() throws Exception {
        Path config = dir.toPath().resolve("plugins/SaveWorlds/config.yml");
        Files.createDirectories(config.getParent());
        // The config is written before start, so the checks below show the plug-in keeps this
        // interval and adds the missing keys after it.
        Files.writeString(config, "interval: 30\n");
        start(new File("target/classes"), PLUGMAN);
        assertTrue(server.output.contains("§aPlugMan §7found, plugin activated!"));
        Map<String, Object> saved = new Yaml().load(Files.readString(config));
        assertEquals(List.of("interval", "no-permission", "worlds-saved", "interval-msg", "interval-change", "not-number", "args"), List.copyOf(saved.keySet()));
        assertEquals(30, saved.get("interval"));
        // 30 seconds is 600 ticks; the first save comes on the first tick, then one every 600
        // ticks: 1, 601, 1201.
        assertEquals(List.of(1, 601, 1201), saveTicks(1300));
        // Each save prints the message first, then one line per world in the server's world order.
        assertEquals(List.of("§bWorlds Saved!", "World world saved", "World world_nether saved"), server.output.subList(server.output.size() - 3, server.output.size()));
    }

    @Test
    void startWithoutPlugManDisablesItself() throws Exception {
        start(new File("target/classes"));
        // The missing-PlugMan error must not appear within 99 ticks but must appear on the 100th.
        server.tick(99);
        assertFalse(server.output.contains("    §c(!) Fatal Error! §7Essential plugin"));
        server.tick(1);
        assertTrue(server.output.contains("    §c(!) Fatal Error! §7Essential plugin"));
        assertTrue(server.output.contains("          §aPlugMan §7not found!"));
        server.console("svw interval");
        // The disabled plug-in's command is passed over, so the console reports it unknown, and no
        // save ever ran.
        assertEquals("Unknown command: svw", server.lastLine());
        assertEquals(0, saves());
    }

    @Test
    void intervalShowsTheCurrentValue() throws Exception {
        start(new File("target/classes"), PLUGMAN);
        server.console("svw interval");
        assertEquals("§aInterval to save worlds: §b60 seconds", server.lastLine());
        server.console("join Steve", "op Steve", "as Steve /svw interval");
        assertEquals("[Steve] §aInterval to save worlds: §b60 seconds", server.lastLine());
    }

    @Test
    void setintervalReschedulesThroughPlugMan() throws Exception {
        start(new File("target/classes"), PLUGMAN);
        assertEquals(List.of(1), saveTicks(10));
        server.console("svw setinterval 2");
        assertTrue(server.output.contains("§aInterval to save worlds changed to: §b2 seconds"));
        // 2 seconds is 40 ticks, and counting restarts at the change: saves land at 1, 41, 81 and
        // so on, 30 of them up to tick 1161.
        assertEquals(IntStream.iterate(1, tick -> tick + 40).limit(30).boxed().toList(), saveTicks(1200));
        server.console("svw interval");
        assertEquals("§aInterval to save worlds: §b2 seconds", server.lastLine());
        server.console("stop");
        start(new File("target/classes"), PLUGMAN);
        server.console("svw interval");
        // The new interval survives a stop and a fresh start, so it is written to config.yml.
        assertEquals("§aInterval to save worlds: §b2 seconds", server.lastLine());
    }

    @Test
    void refusals() throws Exception {
        start(new File("target/classes"), PLUGMAN);
        server.console("svw setinterval abc");
        assertEquals("§cThis is not a number!", server.lastLine());
        server.console("svw setinterval");
        assertEquals("§cInsufficient Arguments!", server.lastLine());
        // No argument and an unknown argument both get the same two help lines.
        for (String line : List.of("svw", "svw foo")) {
            server.console(line);
            assertEquals(List.of(" §a/svw setinterval", " §a/svw interval"), server.output.subList(server.output.size() - 2, server.output.size()));
        }
        // Steve is not an op here, so he is refused.
        server.console("join Steve", "as Steve /svw interval");
        assertEquals("[Steve] §cInsufficient Permissions!", server.lastLine());
    }
}
