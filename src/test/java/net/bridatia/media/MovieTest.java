/*
 * Drives the static ChadMediaBridge over titles laid out under a temporary chad.media.root, then
 * checks ChadMediaBridge.FrameFile's header, index and frame checks on crafted files. Setup writes
 * three titles, each with a ready.txt holding its revision, a 20-frame video and a token audio
 * file. cmv builds video bytes in the frame-file layout and can break one rule at a time. Screens
 * are closed after every test because the bridge keeps them open across tests and refuses a third
 * nearby one.
 */
package net.bridatia.media;

import static net.bridatia.GameHarness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zombie.core.textures.Texture;

/** The movie player over content in chad.media.root; then FrameFile's checks. */
class MovieTest {
    static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64);
    static Path root;

    @BeforeAll
    static void content() throws Exception {
        root = Files.createTempDirectory("movies");
        System.setProperty("chad.media.root", root.toString());
        title("film", A);
        title("show", B);
        title("news", C);
    }

    @AfterEach
    void closeAll() {
        ChadMediaBridge.closeAll();
    }

    static void title(String id, String rev) throws Exception {
        // Each title lives at root/id/rev, with ready.txt holding the revision and a newline.
        Path folder = Files.createDirectories(root.resolve(id).resolve(rev));
        Files.writeString(folder.resolve("ready.txt"), rev + "\n");
        // 16 by 8 pixels at 10 fps: 20 frames over 2000 ms.
        Files.write(folder.resolve("video.cmv"), cmv(16, 8, 10, 20, 2000, 16, false));
        Files.writeString(folder.resolve("audio.ogg"), "OggS");
    }

    /** A CHADMV01 file of JPEG frames; {@code frameWidth} may differ from the header's width. */
    static byte[] cmv(int width, int height, int fps, int frames, long durationMs, int frameWidth,
            boolean swapOffsets) throws IOException {
        // One JPEG is encoded once and repeated for every frame, so all frames share its size.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(frameWidth, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is 40 bytes (8 magic, four ints, two longs), and each frame is a 4-byte
        // length plus the JPEG; with 20 frames of size J the index starts at 40 + 20 × (4 + J).
        long index = 40L + frames * (4L + jpeg.size());
        // FrameFile checks these eight bytes first and refuses the file when they differ.
        out.writeLong(0x434841444D563031L);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(fps);
        out.writeInt(frames);
        out.writeLong(durationMs);
        out.writeLong(index);
        for (int i = 0; i < frames; i++) {
            out.writeInt(jpeg.size());
            jpeg.writeTo(out);
        }
        for (int i = 0; i < frames; i++) {
            // With swapOffsets set, entries 0 and 1 trade places, which FrameFile reports as an
            // invalid offset.
            int slot = swapOffsets && i < 2 ? 1 - i : i;
            out.writeLong(40L + slot * (4L + jpeg.size()));
        }
        return bytes.toByteArray();
    }

    @Test
    void moviePlayer() throws Exception {
        assertTrue(ChadMediaBridge.available("film", A));
        // available compares ready.txt with the revision: writing A into show's file makes it
        // unavailable, and the next line restores it for the opens below.
        Files.writeString(root.resolve("show").resolve(B).resolve("ready.txt"), A);
        assertFalse(ChadMediaBridge.available("show", B));
        Files.writeString(root.resolve("show").resolve(B).resolve("ready.txt"), B);

        // Opened at 1250 ms, the decoded frame reaches 12 (1250 × 10 / 1000 = 12.5, rounded down);
        // syncing to 1500 ms moves it to 15.
        assertTrue(ChadMediaBridge.open("1:2:3", "film", A, 1250, false, 1, 2, 3, 0.8));
        assertEquals(1250.0, ChadMediaBridge.audioPosition("1:2:3"));
        await("texture", () -> ChadMediaBridge.texture("1:2:3") instanceof Texture);
        await("frame 12", () -> ChadMediaBridge.decodedFrame("1:2:3") == 12);
        ChadMediaBridge.sync("1:2:3", 1500, false, 1, 2, 3, 0.8);
        ChadMediaBridge.texture("1:2:3");
        await("frame 15", () -> ChadMediaBridge.decodedFrame("1:2:3") == 15);
        ChadMediaBridge.drawQuad("1:2:3", 0, 0, 1, 0, 1, 1, 0, 1);
        assertEquals("", ChadMediaBridge.lastError());

        // With the flag true, both position and audio position move forward; a third nearby screen
        // is then refused.
        assertTrue(ChadMediaBridge.open("4:5:6", "show", B, 0, true, 0, 0, 0, 1));
        double position = ChadMediaBridge.position("4:5:6");
        await("playing", () -> ChadMediaBridge.position("4:5:6") > position
                && ChadMediaBridge.audioPosition("4:5:6") > 0);
        assertFalse(ChadMediaBridge.open("7:8:9", "news", C, 0, true, 0, 0, 0, 1));
        assertEquals("Two nearby screens are already playing", ChadMediaBridge.lastError());

        // A closed screen gives a null texture and frame -1; closeAll also ends the second screen,
        // whose audio position becomes -1.
        ChadMediaBridge.close("1:2:3");
        assertNull(ChadMediaBridge.texture("1:2:3"));
        assertEquals(-1, ChadMediaBridge.decodedFrame("1:2:3"));
        ChadMediaBridge.closeAll();
        assertEquals(-1.0, ChadMediaBridge.audioPosition("4:5:6"));
    }

    @Test
    void reopeningTheSameTitleOnlySyncsAndSyncStaysInsideTheMovie() {
        assertTrue(ChadMediaBridge.open("1", "film", A, 100, false, 0, 0, 0, 1));
        // Reopening screen 1 with the same title only syncs, and 99,999 ms is clamped to 1999, the
        // last millisecond of the 2000 ms movie.
        assertTrue(ChadMediaBridge.open("1", "film", A, 99_999, false, 0, 0, 0, 1));
        assertEquals(1999.0, ChadMediaBridge.position("1"));
        assertTrue(ChadMediaBridge.open("2", "show", B, 0, false, 0, 0, 0, 1));
        // Screen 1 may switch to news while screen 2 is open, because it replaces its own title
        // rather than adding a third screen.
        assertTrue(ChadMediaBridge.open("1", "news", C, 0, false, 0, 0, 0, 1));
        assertFalse(ChadMediaBridge.open("bad name", "film", A, 0, false, 0, 0, 0, 1));
        assertFalse(ChadMediaBridge.open("3", "film", A, Double.NaN, false, 0, 0, 0, 1));
        assertFalse(ChadMediaBridge.open("3", "missing", A, 0, false, 0, 0, 0, 1));
    }

    @Test
    void frameFileRefusesBadHeadersOffsetsAndFrames() throws Exception {
        Path file = root.resolve("check.cmv");
        Files.write(file, cmv(16, 8, 10, 20, 2000, 16, false));
        // WRITE without TRUNCATE_EXISTING replaces only the first byte, so only the magic is
        // broken.
        Files.write(file, new byte[] {'X'}, java.nio.file.StandardOpenOption.WRITE);
        assertEquals("Unknown media format", assertThrows(IOException.class, () -> new ChadMediaBridge.FrameFile(file)).getMessage());
        // The same header with 31 fps instead of 10 is refused.
        Files.write(file, cmv(16, 8, 31, 20, 2000, 16, false));
        assertEquals("Invalid media dimensions, duration or index",
                assertThrows(IOException.class, () -> new ChadMediaBridge.FrameFile(file)).getMessage());
        Files.write(file, cmv(16, 8, 10, 20, 2000, 16, true));
        assertEquals("Invalid frame offset", assertThrows(IOException.class, () -> new ChadMediaBridge.FrameFile(file)).getMessage());
        // Frames 24 pixels wide under a 16-pixel header pass the constructor but fail when
        // decoded, and index 20 is one past the last of 20 frames.
        Files.write(file, cmv(16, 8, 10, 20, 2000, 24, false));
        try (ChadMediaBridge.FrameFile frames = new ChadMediaBridge.FrameFile(file)) {
            assertEquals("Unexpected JPEG dimensions", assertThrows(IOException.class, () -> frames.image(0)).getMessage());
            assertEquals("Frame outside media", assertThrows(IOException.class, () -> frames.image(20)).getMessage());
        }
    }
}
