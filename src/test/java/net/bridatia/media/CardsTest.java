/*
 * Exercises the cards store against a local media server whose catalogue is signed with the test
 * key pair, and against a fake network where a test needs exact bytes. The server is started once
 * for the class and stopped after it, while each test gets its own cache directory. With a manual
 * fetcher, loads run only when a test calls fetcherRun, so each test steps catalogue load, request
 * and download in order and checks the state between steps. Textures are checked in the game's
 * shared TexturePackPage.subTextureMap.
 */
package net.bridatia.media;

import static net.bridatia.GameHarness.await;
import static net.bridatia.media.MediaFixture.envelope;
import static net.bridatia.media.MediaFixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zombie.core.textures.Texture;
import zombie.core.textures.TexturePackPage;

/** Cards against the media server stand-in: the maker's key refuses it, a test key reaches the rest. */
class CardsTest {
    static AutoCloseable server;
    @TempDir
    Path cache;

    /**
     * Stores the bytes where set "base" at rev 1 will look for them, and returns that card's
     * catalogue entry with the lowercase hex SHA-256 and byte count of exactly these bytes.
     */
    static String card(Path www, String id, byte[] bytes) throws Exception {
        put(www, "media/cards/base/1/" + id + ".png", bytes);
        String sha = MediaFixture.sha256(bytes);
        return "{\"id\":\"" + id + "\",\"sha256\":\"" + sha + "\",\"bytes\":" + bytes.length + "}";
    }

    @BeforeAll
    static void serve() throws Exception {
        Path www = Files.createTempDirectory("www");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One blank 5 by 7 PNG serves as both ace and king; joker gets text bytes whose digest and
        // size still match its entry, so it downloads but cannot be decoded.
        ImageIO.write(new BufferedImage(5, 7, BufferedImage.TYPE_INT_ARGB), "png", png);
        String cards = String.join(",", card(www, "ace", png.toByteArray()), card(www, "king", png.toByteArray()),
                card(www, "joker", "not a picture".getBytes()));
        String payload = "{\"schema\":1,\"catalogue\":1,\"sets\":[{\"id\":\"base\",\"rev\":1,\"cards\":[" + cards + "]}]}";
        // Signed with the test key's private half under the cards header, so only a store built
        // with MediaFixture.KEY's public key accepts it.
        put(www, "media/cards/catalog.json", envelope(ChadCards.HEADER, payload).getBytes());
        server = MediaFixture.serve(www);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void theMakersKeyRefusesTheStandInCatalogue() throws Exception {
        // The bridge is given this test's cache before its first call; it refuses this server's
        // signature, reports it with a "catalogue: " prefix, and has stays false.
        System.setProperty("chad.cards.root", cache.toString());
        assertEquals("loading", ChadCardsBridge.state("ace"));
        await("refusal", () -> ChadCardsBridge.state("ace").equals("error"));
        assertFalse(ChadCardsBridge.has("ace"));
        assertEquals("catalogue: Cards catalogue signature did not verify", ChadCardsBridge.lastError());
    }

    @Test
    void cardsBecomeGameTextures() throws Exception {
        ChadFetcher fetcher = new ChadFetcher();
        // Jobs wait for fetcherRun, so the card is loading before the catalogue run, fetching
        // after request, and ready after the download run.
        fetcher.manual();
        ChadCards cards = new ChadCards(MediaFixture.KEY.getPublic(), cache, new ChadCardsBridge.GameTextures(),
                new ChadMusicBridge.HttpNet(), 1 << 20, System::currentTimeMillis, fetcher);
        assertEquals("loading", cards.state("ace"));
        cards.fetcherRun();
        assertTrue(cards.has("ace"));
        assertTrue(cards.request("ace") && cards.request("king") && cards.request("joker"));
        assertEquals("fetching", cards.state("ace"));
        cards.fetcherRun();
        assertEquals("ready", cards.state("ace"));

        // A texture already registered as king comes back when the card is released, while ace,
        // which had nothing before it, is removed outright.
        Texture old = new Texture(1, 1, 0);
        TexturePackPage.subTextureMap.put("king", old);
        Object ace = assertInstanceOf(Texture.class, cards.texture("ace"));
        assertSame(ace, TexturePackPage.subTextureMap.get("ace"));
        assertSame(cards.texture("king"), TexturePackPage.subTextureMap.get("king"));
        cards.release("king");
        assertSame(old, TexturePackPage.subTextureMap.get("king"));
        cards.release("ace");
        assertFalse(TexturePackPage.subTextureMap.containsKey("ace"));

        // Joker passed the size and digest checks, so it is ready, yet decoding fails, texture
        // returns null and the decode error stays in lastError.
        assertEquals("ready", cards.state("joker"));
        assertNull(cards.texture("joker"));
        assertTrue(cards.lastError().startsWith("IOException: Not a readable image"), cards.lastError());
        assertEquals(0, cards.registeredCount());
    }

    @Test
    void evictingACardsOlderRevisionLeavesTheNewOneReady() throws Exception {
        Map<String, byte[]> served = new HashMap<>();
        ChadMusic.Net net = new ChadMusic.Net() {
            public byte[] getBytes(String url, long max) {
                return served.get(url);
            }

            public void download(String url, OutputStream sink, long max) throws IOException {
                sink.write(served.get(url));
            }
        };
        long[] now = {1_000};
        ChadFetcher fetcher = new ChadFetcher();
        fetcher.manual();
        ChadCards cards = new ChadCards(MediaFixture.KEY.getPublic(), cache, new ChadCardsBridge.GameTextures(),
                net, 20, () -> now[0], fetcher);
        for (int rev = 1; rev <= 2; rev++) {
            byte[] png = ("card rev " + rev).getBytes();
            served.put(ChadCards.CARD_BASE + "base/" + rev + "/ace.png", png);
            served.put(ChadCards.CATALOG_URL, envelope(ChadCards.HEADER, "{\"schema\":1,\"catalogue\":" + rev
                    + ",\"sets\":[{\"id\":\"base\",\"rev\":" + rev + ",\"cards\":[{\"id\":\"ace\",\"sha256\":\""
                    + MediaFixture.sha256(png) + "\",\"bytes\":" + png.length + "}]}]}").getBytes());
            // Each pass advances the clock by a full refresh period before startLoad; after the
            // new revision loads, the card has no texture until it is requested and downloaded
            // again.
            now[0] += ChadCards.REFRESH_MS;
            cards.startLoad();
            cards.fetcherRun();
            assertNull(cards.texture("ace"));
            assertTrue(cards.request("ace"));
            cards.fetcherRun();
        }
        // With the rev 1 and rev 2 copies of ace cached, eviction removes the rev 1 file and the
        // card stays ready at rev 2.
        cards.evictForTest(1);
        assertFalse(Files.exists(cache.resolve("base/1/ace.png")));
        assertEquals("ready", cards.state("ace"));
    }

    @Test
    void aCardRegisteredTwiceLeavesNoTextureWhenReleased() throws Exception {
        Path png = cache.resolve("queen.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        ChadCardsBridge.GameTextures textures = new ChadCardsBridge.GameTextures();
        // One unregister after two registers must leave no entry, so the second registration must
        // not keep the first texture as one to restore, unlike the king case above.
        textures.register("queen", png);
        textures.register("queen", png);
        textures.unregister("queen");
        assertFalse(TexturePackPage.subTextureMap.containsKey("queen"));
    }
}
