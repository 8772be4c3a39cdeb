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

    @Test
    void commandsGoOneAtATimePauseThenFlushThenQuit() throws Exception {
        Path region = dir.resolve("chadconsole-1-1-a.bin");
        try (RandomAccessFile file = new RandomAccessFile(region.toFile(), "rw")) {
            file.setLength(Session.SHM_SIZE);
            file.seek(Session.CTRL);
            file.write(new byte[] {0x43, 0x43, 0x42, 0x52});
        }
        Process child = new ProcessBuilder("sleep", "30").start();
        Session s = new Session(1, "nes", dir.resolve("a.nes"), dir.resolve("a.srm"), region.toString(), region,
                true, child, new FrameTextureTest.TestBackend(), null, false);
        s.pollVideo();
        MappedByteBuffer ctrl = s.mapForTest();
        s.stop();
        await("quit wanted", () -> !s.commandsIdle());
        s.pause(true);
        s.saveNow();
        int[] expected = {Session.CMD_PAUSE, Session.CMD_FLUSH, Session.CMD_QUIT};
        for (int seq = 1; seq <= 3; seq++) {
            s.pollVideo();
            s.pollVideo();
            assertEquals(expected[seq - 1], ctrl.getInt(Session.CTRL + 88));
            assertEquals(seq, ctrl.getInt(Session.CTRL + 92));
            ctrl.putInt(Session.CTRL + 96, seq);
        }
        assertFalse(s.isRunning());
        child.destroy();
        await("finish", () -> s.isEnded() && !Files.exists(region));
    }
}
