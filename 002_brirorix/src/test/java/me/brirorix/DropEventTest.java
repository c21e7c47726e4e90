/*
 * Tests the DropEvent plug-in end to end through a console Server loaded from target/classes into
 * a temporary folder. start runs console lines, and edit changes config.yml or drops.yml text on
 * disk. drops() reads drops.yml back so a test can see what the plug-in saved. Tests check chat
 * lines in server.output and stored entries in drops.yml. For timed drops they also check the
 * items each World records after server.tick advances the scheduler.
 */
package me.brirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DropEventTest {
    @TempDir
    File dir;
    Server server;

    void start(String... lines) throws Exception {
        server = new Server(dir, new File("target/classes"));
        server.console(lines);
    }

    /**
     * Loads a new copy each call, so it shows what is saved on disk at that moment, not what the
     * plug-in holds in memory.
     */
    FileConfiguration drops() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/DropEvent/drops.yml"));
    }

    void edit(String file, String from, String to) throws Exception {
        Path path = dir.toPath().resolve("plugins/DropEvent/" + file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    @Test
    void startCopiesBundledFilesOnlyWhenAbsent() throws Exception {
        // drops.yml exists right after the first start even though nothing has been stored yet.
        start();
        assertTrue(new File(dir, "plugins/DropEvent/drops.yml").exists());
        edit("config.yml", "Only players can use this command!", "Players only!");
        server.console("stop");
        // The edited refusal text coming back after a restart shows config.yml is copied only when
        // it is absent.
        start("dropevent");
        assertEquals("§cPlayers only!", server.lastLine());
    }

    @Test
    void helpListsElevenLines() throws Exception {
        start("join Steve", "as Steve /dropevent");
        // Help is the last 11 printed lines: a header, nine command lines and a footer, with
        // startdrop at index 7.
        List<String> help = server.output.subList(server.output.size() - 11, server.output.size());
        assertEquals("[Steve] §e========== §bDropEvent §e==========", help.get(0));
        assertTrue(help.get(7).contains("/dropevent startdrop <name> <seconds>"));
        assertEquals("[Steve] §e==============================", help.get(10));
    }

    @Test
    void setlocStoresThePlayersPlaceOnce() throws Exception {
        // The tp puts Steve in the nether at fractional coordinates, so the checks below show
        // setloc stores the world and the exact doubles.
        start("join Steve", "tp Steve world_nether 12.8 64 -3.5", "as Steve /dropevent setloc spawn");
        assertEquals("[Steve] §aLocation §bspawn §adefined!", server.lastLine());
        // The second setloc is refused and the stored place stays the nether one, as the checks on
        // drops.yml confirm.
        server.console("tp Steve world 1 2 3", "as Steve /dropevent setloc spawn");
        assertEquals("[Steve] §cLocation §bspawn §calready exists!", server.lastLine());
        FileConfiguration drops = drops();
        assertEquals("world_nether", drops.getString("spawn.location.world"));
        assertEquals(List.of(12.8, 64.0, -3.5), List.of(drops.getDouble("spawn.location.x"), drops.getDouble("spawn.location.y"), drops.getDouble("spawn.location.z")));
        // A new location starts with an empty item list.
        assertEquals(List.of(), drops.getList("spawn.items"));
    }

    @Test
    void getlocShowsTheStoredPlace() throws Exception {
        start("join Steve", "tp Steve world 12.8 64 -3.5", "as Steve /dropevent setloc spawn", "as Steve /dropevent getloc spawn");
        // Coordinates print as the stored doubles, so 64 shows as 64.0.
        assertEquals(List.of("[Steve] §aspawn:", "[Steve]    §aWorld: §7world", "[Steve]    §aX: §712.8", "[Steve]    §aY: §764.0", "[Steve]    §aZ: §7-3.5"),
                server.output.subList(server.output.size() - 5, server.output.size()));
    }

    @Test
    void tplocKeepsThePlayersFacing() throws Exception {
        // The second tp gives yaw 45 and pitch 10; after tploc Steve stands at the stored place
        // but keeps that facing.
        start("join Steve", "tp Steve world 12.8 64 -3.5", "as Steve /dropevent setloc spawn", "tp Steve world_nether 0 70 0 45 10",
                "as Steve /dropevent tploc spawn");
        assertEquals("[Steve] §aTeleported to §bspawn§a!", server.lastLine());
        assertTrue(server.output.contains("[Steve] teleported to world 12.8 64.0 -3.5 (yaw 45.0, pitch 10.0)"));
    }

    @Test
    void removelocDropsTheNameWithItsItems() throws Exception {
        start("join Steve", "as Steve /dropevent setloc spawn", "hold Steve diamond", "as Steve /dropevent additem spawn",
                "as Steve /dropevent removeloc spawn");
        assertEquals("[Steve] §aLocation §bspawn §aremoved!", server.lastLine());
        // removeloc deletes the whole key, items included, not only the location part.
        assertFalse(drops().contains("spawn"));
    }

    @Test
    void additemStoresTheHeldItem() throws Exception {
        // Steve joined with nothing in hand, so the first additem is refused.
        start("join Steve", "as Steve /dropevent setloc spawn", "as Steve /dropevent additem spawn");
        assertEquals("[Steve] §cHold the item to add in your hand!", server.lastLine());
        server.console("hold Steve diamond_sword", "as Steve /dropevent additem spawn", "as Steve /dropevent additem spawn",
                "hold Steve wool 14 &cRed wool", "as Steve /dropevent additem spawn");
        assertTrue(server.output.contains("[Steve] §aItem added to §bspawn§a!"));
        // Entries read material,durability,name. The unnamed sword gets a generated "&7diamond
        // sword" name. Adding the same item twice keeps both entries.
        assertEquals(List.of("diamond_sword,0,&7diamond sword", "diamond_sword,0,&7diamond sword", "wool,14,§cRed wool"),
                drops().getStringList("spawn.items"));
    }

    @Test
    void removeitemRemovesTheHeldItemsEntry() throws Exception {
        start("join Steve", "as Steve /dropevent setloc spawn", "hold Steve diamond", "as Steve /dropevent additem spawn",
                "hold Steve wool 14 &cRed wool", "as Steve /dropevent additem spawn", "as Steve /dropevent removeitem spawn");
        assertEquals("[Steve] §aItem removed from §bspawn§a!", server.lastLine());
        server.console("as Steve /dropevent removeitem spawn");
        assertEquals("[Steve] §cThat item is not in the drop §bspawn§c!", server.lastLine());
        // Holding the diamond again removes its entry, which leaves the list empty.
        server.console("hold Steve diamond", "as Steve /dropevent removeitem spawn");
        assertEquals(List.of(), drops().getStringList("spawn.items"));
        // Holding air counts as holding nothing.
        server.console("hold Steve air", "as Steve /dropevent removeitem spawn");
        assertEquals("[Steve] §cHold the item to remove in your hand!", server.lastLine());
    }

    @Test
    void startdropDropsEverySecondAtThePlaceUntilItEnds() throws Exception {
        // Steve is moved to the nether before starting, so the checks below show items fall at the
        // stored place and not near the player.
        start("join Steve", "join Alex", "tp Steve world 12.8 64 -3.5", "as Steve /dropevent setloc spawn", "hold Steve wool 14 &cRed wool",
                "as Steve /dropevent additem spawn", "tp Steve world_nether 0 70 0", "as Steve /dropevent startdrop spawn 3");
        // Coordinates are cut toward zero in the broadcast: 12.8 shows as 12 and -3.5 as -3, where
        // flooring would give -4.
        assertTrue(server.output.contains("§e[DropEvent] §aDrop §bspawn §astarted for §b3 §aseconds!\n§7At world X: 12 Y: 64 Z: -3"));
        assertTrue(server.output.contains("[Alex] sees the title ' ' / '§aDrop at §bspawn§a!' for 100 ticks"));
        // Alex never left the join place (world 0 64 0), so the sound plays where each listener
        // stands.
        assertTrue(server.output.contains("[Alex] hears ENTITY_EXPERIENCE_ORB_PICKUP at world 0.0 64.0 0.0 (yaw 0.0, pitch 0.0)"));
        // Three seconds is 60 ticks. After 59 ticks, three items have fallen and the end message
        // is not out yet; the 60th tick ends the drop.
        server.tick(59);
        // droppedItems is the world's live list, so items dropped by later ticks show up in
        // dropped without fetching it again.
        List<ItemStack> dropped = server.getWorld("world").droppedItems;
        assertEquals(3, dropped.size());
        assertEquals("WOOL:14 named §cRed wool", dropped.get(0).toString());
        assertTrue(server.getWorld("world_nether").droppedItems.isEmpty());
        assertTrue(server.output.contains("[Steve] hears ENTITY_ITEM_PICKUP at world 12.8 64.0 -3.5 (yaw 0.0, pitch 0.0)"));
        assertTrue(server.output.contains("Effect STEP_SOUND of DROPPER in world at world 12.8 64.0 -3.5 (yaw 0.0, pitch 0.0)"));
        assertFalse(server.output.contains("§cThe drop §bspawn §chas ended!"));
        server.tick(1);
        assertEquals("§cThe drop §bspawn §chas ended!", server.lastLine());
        // A hundred more ticks add nothing, so the drop's repeating work stops when it ends.
        server.tick(100);
        assertEquals(3, dropped.size());
    }

    @Test
    void stopdropsStopsEveryRunningDropAndNoOtherPlugins() throws Exception {
        // A minimal Plugin that owns a scheduled task, so the test can see whether stopdrops
        // touches other plug-ins' tasks.
        Plugin other = new Plugin() {
            public String getName() {
                return "Other";
            }

            public void reloadConfig() {
            }
        };
        // Starting the same drop twice runs two drops side by side. At one item a second each, the
        // 4 items after 21 ticks mean both ran twice.
        start("join Steve", "as Steve /dropevent setloc spawn", "hold Steve diamond", "as Steve /dropevent additem spawn",
                "as Steve /dropevent startdrop spawn 10", "as Steve /dropevent startdrop spawn 10");
        server.tick(21);
        // Scheduled before stopdrops and due 5 ticks later, so it runs only if stopdrops leaves
        // other owners' tasks alone.
        server.getScheduler().runTaskLater(other, () -> server.print("Other's task ran"), 5);
        server.console("as Steve /dropevent stopdrops");
        assertEquals("[Steve] §cEvery drop stopped!", server.lastLine());
        server.tick(300);
        assertEquals(4, server.getWorld("world").droppedItems.size());
        // Stopped drops end silently, without their end message.
        assertFalse(server.output.contains("§cThe drop §bspawn §chas ended!"));
        assertTrue(server.output.contains("Other's task ran"));
    }

    @Test
    void reloadReadsBothFilesFromDisk() throws Exception {
        start("join Steve", "as Steve /dropevent setloc spawn");
        edit("config.yml", "&aConfig reloaded!", "&aReloaded!");
        edit("drops.yml", "spawn:", "arena:");
        // Renaming the key in drops.yml and then finding it by getloc arena shows that reload
        // rereads both files.
        server.console("as Steve /dropevent reload");
        assertEquals("[Steve] §aReloaded!", server.lastLine());
        server.console("as Steve /dropevent getloc arena");
        assertTrue(server.output.contains("[Steve] §aarena:"));
    }

    @Test
    void refusals() throws Exception {
        start("dropevent setloc spawn");
        assertEquals("§cOnly players can use this command!", server.lastLine());
        server.console("join Steve", "as Steve /dropevent foo");
        assertEquals("[Steve] §cInvalid argument! Type §7/dropevent §cfor help.", server.lastLine());
        // Each of these subcommands checks that the location exists; startdrop also needs its
        // seconds argument before it gets that far.
        for (String sub : List.of("getloc", "tploc", "removeloc", "additem", "removeitem", "startdrop")) {
            server.console("as Steve /dropevent " + sub + " nowhere" + (sub.equals("startdrop") ? " 5" : ""));
            assertEquals("[Steve] §cLocation §bnowhere §cdoes not exist!", server.lastLine(), sub);
        }
        server.console("as Steve /dropevent setloc spawn", "as Steve /dropevent startdrop spawn 5");
        assertEquals("[Steve] §cThe drop §bspawn §chas no items!", server.lastLine());
        assertFalse(server.output.stream().anyMatch(line -> line.contains("started for")));
        // Wrong argument counts and a non-integer second count each get that subcommand's usage
        // line, found by its first word.
        for (String line : List.of("setloc", "setloc a b", "getloc", "getloc a b", "tploc", "tploc a b", "removeloc", "additem", "removeitem",
                "startdrop spawn", "startdrop spawn 1.5", "stopdrops now", "reload now")) {
            server.console("as Steve /dropevent " + line);
            assertTrue(server.lastLine().startsWith("[Steve] §a/dropevent " + line.split(" ")[0]), line);
        }
    }
}
