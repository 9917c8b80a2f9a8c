package ru.draralia.townborders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.dynmap.DynmapStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin as the stand-in server loads it, through console lines as a user types them. */
class TownBordersTest {
    /**
     * JUnit makes a new temporary directory for each test. Within one test, restart reuses it, so
     * config.yml and the database carry over.
     */
    @TempDir
    File folder;
    /**
     * Server.print may be called from threads other than the test's, such as a plugin logging from
     * a worker thread, while the test reads the list; a copy-on-write list tolerates that.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Server server;

    @AfterEach
    void stop() {
        // Tests that stop the server themselves set the field to null, so it is not stopped a
        // second time here.
        if (server != null) server.stop();
        server = null;
    }

    /** Starts the server, waits for the towns to load, and joins Alice, Bob and the op Admin at 0,0. */
    private void start() {
        out.clear();
        server = new Server(folder, out::add);
        server.start();
        // Waits for the line reporting loaded towns, of the form "Loaded 1 towns" seen in the
        // reload test, so no command races the initial database load.
        await(" towns");
        // Players are joined after loading and all start at block 0,0, so they share chunk 0,0
        // until moved.
        List.of("join Alice", "join Bob", "join Admin op").forEach(server::console);
    }

    private void restart() {
        // A new Server on the same folder: towns come back from the database, but players must
        // join again.
        stop();
        start();
    }

    /** Writes config.yml before the start or a reload: the default one with each pair replaced. */
    private void config(String... replacements) throws IOException {
        // The default config comes from the test classpath. Each pair is an old text and its
        // replacement, applied by String.replace to every occurrence; for example,
        // config("cooldown: 3000", "cooldown: 0") turns the cooldown off. An odd number of
        // arguments would throw ArrayIndexOutOfBoundsException.
        String text = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        // This is the plugin's data folder under the server folder. Writing here before start
        // means the plugin finds a file and does not write its default.
        Path file = folder.toPath().resolve("plugins/TownBorders/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs console lines, a tick after each, then ticks until the output holds the awaited text. */
    private String run(String awaited, String... lines) {
        // Cleared so that await only sees output from these lines.
        out.clear();
        for (String line : lines) {
            server.console(line);
            // A tick after each line runs what that line scheduled before the next line is typed.
            server.tick();
        }
        return await(awaited);
    }

    private String await(String awaited) {
        // Up to 300 rounds of one tick plus 10 ms, so a little over 3 seconds of waiting for
        // replies that depend on database work.
        for (int i = 0; i < 300 && !String.join("\n", out).contains(awaited); i++) {
            server.tick();
            sleep();
        }
        String text = String.join("\n", out);
        // The message is built only when the assertion fails, and it shows all captured output.
        assertTrue(text.contains(awaited), () -> "no \"" + awaited + "\" in:\n" + text);
        server.tick(); // what the reply's own task scheduled
        return text;
    }

    /** Asks the map stand-in for its areas until they hold the awaited text. */
    private String areas(String awaited) {
        // Each attempt clears output and lists areas, waiting only for the word "areas" in the
        // reply. It returns once the awaited text is present. After 100 misses, the final run
        // asserts, so the failure message shows the last listing.
        for (int i = 0; i < 100; i++) {
            String text = run("areas", "dmarker listareas");
            if (text.contains(awaited)) return text;
            sleep();
        }
        return run(awaited, "dmarker listareas");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Alice creates Rome and claims chunk 0,0. The area id must exist on the map before the test
     * goes on; in a fresh database Rome gets id 1.
     */
    private void rome() {
        run("Town Rome created!", "as Alice town create Rome");
        run("Chunk added to Rome!", "as Alice town claim Rome");
        areas("id:town_1_world_0_0");
    }

    @Test
    void startWritesConfigRegistersTownAndStops() {
        start();
        // out.contains needs the whole line to match exactly, unlike run's substring check.
        assertTrue(out.contains("[TownBorders] Plugin enabled! Language: en"), out::toString);
        assertTrue(new File(folder, "plugins/TownBorders/config.yml").isFile());
        run("No towns created yet!", "town list");
        server.stop();
        assertTrue(out.contains("[TownBorders] Plugin disabled!"), out::toString);
        server = null;
    }

    @Test
    void createChecksNameAndColor() throws IOException {
        config("'#00FF00'", "''");
        start();
        run("Invalid color format!", "as Alice town create Rome");
        run("Invalid color format!", "as Alice town create Rome crimson");
        run("Town Rome created!", "as Alice town create Rome ff0000");
        // Written without '#', the colour is stored and shown with it. In the next steps the name
        // red becomes #FF5555.
        run("Color: #ff0000", "as Alice town info Rome");
        run("Town Athens created!", "as Alice town create Athens red");
        run("Color: #FF5555", "as Alice town info Athens");
        // The duplicate check ignores case: ROME clashes with Rome.
        run("A town with this name already exists!", "as Bob town create ROME");
        assertTrue(run("Available colors: ", "as Bob town create").contains("/town create <name> [color]"));
    }

    @Test
    void claimAndItsRefusals() {
        start();
        rome();
        run("already belongs to your town", "as Alice town claim Rome");
        run("Town not found!", "as Alice town claim Nowhere");
        run("You are not the owner of this town!", "as Bob town claim Rome");
        run("Town Carthage created!", "as Bob town create Carthage");
        // Bob still stands at 0,0, the chunk Rome already holds.
        run("This chunk is already claimed by Rome!", "as Bob town claim Carthage");
    }

    @Test
    void unclaimAndItsRefusals() {
        start();
        rome();
        run("Town not found!", "as Alice town unclaim Nowhere");
        run("You are not the owner of this town!", "as Bob town unclaim Rome");
        run("Chunk removed from Rome!", "as Alice town unclaim Rome");
        run("This chunk does not belong to Rome!", "as Alice town unclaim Rome");
    }

    @Test
    void unclaimAllFreesEveryChunk() {
        start();
        rome();
        // Block x 20 is in chunk floorDiv(20,16) = 1, so this claims chunk 1,0, a second chunk
        // next to 0,0.
        run("Chunk added to Rome!", "move Alice 20 0", "as Alice town claim Rome");
        areas(" 2 areas");
        run("Removed 2 chunks from Rome", "as Alice town unclaimall");
        areas(" 0 areas");
        // Once unclaimall has freed chunk 0,0, Bob, who stands there, can claim it.
        run("Town Carthage created!", "as Bob town create Carthage");
        run("Chunk added to Carthage!", "as Bob town claim Carthage");
    }

    @Test
    void infoShowsOwnTownAndGuardsOthers() {
        start();
        rome();
        String info = run("Color: #00FF00", "as Alice town info");
        assertTrue(info.contains("=== Rome ===") && info.contains("Owner: Alice") && info.contains("Chunks: 1"), info);
        // Bob neither owns Rome nor has the admin right; the op Admin does.
        run("You don't have permission", "as Bob town info Rome");
        run("Owner: Alice", "as Admin town info Rome");
    }

    @Test
    void listShowsOwnTownsOrAll() {
        start();
        run("No towns created yet!", "town list");
        run("You don't own any towns!", "as Bob town list");
        rome();
        run("Town Carthage created!", "as Bob town create Carthage");
        // A player who is not an admin sees only their own towns, so Carthage is absent from
        // Alice's list.
        assertFalse(run("Total: 1 towns", "as Alice town list").contains("Carthage"));
        run("Total: 2 towns", "as Admin town list");
    }

    @Test
    void myListsTownsWithChunkCounts() {
        start();
        rome();
        run("- Rome (Chunks: 1)", "as Alice town my");
        run("You don't own any towns!", "as Bob town my");
    }

    @Test
    void helpForPlayersAdminsAndConsole() {
        start();
        // An unknown subcommand shows the help, and only the op's help includes the admin section
        // with /town reload.
        assertFalse(run("/town my", "as Bob town").contains("Admin Commands"));
        run("/town reload", "as Admin town nonsense");
        // The console is not a player, so create is refused.
        run("This command can only be used by players!", "town create Rome");
    }

    @Test
    void addChunkAndRemoveChunkMoveOwnership() {
        start();
        run("Town Rome created!", "as Alice town create Rome");
        run("Town Carthage created!", "as Bob town create Carthage");
        run("You don't have permission", "as Bob town addchunk Rome");
        run("This command must be used by a player!", "town removechunk Rome");
        run("Chunk added to Rome by an admin.", "as Admin town addchunk Rome");
        // Leaving chunk 0,0 and coming back makes Alice see Rome's title, which shows that the
        // chunk the admin claimed from 0,0 belongs to Rome.
        run("[Alice title] Entering Rome", "move Alice 20 0", "move Alice 0 0");
        run("This chunk is already claimed by Rome!", "as Bob town claim Carthage");
        areas(" 1 areas");
        run("Chunk removed from Rome", "as Admin town removechunk Rome");
        areas(" 0 areas");
        run("Chunk added to Carthage!", "as Bob town claim Carthage");
    }

    @Test
    void deleteRemovesTownChunksAndMarkers() {
        start();
        rome();
        // Sent from the console, which has every permission.
        run("Town deleted.", "town delete Rome");
        areas(" 0 areas");
        run("No towns created yet!", "town list");
        run("Town Carthage created!", "as Bob town create Carthage");
        run("Chunk added to Carthage!", "as Bob town claim Carthage");
    }

    @Test
    void clearAllChunksEmptiesTown() {
        start();
        rome();
        run("Removed 1 chunks from Rome", "town clearallchunks Rome");
        areas(" 0 areas");
        run("Town Carthage created!", "as Bob town create Carthage");
        run("Chunk added to Carthage!", "as Bob town claim Carthage");
    }

    @Test
    void reloadRereadsConfigAndTowns() throws IOException {
        start();
        rome();
        config("'#00FF00'", "'#123456'");
        // After reload, Rome keeps its chunk, and a town created without a colour takes the new
        // default, #123456.
        assertTrue(run("Loaded 1 towns", "town reload").contains("TownBorders reloaded."));
        run("Chunks: 1", "as Alice town info Rome");
        run("Town Athens created!", "as Alice town create Athens");
        run("Color: #123456", "as Alice town info Athens");
    }

    @Test
    void tabCompletesSubcommandsTownsAndColors() {
        start();
        run("Town Rome created!", "as Alice town create Rome");
        run("Town Carthage created!", "as Bob town create Carthage");
        // Completions are filtered by the prefix "c" and by permission, so only the op also gets
        // clearallchunks.
        assertEquals("[Bob tab] create claim", run("tab]", "tab Bob town c"));
        assertEquals("[Admin tab] create claim clearallchunks", run("tab]", "tab Admin town c"));
        // The trailing space leaves an empty last argument, because split with -1 keeps it. The
        // claim completion therefore lists all of Alice's towns, which is only Rome.
        assertEquals("[Alice tab] Rome", run("tab]", "tab Alice town claim "));
        assertTrue(run("tab]", "tab Admin town delete ").contains("Carthage"));
        // The lower-case prefix #ff still offers upper-case colours such as #FFD700.
        assertTrue(run("tab]", "tab Alice town create Athens #ff").contains(" #FFD700 "));
    }

    @Test
    void borderTitlesOnEnterAndExit() throws IOException {
        // With the cooldown at 0, every border crossing in the test produces a message.
        config("cooldown: 3000", "cooldown: 0");
        start();
        rome();
        String enter = run("[Alice actionbar] Entering Rome", "move Alice 20 0", "move Alice 0 0");
        // The title line must come before the actionbar line.
        assertTrue(enter.indexOf("[Alice title] Entering Rome") < enter.indexOf("actionbar"), enter);
        run("[Alice title] Leaving Rome", "move Alice 20 0");
        run("Town Carthage created!", "as Bob town create Carthage");
        run("Chunk added to Carthage!", "move Bob 20 0", "as Bob town claim Carthage");
        run("[Alice title] Entering Rome", "move Alice 0 0");
        // Walking straight from Rome into Carthage gives only the entering message, with no
        // leaving message for Rome.
        assertFalse(run("[Alice title] Entering Carthage", "move Alice 20 0").contains("Leaving"));
    }

    @Test
    void borderMessageTypeTextAndCooldown() throws IOException {
        // Switches to chat messages and a custom enter text in which {0} becomes the town name.
        config("type: title", "type: chat", "enter_message: ''", "enter_message: 'Welcome to {0}'");
        start();
        rome();
        run("[Alice] Welcome to Rome", "move Alice 20 0", "move Alice 0 0");
        // An empty awaited text matches at once, so only the output of the ticks within run is
        // checked. With the default cooldown, no leaving message appears right after entering.
        assertFalse(run("", "move Alice 20 0").contains("Leaving"));
        config("cooldown: 3000", "cooldown: 0", "type: title", "type: actionbar");
        run("Loaded 1 towns", "town reload");
        // After reload, the cooldown is 0 and the type is actionbar; block x 40 is in chunk 2,0.
        assertTrue(run("", "move Alice 40 0").contains("[Alice actionbar] Leaving Rome"));
    }

    @Test
    void borderMessagesDisabledRegistersNoListener() throws IOException {
        // The replacement hits every "  enabled: true" line in the default config.
        config("  enabled: true", "  enabled: false");
        start();
        assertFalse(out.contains("[TownBorders] Border messages enabled!"));
        rome();
        // With no border listener registered, crossings print nothing.
        assertFalse(run("", "move Alice 20 0", "move Alice 0 0").contains("Entering"));
    }

    @Test
    void townsAndChunksSurviveRestartButDeletedTownsDoNot() {
        start();
        rome();
        run("Town Carthage created!", "as Bob town create Carthage");
        // Bob claims chunk 1,0 for Carthage, which is then deleted. After the restart, only Rome
        // with its one chunk must come back.
        run("Chunk added to Carthage!", "move Bob 20 0", "as Bob town claim Carthage");
        run("Town deleted.", "town delete Carthage");
        restart();
        String list = run("Total: 1 towns", "town list");
        assertTrue(list.contains("- Rome (Chunks: 1)") && !list.contains("Carthage"), list);
    }

    @Test
    void mapAreasFollowChunksAndStop() {
        start();
        run("Town Rome created!", "as Alice town create Rome #AA00FF");
        // floorDiv(-20,16) = -2 gives chunk -2,-2. The area corners run from -2·16 = -32 to -1·16
        // = -16 on both x and z.
        run("Chunk added to Rome!", "move Alice -20 -20", "as Alice town claim Rome");
        areas("[dynmap] id:town_1_world_-2_-2 label:\"Rome\" world:world color:AA00FF fillcolor:AA00FF"
                + " corners:-32,0,-32 -16,0,-32 -16,0,-16 -32,0,-16");
        run("Chunk added to Rome!", "move Alice 0 0", "as Alice town claim Rome");
        areas(" 2 areas");
        run("Chunk removed from Rome!", "move Alice -20 -20", "as Alice town unclaim Rome");
        // Unclaiming removes just the -2,-2 area, so one area is left.
        assertFalse(areas(" 1 areas").contains("_-2_-2"));
        restart();
        areas("id:town_1_world_0_0");
        // The map plugin is fetched before stop so that it can still be queried afterwards.
        DynmapStandIn map = (DynmapStandIn) server.getPluginManager().getPlugin("dynmap");
        server.stop();
        out.clear();
        // Called directly because the server is stopped. Zero areas means TownBorders, disabled
        // before the map plugin, removed its areas.
        map.onCommand(server.getConsoleSender(), null, "dmarker", new String[] {"listareas"});
        assertEquals(List.of("[dynmap] 0 areas"), out);
        server = null;
    }

    @Test
    void unknownLanguageFallsBackToEnglish() throws IOException {
        // An unknown language code falls back to English, so English replies still follow.
        config("language: en", "language: xx");
        start();
        assertTrue(out.contains("[TownBorders] WARNING: Language file not found: /messages_xx.yml, using English fallback"), out::toString);
        run("Town not found!", "as Alice town claim Nowhere");
    }
}
