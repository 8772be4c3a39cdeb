/*
 * Exercises ChadMusic against a local media server serving album forest at rev 3 under a
 * test-signed catalogue, and checks the static ChadMusicBridge against the same server. music
 * builds a store whose audio calls are recorded through a proxy, switches it to manual jobs and
 * loads the catalogue, so tests begin with it in place. A shared clock sets usage times for
 * eviction. Tests that rewrite the served catalogue restore it, because the server and its files
 * are shared by the class.
 */
package net.bridatia.media;

import static net.bridatia.GameHarness.await;
import static net.bridatia.media.MediaFixture.envelope;
import static net.bridatia.media.MediaFixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Music against the media server stand-in: the maker's key refuses it, a test key reaches the rest. */
class MusicTest {
    static Path www;
    static AutoCloseable server;
    /**
     * Each track is 40 bytes filled with its number, so the three digests differ.
     */
    static byte[] one = track(1), two = track(2), three = track(3);
    final List<String> audioCalls = Collections.synchronizedList(new ArrayList<>());
    final AtomicLong clock = new AtomicLong(1_000);
    @TempDir
    Path cache;

    static byte[] track(int n) {
        byte[] bytes = new byte[40];
        Arrays.fill(bytes, (byte) n);
        return bytes;
    }

    static String entry(String file, byte[] bytes, String sha) {
        return "{\"file\":\"" + file + "\",\"sha256\":\"" + sha + "\",\"bytes\":" + bytes.length + ",\"ms\":180000}";
    }

    static void catalogue(long stamp) throws Exception {
        String tracks = String.join(",", entry("01.ogg", one, MediaFixture.sha256(one)), entry("02.ogg", two,
                MediaFixture.sha256(two)), entry("03.ogg", three, MediaFixture.sha256(three)), entry("04.ogg", one, "0".repeat(64)));
        String payload = "{\"schema\":1,\"catalogue\":" + stamp + ",\"albums\":[{\"id\":\"forest\",\"rev\":3,"
                + "\"title\":\"Forest\",\"tracks\":[" + tracks + "]}]}";
        put(www, "media/music/catalog.json", envelope(ChadMusic.HEADER, payload).getBytes());
    }

    @BeforeAll
    static void serve() throws Exception {
        www = Files.createTempDirectory("www");
        catalogue(5);
        put(www, "media/music/forest/3/01.ogg", one);
        put(www, "media/music/forest/3/02.ogg", two);
        put(www, "media/music/forest/3/03.ogg", three);
        put(www, "media/music/forest/3/04.ogg", one);
        server = MediaFixture.serve(www);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    ChadMusic music(long capBytes) {
        ChadMusic.Audio fmod = new ChadMusicBridge.FmodAudio();
        // Records each call as its name plus Arrays.toString of its arguments, then forwards it
        // unchanged to FmodAudio, so called can match by prefix and suffix.
        ChadMusic.Audio recorded = (ChadMusic.Audio) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ChadMusic.Audio.class}, (proxy, method, args) -> {
                    audioCalls.add(method.getName() + Arrays.toString(args));
                    return method.invoke(fmod, args);
                });
        ChadMusic music = new ChadMusic(MediaFixture.KEY.getPublic(), cache, recorded, new ChadMusicBridge.HttpNet(),
                capBytes, clock::get, new ChadFetcher());
        // Until runJobs the track is loading because no catalogue has been fetched; one run loads
        // it.
        music.manualWorker();
        assertEquals("loading", music.state("forest", 3, "01.ogg"));
        music.runJobs();
        return music;
    }

    boolean called(String prefix, String suffix) {
        // Streams a copy, because iterating a synchronized list directly would not hold its lock.
        return new ArrayList<>(audioCalls).stream().anyMatch(c -> c.startsWith(prefix) && c.endsWith(suffix));
    }

    @Test
    void theMakersKeyRefusesTheStandInCatalogue() throws Exception {
        // The bridge uses this test's cache; the request is accepted, and the state becomes error
        // once the catalogue signature is refused.
        System.setProperty("chad.music.root", cache.toString());
        assertEquals("loading", ChadMusicBridge.state("forest", 3, "01.ogg"));
        assertTrue(ChadMusicBridge.request("forest", 3, "01.ogg"));
        await("refusal", () -> ChadMusicBridge.state("forest", 3, "01.ogg").equals("error"));
        assertEquals("catalogue: Music catalogue signature did not verify", ChadMusicBridge.lastError());
    }

    @Test
    void fetchVerifyAndPlay() throws Exception {
        ChadMusic music = music(1 << 20);
        assertTrue(music.request("forest", 3, "01.ogg"));
        assertTrue(music.request("forest", 3, "02.ogg"));
        assertEquals("fetching", music.state("forest", 3, "01.ogg"));
        music.runJobs();
        assertEquals("ready", music.state("forest", 3, "01.ogg"));
        assertEquals("ready", music.state("forest", 3, "02.ogg"));
        assertTrue(Arrays.equals(two, Files.readAllBytes(cache.resolve("forest/3/02.ogg"))));

        // Opening at 500 ms with the flag true leads to setPosition 500, setPaused false and
        // setVolume 0.5.
        assertTrue(music.open("speaker", "forest", 3, "01.ogg", 500, true, 1, 2, 3, 0.5));
        assertTrue(called("setPosition", ", 500]") && called("setPaused", ", false]") && called("setVolume", ", 0.5]"));
        assertTrue(music.sync("speaker", 90_000, false, 4, 5, 6, 1));
        // set3D receives 4, 5 and 6 followed by 2.0 and 30.0, which ChadMusic supplies rather than
        // the sync call.
        assertTrue(called("setPosition", ", 90000]") && called("set3D", ", 4.0, 5.0, 6.0, 2.0, 30.0]"));
        music.close("speaker");
        assertTrue(called("stop", "]") && called("release", "]"));
        // Once closed, the speaker no longer syncs and nothing stays open.
        assertFalse(music.sync("speaker", 0, true, 0, 0, 0, 1));
        assertEquals(0, music.openCount());
    }

    @Test
    void aWrongDigestEndsInError() throws Exception {
        ChadMusic music = music(1 << 20);
        assertTrue(music.request("forest", 3, "04.ogg"));
        music.runJobs();
        assertEquals("error", music.state("forest", 3, "04.ogg"));
        // The error names the action and cache-relative path, and the failed file is not left in
        // the cache.
        assertEquals("download forest/3/04.ogg: File failed its sha256 check", music.lastError());
        assertFalse(Files.exists(cache.resolve("forest/3/04.ogg")));
    }

    @Test
    void validatorsAreSavedAndSentSoASecondRefreshKeepsTheCatalogue() throws Exception {
        ChadMusic music = music(1 << 20);
        ChadMusic.Catalogue first = music.catalogue();
        // The saved ETag is a quoted 64-hex-digit value, and assertSame shows the refresh kept the
        // very same Catalogue object.
        String etag = Files.readAllLines(cache.resolve("catalog.validators")).get(0);
        assertTrue(etag.matches("\"[0-9a-f]{64}\""));
        music.refreshNow();
        assertSame(first, music.catalogue());
        assertEquals("", music.lastError());
    }

    @Test
    void anOlderCatalogueIsRefused() throws Exception {
        ChadMusic music = music(1 << 20);
        try {
            // Stamp 4 is below the loaded 5, so the refresh is refused and the old catalogue
            // stays; the finally block restores stamp 5 on the shared server.
            catalogue(4);
            music.refreshNow();
            assertEquals("catalogue: An older music catalogue was received", music.lastError());
            assertEquals(5, music.catalogue().stamp);
        } finally {
            catalogue(5);
        }
    }

    @Test
    void theCacheEvictsTheLeastRecentlyUsedTrackButNeverAnOpenOne() throws Exception {
        // The 100-byte limit holds two 40-byte tracks but not three: fetching 03 brings the total
        // to 120. 01 is open, so 02 goes, even though it was requested at 10,000 ms, after 01 was
        // opened at 3,000, leaving 80 bytes.
        ChadMusic music = music(100);
        music.request("forest", 3, "01.ogg");
        music.runJobs();
        clock.set(2_000);
        music.request("forest", 3, "02.ogg");
        music.runJobs();
        clock.set(3_000);
        assertTrue(music.open("speaker", "forest", 3, "01.ogg", 0, true, 0, 0, 0, 1));
        clock.set(10_000);
        music.request("forest", 3, "02.ogg");
        clock.set(11_000);
        music.request("forest", 3, "03.ogg");
        music.runJobs();
        assertEquals("ready", music.state("forest", 3, "01.ogg"));
        assertEquals("missing", music.state("forest", 3, "02.ogg"));
        assertEquals("ready", music.state("forest", 3, "03.ogg"));
        assertFalse(Files.exists(cache.resolve("forest/3/02.ogg")));
    }

    @Test
    void aWorkerStartedBeforeManualModeTakesNoMoreJobs() throws Exception {
        ChadFetcher fetcher = new ChadFetcher();
        AtomicLong ran = new AtomicLong();
        // This job runs on the fetcher's own worker; after manual, a later job stays queued for
        // 200 ms, and runJobs reports it as the single job it ran.
        fetcher.submit(false, ran::incrementAndGet);
        await("the worker's job", () -> ran.get() == 1);
        fetcher.manual();
        fetcher.submit(true, ran::incrementAndGet);
        Thread.sleep(200);
        assertEquals(1, ran.get());
        assertEquals(1, fetcher.runJobs());
    }
}
