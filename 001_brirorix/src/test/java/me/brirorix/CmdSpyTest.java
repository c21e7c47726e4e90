/*
 * Tests the CmdSpy plug-in end to end through a console Server that loads it from target/classes
 * into a temporary folder. Each test calls start and feeds console lines such as join, op and "as
 * <player> /command". It then checks the printed lines through server.output and lastLine. Between
 * steps, edit rewrites plugins/CmdSpy/config.yml on disk, so a test can check what a restart or a
 * reload reads back.
 */
package me.brirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class CmdSpyTest {
    @TempDir
    File dir;
    Server server;

    /**
     * Builds a fresh server on the same temporary folder each call, so files written before a stop
     * are still there on the next start.
     */
    void start(String... lines) throws Exception {
        server = new Server(dir, new File("target/classes"));
        server.console(lines);
    }

    /**
     * Replaces every match as plain text; Files.readString throws if start has not written the
     * file yet.
     */
    void edit(String from, String to) throws Exception {
        Path config = dir.toPath().resolve("plugins/CmdSpy/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    void startWritesConfigKeepsEditsAndStopLogs() throws Exception {
        start();
        // The enable message must have an empty line on each side; if it is missing, indexOf gives
        // -1 and subList throws.
        int enable = server.output.indexOf("[CmdSpy] Enable!");
        assertEquals(List.of("", "[CmdSpy] Enable!", ""), server.output.subList(enable - 1, enable + 2));
        Map<String, Object> config = new Yaml().load(Files.readString(dir.toPath().resolve("plugins/CmdSpy/config.yml")));
        // SnakeYAML keeps key order, so this checks the order in the written file and not only
        // which keys exist.
        assertEquals(List.of("prefix", "no_console", "no_permission", "spy_enable", "spy_disable", "spy", "reload"), List.copyOf(config.keySet()));
        edit("Spy mode enabled!", "Spying now!");
        server.console("stop");
        assertTrue(server.output.contains("[CmdSpy] Disable!"));
        // The edited text showing after the restart proves an existing config.yml is kept rather
        // than rewritten.
        start("join Steve", "op Steve", "as Steve /cmdspy");
        assertEquals("[Steve] §7(§c§l!§7) §aSpying now!", server.lastLine());
    }

    @Test
    void toggleSwitchesSpyModeOnAndOff() throws Exception {
        start("join Steve", "op Steve", "as Steve /cmdspy");
        assertEquals("[Steve] §7(§c§l!§7) §aSpy mode enabled!", server.lastLine());
        server.console("as Steve /cmdspy");
        assertEquals("[Steve] §7(§c§l!§7) §cSpy mode disabled!", server.lastLine());
        server.console("as Steve /cmdspy");
        assertEquals("[Steve] §7(§c§l!§7) §aSpy mode enabled!", server.lastLine());
    }

    @Test
    void spySeesEveryCommandWhileOp() throws Exception {
        // In Java source "\\n" is a backslash and an n; with "$1" this checks such characters
        // reach the spy line unchanged, while "hello" has no slash and is never reported.
        start("join Steve", "join Alex", "op Steve", "as Steve /cmdspy", "as Alex /dropevent getloc spawn",
                "as Steve /help", "as Alex /pay $1 \\n", "as Alex hello");
        assertTrue(server.output.contains("[Steve] §7(§c§l!§7) §aAlex §8-> §a/dropevent getloc spawn"));
        assertTrue(server.output.contains("[Steve] §7(§c§l!§7) §aSteve §8-> §a/help"));
        assertTrue(server.output.contains("[Steve] §7(§c§l!§7) §aAlex §8-> §a/pay $1 \\n"));
        assertFalse(server.output.stream().anyMatch(line -> line.startsWith("[Steve] §7") && line.endsWith("hello")));
        // Commands sent while Steve is de-opped are not shown, yet spy mode survives the deop, so
        // he sees /loud once re-opped without toggling again.
        server.console("deop Steve", "as Alex /quiet", "op Steve", "as Alex /loud");
        assertFalse(server.output.contains("[Steve] §7(§c§l!§7) §aAlex §8-> §a/quiet"));
        assertTrue(server.output.contains("[Steve] §7(§c§l!§7) §aAlex §8-> §a/loud"));
    }

    @Test
    void reloadReadsConfigFromDisk() throws Exception {
        start("join Steve", "join Alex", "op Steve", "as Steve /cmdspy");
        // The prefix is read from disk only on reload; both rl and reload trigger it, each time
        // picking up the latest edit.
        edit("&7(&c&l!&7)", "&e[Spy]");
        server.console("as Steve /cmdspy rl");
        assertEquals("[Steve] §e[Spy] §aConfig reloaded!", server.lastLine());
        edit("&e[Spy]", "&d[Spy]");
        server.console("as Steve /cmdspy reload", "as Alex /x");
        assertTrue(server.output.contains("[Steve] §d[Spy] §aConfig reloaded!"));
        assertTrue(server.output.contains("[Steve] §d[Spy] §aAlex §8-> §a/x"));
    }

    @Test
    void refusals() throws Exception {
        start("cmdspy");
        assertEquals("§7(§c§l!§7) §cOnly players can use this command!", server.lastLine());
        server.console("join Alex", "as Alex /cmdspy");
        assertEquals("[Alex] §7(§c§l!§7) §cInsuficient permissions!", server.lastLine());
        server.console("op Alex", "as Alex /cmdspy foo");
        assertEquals("[Alex] /cmdspy [reload|rl]", server.lastLine());
    }
}
