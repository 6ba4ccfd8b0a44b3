/*
 * JUnit tests that drive the plug-in through the stub Server. Each test may first write its own
 * config.yml, then feeds console lines through run and checks what was printed to standard output,
 * which setUp redirects into a buffer. The server field starts null in every test instance, so the
 * first run builds a server, and that server enables the plug-in. A test that restarts sets the
 * field back to null.
 */
package calberex.toollevels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ToolLevelsTest {

    /**
     * The path is relative to the working directory. setUp deletes the file, so unless a test
     * writes one, the plug-in starts without it, and the first test expects the bundled copy to be
     * written there.
     */
    private static final File CONFIG = new File("plugins/ToolLevels/config.yml");
    /**
     * Kept so tearDown can restore standard output after each test has redirected it.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void setUp() throws IOException {
        Files.deleteIfExists(CONFIG.toPath());
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void tearDown() {
        System.setOut(console);
    }

    // Writes config.yml in place of the bundled one, before the server starts.
    private void config(String... lines) throws IOException {
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), Arrays.asList(lines));
    }

    // Starts the server if none runs, then feeds it console lines; returns what it printed.
    private String run(String... lines) throws Exception {
        // Clears earlier output so the result holds only what these lines printed. A test that
        // calls the plug-in directly must reset out itself.
        out.reset();
        if(server == null) server = new Server();
        for(String line : lines) server.console(line);
        return out.toString();
    }

    @Test
    void enableWritesTheBundledConfigAndStartsTheListenerAndTheUpdater() throws Exception {
        assertTrue(run("give Steve DIAMOND_PICKAXE", "break Steve DIAMOND_ORE", "tick 1", "inv Steve").contains("Level: 2 | Experience: 0/200 | #ID1"));
        // Compares byte for byte with the config.yml on the test class path, so the written file
        // must be an exact copy.
        assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/config.yml").toURI())), Files.readAllBytes(CONFIG.toPath()));
        // On the stub clock, the first tick 1 ran tick 0 only, this tick 19 covers ticks 1 to 19,
        // and the next tick 1 reaches tick 20. The xp from these two breaks therefore only shows
        // once the lore is rewritten on tick 20, which these checks need the updater to do every
        // 20 ticks from tick 0.
        assertTrue(run("break Steve DIAMOND_ORE", "break Steve DIAMOND_ORE", "tick 19", "inv Steve").contains("Level: 2 |"));
        assertTrue(run("tick 1", "inv Steve").contains("Level: 3 | Experience: 0/300"));
    }

    @Test
    void helpListsTheSubCommands() throws Exception {
        String lines = "S: [ToolLevels] /toollevels help - view plugin sub-commands\n"
                + "S: [ToolLevels] /toollevels reload - reload the config.yml\n"
                + "S: [ToolLevels] /toollevels setlevel - set the level of an item\n";
        // With no sub-command, the list follows a prompt. Each message prints with its receiver's
        // name in front, CONSOLE or the player's.
        assertEquals("CONSOLE: [ToolLevels] Specify a sub-command:\n" + lines.replace("S:", "CONSOLE:"), run("toollevels"));
        assertEquals(lines.replace("S:", "CONSOLE:"), run("toollevels help"));
        run("give Steve DIAMOND_PICKAXE");
        // The as line looks Steve up in the server's players, and only give adds him there. The h
        // abbreviation is expected to act as help.
        assertEquals(lines.replace("S:", "Steve:"), run("as Steve toollevels h"));
    }

    @Test
    void unknownSubCommandNamesItAndTheHelpCommand() throws Exception {
        assertEquals("CONSOLE: [ToolLevels] Could not find sub-command \"foo\".\n"
                + "CONSOLE: [ToolLevels] Type \"/toollevels help\" for a list of sub-commands.\n", run("toollevels foo"));
    }

    @Test
    void reloadWritesTheIdCounterAndReadsTheConfigAgain() throws Exception {
        run("give Steve DIAMOND_PICKAXE", "break Steve STONE");
        config("xpEquation: '-LEVEL- * 100'", "blocks:", "  STONE: 50", "plugin_var: 0");
        assertEquals("CONSOLE: [ToolLevels] config.yml reloaded successfully.\n", run("toollevels reload"));
        // The reload is expected to store the id counter, 1 after the pickaxe took #ID1, as
        // plugin_var.
        assertTrue(new String(Files.readAllBytes(CONFIG.toPath())).contains("plugin_var: 1"));
        // The first STONE break ran under the bundled config, so 51 is the 1 xp it gave plus the
        // 50 that this config lists for STONE.
        assertTrue(run("break Steve STONE", "tick", "inv Steve").contains("Experience: 51/100"));
        config("xpEquation: '-LEVEL- * 100'", "plugin_var: 1");
        run("toollevels reload");
        // This config has no blocks section, so the unchanged 51/100 shows that STONE gives
        // nothing once the list is gone.
        assertTrue(run("break Steve STONE", "tick", "inv Steve").contains("Experience: 51/100"));
    }

    @Test
    void setLevelMarksAFreshToolAndSetsItsLevel() throws Exception {
        run("give Steve DIAMOND_PICKAXE");
        // From a player the held item is used; from the console the player is named before the
        // level. Either way the unmarked pickaxe is expected to get #ID1.
        assertEquals("Steve: [ToolLevels] Level set successfully.\n", run("as Steve toollevels setlevel 3"));
        assertTrue(run("tick", "inv Steve").contains("Level: 3 | Experience: 0/300 | #ID1"));
        assertEquals("CONSOLE: [ToolLevels] Level set successfully.\n", run("toollevels setlevel Steve 5"));
        assertTrue(run("tick", "inv Steve").contains("Level: 5 | Experience: 0/500 | #ID1"));
    }

    @Test
    void setLevelAnswersEachErrorPath() throws Exception {
        assertEquals("CONSOLE: [ToolLevels] /toollevels setlevel [player] <level>\n", run("toollevels setlevel"));
        assertEquals("CONSOLE: [ToolLevels] Specify a player.\n", run("toollevels setlevel 4"));
        assertEquals("CONSOLE: [ToolLevels] Could not find player \"Alex\".\n", run("toollevels setlevel Alex 4"));
        // The pickaxe lies in slot 0, so holding slot 5 leaves the hand empty.
        run("give Steve DIAMOND_PICKAXE", "hold Steve 5");
        assertEquals("Steve: [ToolLevels] You are not holding an item.\n", run("as Steve toollevels setlevel 2"));
        // give puts STONE into slot 1, the first free one, and holds it; STONE is expected not to
        // count as a LevelItem.
        run("give Steve STONE");
        assertEquals("CONSOLE: [ToolLevels] This player is not holding a LevelItem.\n", run("toollevels setlevel Steve 2"));
        // Back to the pickaxe, so only the bad number is left to fail.
        run("hold Steve 0");
        assertEquals("Steve: [ToolLevels] \"x\" is not a valid number!\n", run("as Steve toollevels setlevel x"));
        // quit leaves Steve in the players map but offline; Bukkit.getPlayer then returns null, so
        // he is reported as not found.
        run("quit Steve");
        assertEquals("CONSOLE: [ToolLevels] Could not find player \"Steve\".\n", run("toollevels setlevel Steve 2"));
    }

    @Test
    void breakingListedBlocksAddsXpAndCarriesItOverSeveralLevels() throws Exception {
        config("xpEquation: '-LEVEL- * 100'", "blocks:", "  STONE: 350", "  LOG;2: 30");
        // Worked example: STONE 350 plus LOG;2 30 is 380 xp, while LOG with data 1 and DIRT are
        // not listed and add nothing. Level 1 takes 100 (380 to 280) and level 2 takes 200 (280 to
        // 80), leaving level 3 at 80/300.
        run("give Steve DIAMOND_PICKAXE", "break Steve STONE", "break Steve LOG;2", "break Steve LOG;1", "break Steve DIRT");
        // The sword is held for this break, so it is expected to stay without lore while the
        // pickaxe keeps its xp.
        run("give Steve DIAMOND_SWORD", "break Steve STONE");
        String inventory = run("tick", "inv Steve");
        assertTrue(inventory.contains("slot 0: DIAMOND_PICKAXE x1 Level: 3 | Experience: 80/300 | #ID1\n"));
        assertTrue(inventory.contains("slot 1: DIAMOND_SWORD x1\n"));
    }

    @Test
    void levelUpRunsCommandsForAllThenTheNewLevel() throws Exception {
        config("xpEquation: '-LEVEL- * 100'", "levelUpCommands:", "  all:", "  - tell From -PREVIOUS_LEVEL- to -NEW_LEVEL-.",
                "  - say -PLAYER- levelled up", "  3:", "  - give -PLAYER- DIAMOND -NEW_LEVEL-", "  - tellraw -PLAYER- up", "  - tell",
                "blocks:", "  STONE: 300");
        run("give Steve DIAMOND_PICKAXE");
        // 300 xp crosses two levels, 1 to 2 (100) and 2 to 3 (200). Each level-up runs the all
        // list first, and level 3 then adds its own. A tell line with text comes out as a message
        // to the player, while the others, the bare tell among them, are dispatched from the
        // console, which the stub only logs.
        assertEquals("Steve: [ToolLevels] From 1 to 2.\n"
                + "[INFO] CONSOLE issued server command: say Steve levelled up\n"
                + "Steve: [ToolLevels] From 2 to 3.\n"
                + "[INFO] CONSOLE issued server command: say Steve levelled up\n"
                + "[INFO] CONSOLE issued server command: give Steve DIAMOND 3\n"
                + "[INFO] CONSOLE issued server command: tellraw Steve up\n"
                + "[INFO] CONSOLE issued server command: tell\n", run("break Steve STONE"));
    }

    @Test
    void everyLevelChangeReachesOtherPluginsListeners() throws Exception {
        config("xpEquation: '-LEVEL- * 100'", "blocks:", "  STONE: 300");
        run("give Steve DIAMOND_PICKAXE");
        List<IncreaseItemLevelEvent> events = new ArrayList<IncreaseItemLevelEvent>();
        // Registered after the give, on the plug-in's current manager; a reload would replace that
        // manager and drop this listener.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onLevel(IncreaseItemLevelEvent event) {
                events.add(event);
            }
        }, server.getPlugin());
        run("break Steve STONE", "as Steve toollevels setlevel 7");
        // The break raises the level 1 to 2 and 2 to 3 with 300 xp, and setlevel then jumps from 3
        // to 7 in one event.
        int[][] levels = {{1, 2}, {2, 3}, {3, 7}};
        assertEquals(levels.length, events.size());
        for(int i = 0; i < levels.length; i++) {
            assertEquals(Bukkit.getPlayer("Steve"), events.get(i).getHolder());
            // The stub ItemStack has no equals, so this holds only if the event carries the very
            // stack in Steve's hand.
            assertEquals(Bukkit.getPlayer("Steve").getItemInHand(), events.get(i).getItem().getItem());
            assertEquals(levels[i][0], events.get(i).getPreviousLevel());
            assertEquals(levels[i][1], events.get(i).getNewLevel());
        }
    }

    @Test
    void everyDropEquationIsSolvedAtTheToolsLevel() throws Exception {
        config("xpEquation: '-LEVEL- * 100'", "itemEquations:", "  DIAMOND: '-LEVEL- * 200'", "  LOG;2: '100'", "  DIRT: 'nope('");
        String drops = run("give Steve DIAMOND_PICKAXE", "break Steve STONE");
        // At level 1, DIAMOND's '-LEVEL- * 200' gives 200, shown as 2 dropped, and '100' gives 1
        // LOG with data 2. DIRT's 'nope(' fails and is only warned about. At level 3, DIAMOND
        // gives 600, shown as 6.
        assertTrue(drops.contains("Dropped 2 DIAMOND in world\n"));
        assertTrue(drops.contains("Dropped 1 LOG;2 in world\n"));
        assertTrue(drops.contains("[WARNING] An exception occurred while attempting to solve item percentage for the material \"DIRT:0\".\n"));
        assertFalse(drops.contains("DIRT in world"));
        assertTrue(run("as Steve toollevels setlevel 3", "break Steve STONE").contains("Dropped 6 DIAMOND in world\n"));
    }

    @Test
    void updaterRewritesTheLoreOfAnOfflineHolderAndDropsThem() throws Exception {
        run("give Steve DIAMOND_PICKAXE", "break Steve DIAMOND_ORE");
        ItemStack pickaxe = Bukkit.getPlayer("Steve").getItemInHand();
        // Steve is offline before the tick, yet his pickaxe's lore is still expected to be
        // rewritten.
        assertTrue(run("quit Steve", "tick", "inv Steve").contains("Level: 2 | Experience: 0/200 | #ID1"));
        // setLevel is called directly, not through run, so the buffer has to be cleared by hand.
        out.reset();
        ((ToolLevels) server.getPlugin()).getLevelItem(pickaxe).setLevel(3, true);
        assertFalse(out.toString().contains("Steve"));
    }

    @Test
    void idsAndLoreOutliveReloadAndRestart() throws Exception {
        // The reload between the two tools must keep the counter, so the spade still gets #ID2.
        // hold 0 then returns to the pickaxe, so each tool gains 1 xp from one STONE break.
        run("give Steve DIAMOND_PICKAXE", "break Steve DIAMOND_ORE", "tick", "reload", "give Steve IRON_SPADE", "break Steve STONE",
                "hold Steve 0", "break Steve STONE", "tick");
        String inventory = run("inv Steve");
        assertTrue(inventory.contains("DIAMOND_PICKAXE x1 Level: 2 | Experience: 1/200 | #ID1\n"));
        assertTrue(inventory.contains("IRON_SPADE x1 Level: 1 | Experience: 1/100 | #ID2\n"));
        // stop disables the plug-in. With server null, run then builds a new Server and a new
        // plug-in instance, and Alex's axe must get #ID3 from the stored counter.
        run("stop");
        server = null;
        assertTrue(run("give Alex WOOD_AXE", "break Alex STONE", "tick", "inv Alex").contains("#ID3\n"));
    }

    @Test
    void loadConfigWarnsOfAndSkipsBadEntries() throws Exception {
        config("xpEquation: '-LEVEL- * 100'", "itemEquations:", "  RUBY: '100'", "blocks:", "  EMERALD_ORE: 5", "  STONE;x: 5", "  DIRT: -5");
        // RUBY and EMERALD_ORE are not constants of the stub Material, and STONE;x has data that
        // is not a number. DIRT's -5 is raised to 0, so breaking DIRT leaves the pickaxe at 0/100.
        String output = run("give Steve DIAMOND_PICKAXE", "break Steve DIRT", "tick", "inv Steve");
        assertTrue(output.contains("[WARNING] Could not find material by the name of \"RUBY\". Skipping value.\n"));
        assertTrue(output.contains("[WARNING] Could not find material \"EMERALD_ORE\". Skipping this value.\n"));
        assertTrue(output.contains("[WARNING] Could not find material \"STONE;x\". Skipping this value.\n"));
        assertTrue(output.contains("[WARNING] xp value for material \"DIRT\" is negative. Overriding to 0.\n"));
        assertTrue(output.contains("Experience: 0/100"));
    }
}
