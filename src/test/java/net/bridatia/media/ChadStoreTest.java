/*
 * Checks the shared parsing, verification, download and eviction rules directly through
 * ChadMusic.Json, the two parsePayload methods and ChadStore's static helpers, with no server.
 * Each error case asserts the exact IOException message, so changing a message means changing
 * these tests. Downloads go through an in-memory Net that counts calls, and eviction runs over
 * files in a per-test temporary directory.
 */
package net.bridatia.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the catalogues and downloads rest on: Json, payloads, envelopes, verified fetches, eviction. */
class ChadStoreTest {
    @TempDir
    Path dir;

    private static String jsonError(String text) {
        // Fails the test unless parsing throws IOException, and returns the message for
        // comparison.
        return assertThrows(IOException.class, () -> ChadMusic.Json.parse(text)).getMessage();
    }

    @Test
    void jsonBoundsDepthNumbersEscapesAndDuplicates() throws Exception {
        // Six nested arrays parse and seven do not, so nesting stops at six levels; integers come
        // back as Long.
        assertEquals(List.of(List.of(List.of(List.of(List.of(List.of(1L)))))), ChadMusic.Json.parse("[[[[[[1]]]]]]"));
        assertEquals("JSON too deep", jsonError("[[[[[[[1]]]]]]]"));
        assertEquals(123456789012345678L, ChadMusic.Json.parse("123456789012345678"));
        // 19 digits are refused although this value is below Long.MAX_VALUE, while 18 digits
        // parse.
        assertEquals("Bad number", jsonError("1234567890123456789"));
        assertEquals("Fractions are not allowed", jsonError("1.5"));
        assertEquals("A\n/\"", ChadMusic.Json.parse("\"\\u0041\\n\\/\\\"\""));
        assertEquals("Bad escape", jsonError("\"\\x\""));
        assertEquals("Control character", jsonError("\"a\tb\""));
        assertEquals("Duplicate key", jsonError("{\"a\":1,\"a\":2}"));
        assertEquals("Trailing JSON", jsonError("{} {}"));
        assertEquals("Bad JSON", jsonError("[1,"));
    }

    @Test
    void cataloguePayloadsAreRejectedWhole() {
        // The template takes album id, rev and track list; each case breaks one rule, and the
        // whole payload fails instead of just that entry being dropped.
        String album = "{\"schema\":1,\"catalogue\":2,\"albums\":[{\"id\":\"%s\",\"rev\":%s,\"title\":\"T\",\"tracks\":[%s]}]}";
        String track = "{\"file\":\"01.ogg\",\"sha256\":\"" + "a".repeat(64) + "\",\"bytes\":10,\"ms\":1000}";
        assertEquals("Unsupported music catalogue", assertThrows(IOException.class, () -> ChadMusic.parsePayload(
                "{\"schema\":2,\"catalogue\":2,\"albums\":[]}")).getMessage());
        // The capitalised id "Forest" is refused, while "forest" gets past the album check and
        // fails only on the repeated track file.
        assertEquals("Bad album entry", assertThrows(IOException.class,
                () -> ChadMusic.parsePayload(String.format(album, "Forest", 1, track))).getMessage());
        assertEquals("Bad track entry", assertThrows(IOException.class,
                () -> ChadMusic.parsePayload(String.format(album, "forest", 1, track + "," + track))).getMessage());
        String card = "{\"id\":\"ace\",\"sha256\":\"" + "a".repeat(64) + "\",\"bytes\":10}";
        // Two sets each holding a card with id ace make the whole payload fail.
        assertEquals("Bad card entry", assertThrows(IOException.class, () -> ChadCards.parsePayload(
                "{\"schema\":1,\"catalogue\":1,\"sets\":[{\"id\":\"a\",\"rev\":1,\"cards\":[" + card + "]},"
                        + "{\"id\":\"b\",\"rev\":1,\"cards\":[" + card + "]}]}")).getMessage());
    }

    @Test
    void envelopesMustCarryAVerifyingSignature() throws Exception {
        String signed = MediaFixture.envelope(ChadMusic.HEADER, "{}");
        // The signature covers header plus payload, so this envelope fails under the cards header;
        // the "music" argument shapes each message, and the last argument passes this envelope at
        // 1000 but not at 10.
        assertEquals("{}", ChadStore.verifyEnvelope(ChadMusic.HEADER, "music", MediaFixture.KEY.getPublic(), signed, 1000));
        assertEquals("Music catalogue signature did not verify", assertThrows(IOException.class, () -> ChadStore
                .verifyEnvelope(ChadCards.HEADER, "music", MediaFixture.KEY.getPublic(), signed, 1000)).getMessage());
        assertEquals("Missing music signature", assertThrows(IOException.class, () -> ChadStore
                .verifyEnvelope(ChadMusic.HEADER, "music", MediaFixture.KEY.getPublic(), "{\"payload\":\"e30=\"}", 1000)).getMessage());
        assertEquals("Bad base64 in music catalogue", assertThrows(IOException.class, () -> ChadStore.verifyEnvelope(
                ChadMusic.HEADER, "music", MediaFixture.KEY.getPublic(), "{\"payload\":\"e30=\",\"signature\":\"*\"}", 1000)).getMessage());
        assertEquals("Invalid signed music catalogue", assertThrows(IOException.class, () -> ChadStore
                .verifyEnvelope(ChadMusic.HEADER, "music", MediaFixture.KEY.getPublic(), signed, 10)).getMessage());
    }

    /** Serves {@code body} for every download. */
    private static ChadMusic.Net net(byte[] body, int[] downloads) {
        // Ignores url and max and writes the whole body every time, so fetchVerified must catch
        // oversize bodies itself; downloads[0] counts each download call.
        return new ChadMusic.Net() {
            public byte[] getBytes(String url, long max) {
                return body;
            }

            public void download(String url, OutputStream sink, long max) throws IOException {
                downloads[0]++;
                sink.write(body);
            }
        };
    }

    @Test
    void fetchVerifiedChecksSizeAndDigestBeforeTheFileLands() throws Exception {
        byte[] body = "track bytes".getBytes();
        String sha = MediaFixture.sha256(body);
        Path target = dir.resolve("a/01.ogg"), part = dir.resolve("a/01.ogg.part");
        int[] downloads = {0};
        // A wrong digest and a size one byte short both fail, and neither leaves the target or the
        // .part file behind.
        assertEquals("File failed its sha256 check", assertThrows(IOException.class, () -> ChadStore.fetchVerified(
                net(body, downloads), "u", target, part, body.length, "0".repeat(64), null)).getMessage());
        assertEquals("File is larger than the catalogue says", assertThrows(IOException.class, () -> ChadStore
                .fetchVerified(net(body, downloads), "u", target, part, body.length - 1, sha, null)).getMessage());
        assertFalse(Files.exists(target) || Files.exists(part));
        // Four calls but three downloads: one call returned without downloading, and the target
        // holds the body.
        ChadStore.fetchVerified(net(body, downloads), "u", target, part, body.length, sha, null);
        ChadStore.fetchVerified(net(body, downloads), "u", target, part, body.length, sha, null);
        assertEquals("track bytes", Files.readString(target));
        assertEquals(3, downloads[0]);
    }

    @Test
    void evictionGoesOldestFirstAndSkipsProtectedKeys() throws Exception {
        Map<String, Long> usedAt = new HashMap<>();
        for (String name : List.of("a", "b", "c", "d")) {
            // All four 10-byte files share one modification time, so the usedAt stamps 2000 to
            // 5000 set the order.
            Path file = Files.write(Files.createDirectories(dir.resolve("x/1")).resolve(name + ".ogg"), new byte[10]);
            Files.setLastModifiedTime(file, FileTime.fromMillis(1000));
        }
        usedAt.put("x/1/a.ogg", 2000L);
        usedAt.put("x/1/b.ogg", 3000L);
        usedAt.put("x/1/c.ogg", 4000L);
        usedAt.put("x/1/d.ogg", 5000L);
        // Traced with 25 as the byte ceiling: 40 bytes start over it, a.ogg is skipped as
        // protected, b.ogg (3000) goes leaving 30, c.ogg (4000) goes leaving 20, d.ogg stays, and
        // evicted keys leave usedAt too.
        List<String> evicted = ChadStore.evict(dir, ".ogg", 25, 5, usedAt, "x/1/a.ogg"::equals);
        assertEquals(List.of("x/1/b.ogg", "x/1/c.ogg"), evicted);
        assertEquals(Map.of("x/1/a.ogg", 2000L, "x/1/d.ogg", 5000L), usedAt);
    }
}
