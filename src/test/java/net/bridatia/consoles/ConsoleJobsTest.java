/*
 * Drives the console features end to end through the exposed Lua functions. One SessionManager is
 * built over the bridge and cores under stubs, installed, exposed on a fresh Lua state before any
 * test, and shut down after all of them. The tests share the temporary root, the saves folder and
 * the id counter, so session ids keep growing across tests and each test stops the sessions it
 * starts. FMOD calls pass through a proxy that logs each call with its arguments and then forwards
 * it to the game's FMOD binding. Some tests check state that agentStart itself prepared, such as
 * the pooled legacy save and the removed stale region.
 */
package net.bridatia.consoles;

import static net.bridatia.GameHarness.await;
import static net.bridatia.GameHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bridatia.GameHarness;
import zombie.core.textures.Texture;

/** The console jobs through the Lua surface, with the manager joined as the agent joins it. */
class ConsoleJobsTest {
    static Path root, user, cache, stale;
    static SessionManager manager;
    /**
     * The list is synchronized because proxy calls may arrive on threads other than the test
     * thread, and the test thread copies the list before searching it.
     */
    static final List<String> fmodCalls = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void agentStart() throws Exception {
        root = Files.createTempDirectory("consoles");
        user = root.resolve("user");
        cache = root.resolve("cache");
        // Creates a save in the old PZEMU layout; oldSavesArePooledAndAdopted later expects it
        // pooled under ChadConsoles/saves/nes/_legacy.
        Path legacy = Files.createDirectories(user.resolve("PZEMU/saves/nes_1"));
        Files.writeString(legacy.resolve("Game.srm"), "legacy save");
        // Runs a process to completion to get a pid with no live owner, then creates a
        // shared-memory file named after that pid; housekeepingStopsSessions expects this file to
        // be gone.
        Process gone = new ProcessBuilder("true").start();
        gone.waitFor();
        stale = Files.writeString(Path.of("/dev/shm/chadconsole-" + gone.pid() + "-1-zz"), "");
        SessionManager.Options options = new SessionManager.Options();
        // Makes construction wait for the bridge self-test, so isReady is already true when the
        // tests run.
        options.blockOnSelfTest = true;
        WorldAudio.Fmod game = WorldAudio.GameFmod.load(ConsoleJobsTest.class.getClassLoader());
        options.fmod = (WorldAudio.Fmod) Proxy.newProxyInstance(WorldAudio.Fmod.class.getClassLoader(),
                new Class<?>[] {WorldAudio.Fmod.class}, (proxy, method, args) -> {
                    // Each call is logged before it is forwarded, so the log holds the call even
                    // if the forwarded call throws.
                    fmodCalls.add(method.getName() + Arrays.toString(args));
                    return method.invoke(game, args);
                });
        // The Config arguments come in the order bridge, cores, cache, user, and the bridge and
        // cores paths are made absolute.
        manager = new SessionManager(new Config(Path.of("stubs/bridge/bridge").toAbsolutePath(),
                Path.of("stubs/cores").toAbsolutePath(), cache, user), options);
        ChadConsole.install(manager);
        // install comes before expose; AgentIT shows that with nothing installed the exposed
        // functions only answer that the game runner is not set up.
        ChadConsoleAgent.expose(GameHarness.newLuaState());
    }

    @AfterAll
    static void exit() {
        manager.shutdown();
    }

    static Path rom(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding the generator with the name's hash gives the same bytes on every run, so the
        // SHA-1 keyed save path stays stable; size 0 gives an empty file.
        new Random(name.hashCode()).nextBytes(bytes);
        return Files.write(Files.createDirectories(root.resolve("roms")).resolve(name), bytes);
    }

    static int start(String system, Path rom) throws Exception {
        // start returns an Integer id, or -1 when it refuses.
        return (int) call("ChadConsole.start", system, rom.toString());
    }

    static long stat(int id, String name) throws Exception {
        String stats = (String) call("ChadConsole.stats", id);
        // Pulls one counter out of the stats text; for example, "frames=12 uploaded=3" with the
        // name frames keeps 12, and \b stops the name from matching the end of a longer key.
        return Long.parseLong(stats.replaceAll(".*\\b" + name + "=(\\d+).*", "$1"));
    }

    static boolean running(int id) throws Exception {
        return (boolean) call("ChadConsole.isRunning", id);
    }

    static Path save(String system, Path rom) throws Exception {
        // Saves are keyed by the SHA-1 of the ROM under ChadConsoles/saves/<system>/, not by its
        // file name.
        return user.resolve("ChadConsoles/saves/" + system + "/" + RomIndex.sha1(rom) + ".srm");
    }

    static void awaitFrames(int id, long more) throws Exception {
        long from = stat(id, "frames");
        // Waits for a gain relative to the current count, so it works whatever the session had
        // produced before.
        await("frames of " + id, () -> stat(id, "frames") >= from + more);
    }

    @Test
    void installedSystems() throws Exception {
        // Lists the five systems whose cores are under stubs/cores, and isReady is already true
        // because of blockOnSelfTest.
        assertEquals("{nes, snes, genesis, gb, atari2600}", call("ChadConsole.systems").toString());
        assertEquals(true, call("ChadConsole.isReady"));
    }

    @Test
    void romPack() throws Exception {
        Path nes = Files.write(Files.createDirectories(cache.resolve("gamepack/nes")).resolve("Zelda.nes"), new byte[] {1});
        Path gb = Files.write(Files.createDirectories(cache.resolve("gamepack/gb")).resolve("tetris.gbc"), new byte[] {1});
        // Title lookup ignores case in both directions: ZELDA finds Zelda.nes and Tetris finds
        // tetris.gbc; an absent title or an unknown system gives an empty string.
        assertEquals(nes.toAbsolutePath().toString(), call("ChadConsole.romPath", "nes", "ZELDA"));
        assertEquals(gb.toAbsolutePath().toString(), call("ChadConsole.romPath", "gb", "Tetris"));
        assertEquals("", call("ChadConsole.romPath", "nes", "mario"));
        assertEquals("", call("ChadConsole.romPath", "n64", "zelda"));
        Path mario = Files.write(nes.resolveSibling("mario.nes"), new byte[] {1});
        // A file added after a listing is not seen until refreshRoms is called.
        assertEquals(false, call("ChadConsole.romInstalled", "nes", "mario"));
        call("ChadConsole.refreshRoms");
        assertEquals(mario.toAbsolutePath().toString(), call("ChadConsole.romPath", "nes", "mario"));
    }

    @Test
    void startGivesIdsOrRefuses() throws Exception {
        int a = start("nes", rom("Start.nes", 4096));
        // Ids are handed out one after another, so the second start gets the first id plus one.
        int b = start("gb", rom("Start.gb", 4096));
        assertTrue(a >= 1);
        assertEquals(a + 1, b);
        assertTrue(running(a) && running(b));
        // An unknown system and a missing file each return -1, each with its own lastError text.
        assertEquals(-1, start("n64", rom("Start.z64", 64)));
        assertEquals("This game system is not available", call("ChadConsole.lastError"));
        assertEquals(-1, start("nes", root.resolve("missing.nes")));
        assertEquals("The game file is missing", call("ChadConsole.lastError"));
        call("ChadConsole.stop", a);
        call("ChadConsole.stop", b);
    }

    @Test
    void framesReachTheGameTexture() throws Exception {
        int nes = start("nes", rom("Video.nes", 8192));
        int gb = start("gb", rom("Video.gb", 8192));
        awaitFrames(nes, 3);
        awaitFrames(gb, 3);
        // Read after frames have arrived: NES gives 256x240 shown at 4:3, and Game Boy gives
        // 160x144 with an aspect equal to its pixel ratio.
        assertEquals(256, call("ChadConsole.width", nes));
        assertEquals(240, call("ChadConsole.height", nes));
        assertEquals(4.0 / 3.0, call("ChadConsole.aspect", nes));
        assertEquals(160, call("ChadConsole.width", gb));
        assertEquals(144, call("ChadConsole.height", gb));
        assertEquals(160.0 / 144.0, call("ChadConsole.aspect", gb));
        // The texture may not exist yet when the first frames land, so the test polls for it.
        await("texture", () -> call("ChadConsole.texture", nes) instanceof Texture);
        long uploaded = stat(gb, "uploaded");
        // Comparing against a snapshot shows that uploads keep happening, not just that one took
        // place.
        await("uploads", () -> stat(gb, "uploaded") > uploaded);
        call("ChadConsole.stop", nes);
        call("ChadConsole.stop", gb);
    }

    @Test
    void inputReachesTheControlWord() throws Exception {
        int id = start("snes", rom("Input.sfc", 4096));
        awaitFrames(id, 1);
        call("ChadConsole.input", id, 0x15);
        // The input word reaches the session unchanged: 0x15 in, 0x15 out.
        assertEquals(0x15, manager.get(id).controlWord());
        call("ChadConsole.stop", id);
    }

    @Test
    void soundPlaysThroughTheGameFmod() throws Exception {
        int id = start("genesis", rom("Sound.md", 4096));
        // Audio counts as started once the stats report audio=playing( and some PCM has been read;
        // a second snapshot then shows the stream keeps flowing.
        await("audio", () -> manager.get(id).stats().contains("audio=playing(") && manager.get(id).pcmBytes() > 0);
        long pcm = manager.get(id).pcmBytes();
        await("more pcm", () -> manager.get(id).pcmBytes() > pcm);
        call("ChadConsole.setVolume", id, 0.5);
        call("ChadConsole.setPositional", id, true);
        call("ChadConsole.setWorldPosition", id, 10.0, 20.0, 1.0);
        // The settings reach FMOD later, so the logged calls are polled, and the list is copied
        // first because the proxy may append to it while it is being streamed.
        await("channel settings", () -> {
            List<String> calls = new ArrayList<>(fmodCalls);
            return calls.stream().anyMatch(c -> c.startsWith("setVolume") && c.endsWith(", 0.5]"))
                    && calls.stream().anyMatch(c -> c.startsWith("setPositional") && c.endsWith(", true]"))
                    && calls.stream().anyMatch(c -> c.startsWith("setPosition[") && c.endsWith(", 10.0, 20.0, 1.0, 14.0]"));
        });
        call("ChadConsole.stop", id);
    }

    @Test
    void pauseSaveStop() throws Exception {
        Path rom = rom("Pause.nes", 4096);
        int id = start("nes", rom);
        awaitFrames(id, 2);
        Session session = manager.get(id);
        call("ChadConsole.pause", id, true);
        // The pause is confirmed through the session status before the baseline is taken, and the
        // short sleep lets any frame already in flight land first.
        await("paused", () -> session.status() == 2);
        Thread.sleep(100);
        long frames = stat(id, "frames");
        Thread.sleep(300);
        // Unchanged frame counts over 300 ms show that no frames arrive while the session is
        // paused.
        assertEquals(frames, stat(id, "frames"));
        call("ChadConsole.pause", id, false);
        awaitFrames(id, 2);
        call("ChadConsole.saveNow", id);
        // saveNow writes the .srm at the SHA-1 keyed path, and the test waits because the file
        // does not appear at once.
        await("save file", () -> Files.exists(save("nes", rom)));
        call("ChadConsole.stop", id);
        assertEquals(false, running(id));
        // After stop the session ends and its shared-memory file is deleted; a clean stop leaves
        // sessionError empty.
        await("region removed", () -> session.isEnded() && !Files.exists(session.shmPath()));
        assertEquals("", call("ChadConsole.sessionError", id));

        // start accepts a zero-byte ROM, but the session then ends, and the manager records that
        // as a loading error.
        int empty = start("gb", rom("Empty.gb", 0));
        await("exit", () -> !"".equals(manager.errorOf(empty)));
        assertEquals("The game file could not be loaded", call("ChadConsole.sessionError", empty));
    }

    @Test
    void oldSavesArePooledAndAdopted() throws Exception {
        Path saves = user.resolve("ChadConsoles/saves");
        // Building the manager in agentStart already ran the migration, so the marker exists and
        // the legacy Game.srm sits in the nes pool.
        assertTrue(Files.exists(saves.resolve(".migrated")));
        assertEquals("legacy save", Files.readString(saves.resolve("nes/_legacy/Game.srm")));
        Path game = rom("Game.nes", 4096);
        int id = start("nes", game);
        // By the time start returns, the pooled Game.srm has been copied to the SHA-1 keyed save
        // of the ROM named Game.nes.
        assertEquals("legacy save", Files.readString(save("nes", game)));
        call("ChadConsole.stop", id);
    }

    @Test
    void housekeepingStopsSessions() throws Exception {
        // The stale region created in agentStart has already been removed.
        assertFalse(Files.exists(stale));
        int a = start("nes", rom("House.nes", 4096));
        int b = start("atari2600", rom("House.a26", 4096));
        awaitFrames(a, 1);
        awaitFrames(b, 1);
        // Exposing again on a new Lua state stops the sessions that were running, and their bridge
        // processes exit.
        ChadConsoleAgent.expose(GameHarness.newLuaState());
        await("bridges gone", () -> !manager.get(a).process().isAlive() && !manager.get(b).process().isAlive());
        assertFalse(running(a) || running(b));

        int c = start("gb", rom("House.gb", 4096));
        awaitFrames(c, 1);
        manager.shutdown();
        // The process is checked at once with no wait, so shutdown returns only after the bridge
        // has exited.
        assertFalse(manager.get(c).process().isAlive());
    }
}
