/*
 * Tests Session directly over a region file, with a sleeping child process and a FrameTexture
 * backend chosen by each test. Each pollVideo call reads new frames from the region and moves the
 * command exchange forward, so the tests call it by hand and write the bridge's side of the region
 * themselves. The tests check that commands go out one at a time in a fixed order and that frames
 * stop being submitted once the session has ended.
 */
package net.bridatia.consoles;

import static net.bridatia.GameHarness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {
    @TempDir
    Path dir;

    /** A session over a ready region, with a child that sleeps until it is stopped. */
    private Session session(Path region, FrameTexture.Backend backend) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(region.toFile(), "rw")) {
            // The region gets its full size and a four-byte value at CTRL before the session is
            // built over it.
            file.setLength(Session.SHM_SIZE);
            file.seek(Session.CTRL);
            file.write(new byte[] {0x43, 0x43, 0x42, 0x52});
        }
        Process child = new ProcessBuilder("sleep", "30").start();
        return new Session(1, "nes", dir.resolve("a.nes"), dir.resolve("a.srm"), region.toString(), region,
                true, child, backend, null, false);
    }

    @Test
    void commandsGoOneAtATimePauseThenFlushThenQuit() throws Exception {
        Path region = dir.resolve("chadconsole-1-1-a.bin");
        Session s = session(region, new FrameTextureTest.TestBackend());
        Process child = s.process();
        s.pollVideo();
        MappedByteBuffer ctrl = s.mapForTest();
        // stop is requested first, but the quit it causes is held back: the pause and saveNow
        // requested after it still go out ahead of it.
        s.stop();
        // Waits until a command is pending, so the later requests queue behind it.
        await("quit wanted", () -> !s.commandsIdle());
        s.pause(true);
        s.saveNow();
        int[] expected = {Session.CMD_PAUSE, Session.CMD_FLUSH, Session.CMD_QUIT};
        for (int seq = 1; seq <= 3; seq++) {
            s.pollVideo();
            s.pollVideo();
            // Each command shows its kind at CTRL+88 and a sequence number 1, 2, 3 at CTRL+92;
            // writing the same number at CTRL+96 lets the next command go out.
            assertEquals(expected[seq - 1], ctrl.getInt(Session.CTRL + 88));
            assertEquals(seq, ctrl.getInt(Session.CTRL + 92));
            ctrl.putInt(Session.CTRL + 96, seq);
        }
        // Once quit has been sent, isRunning is false even though the child is still alive.
        assertFalse(s.isRunning());
        child.destroy();
        // Killing the child lets the session finish, and finishing deletes the region file.
        await("finish", () -> s.isEnded() && !Files.exists(region));
    }

    private static void frame(MappedByteBuffer shm, long seq, int w, int h) {
        // Frame seq goes in slot seq % SLOTS, whose header holds seq, width and height, and the
        // newest seq is published at CTRL+16.
        int off = Session.VIDEO + (int) (seq % Session.SLOTS) * Session.STRIDE;
        shm.putLong(off, seq).putInt(off + 8, w).putInt(off + 12, h);
        shm.putLong(Session.CTRL + 16, seq);
    }

    @Test
    void aSessionThatEndsWhileItsTextureIsReplacedSubmitsNoMoreFrames() throws Exception {
        Session[] s = new Session[1];
        int[] queued = {0};
        s[0] = session(dir.resolve("chadconsole-1-2-a.bin"), new FrameTextureTest.TestBackend() {
            @Override
            public void queue(Runnable task) {
                // The second task is the release of the first frame's texture: the reaper ends the session then.
                if (++queued[0] == 2) {
                    s[0].finish();
                }
                super.queue(task);
            }
        });
        s[0].pollVideo();
        MappedByteBuffer shm = s[0].mapForTest();
        frame(shm, 1, 2, 2);
        // Frame 1 is 2x2 and frame 2 is 3x3, a new size, so the texture is replaced and its
        // release is the second queued task.
        s[0].pollVideo();
        frame(shm, 2, 3, 3);
        s[0].pollVideo();
        // Only the first frame was submitted, because the session ended while the texture for the
        // second frame was being replaced.
        assertEquals(1, s[0].frames());
        s[0].process().destroy();
    }
}
