/*
 * Tests SessionManager against a bridge written as a shell script, so each test decides how the
 * bridge answers --self-test and how it runs a game. Each manager sees one core file,
 * fceumm_libretro.so under cores/linux, which makes nes the only installed system. The tests cover
 * the refusal reasons start records in lastError, the cap on live sessions, the freeing of a slot,
 * and the error kept for a session whose bridge exits on its own.
 */
package net.bridatia.consoles;

import static net.bridatia.GameHarness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** start's refusals and the bridge self-test verdicts. */
class SessionManagerTest {
    @TempDir
    Path dir;

    private Path bridge(String script) throws Exception {
        Path file = dir.resolve("bridge");
        Files.writeString(file, "#!/bin/sh\n" + script + "\n");
        // The permissions are owner read, write and execute; one test later removes execute to
        // make the bridge unrunnable.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwx------"));
        return file;
    }

    private SessionManager manager(Path bridge, boolean blockOnSelfTest) throws Exception {
        Path cores = Files.createDirectories(dir.resolve("cores/linux"));
        // An empty file is enough for its system to count as installed.
        Files.createFile(cores.resolve("fceumm_libretro.so"));
        SessionManager.Options options = new SessionManager.Options();
        options.blockOnSelfTest = blockOnSelfTest;
        // The parent of cores/linux is passed, so the manager finds the linux subfolder itself.
        return new SessionManager(new Config(bridge, cores.getParent(),
                Files.createTempDirectory("cache"), dir.resolve("user")), options);
    }

    private String rom() throws Exception {
        return Files.write(dir.resolve("Game.nes"), new byte[] {1, 2, 3}).toString();
    }

    @Test
    void refusesWhileTheSelfTestRunsThenCapsLiveSessions() throws Exception {
        // The self-test sleeps 1 s and then passes, while a game run sleeps 30 s so sessions stay
        // live; the && chain makes the self-test branch exit before exec is reached.
        SessionManager m = manager(bridge("[ \"$1\" = --self-test ] && sleep 1 && exit 0\nexec sleep 30"), false);
        String rom = rom();
        // With blockOnSelfTest false, start is refused with STARTING while the self-test is still
        // running.
        assertEquals(-1, m.start("nes", rom));
        assertEquals(SessionManager.STARTING, m.lastError());
        // The first accepted start gets id 1, because refusals use up no id.
        await("self-test", () -> m.start("nes", rom) == 1);
        for (int id = 2; id <= SessionManager.MAX_SESSIONS; id++) {
            assertEquals(id, m.start("nes", rom));
        }
        // Ids 1 to MAX_SESSIONS are all live, so one more start is refused.
        assertEquals(-1, m.start("nes", rom));
        assertEquals("Too many games are running", m.lastError());
        m.stop(3);
        await("ended", () -> m.get(3).isEnded());
        // Once session 3 has ended a slot is free, and the new session gets MAX_SESSIONS + 1, so
        // ids are not reused; a stopped session's error stays empty.
        assertEquals(SessionManager.MAX_SESSIONS + 1, m.start("nes", rom));
        assertEquals("", m.errorOf(3));
        m.shutdown();
    }

    @Test
    void onlyInstalledSystemsStart() throws Exception {
        SessionManager m = manager(bridge("exit 0"), true);
        assertEquals(List.of("nes"), m.systems());
        assertTrue(m.isReady());
        // A known system with no core gets a different message from a null system.
        assertEquals(-1, m.start("gb", rom()));
        assertEquals("This game system is not installed", m.lastError());
        assertEquals(-1, m.start(null, rom()));
        assertEquals("This game system is not available", m.lastError());
    }

    @Test
    void aMissingRunnerIsRefused() throws Exception {
        // A bridge path that does not exist makes isReady false, and start reports the runner as
        // missing.
        SessionManager m = manager(dir.resolve("no-bridge"), true);
        assertFalse(m.isReady());
        assertEquals(-1, m.start("nes", rom()));
        assertEquals("The game runner is missing", m.lastError());
    }

    @Test
    void selfTestExit127AsksForANewerLibrary() throws Exception {
        // Exit code 127 from the self-test maps to NEWER_LIBRARY, while another non-zero exit such
        // as 1 maps to HELPER_FAILED.
        SessionManager m = manager(bridge("exit 127"), true);
        assertEquals(-1, m.start("nes", rom()));
        assertEquals(SessionManager.NEWER_LIBRARY, m.lastError());
    }

    @Test
    void selfTestOtherExitMeansTheHelperFailed() throws Exception {
        SessionManager m = manager(bridge("exit 1"), true);
        assertEquals(-1, m.start("nes", rom()));
        assertEquals(SessionManager.HELPER_FAILED, m.lastError());
    }

    @Test
    void aBridgeThatCannotRunAsksForANewerLibrary() throws Exception {
        Path bridge = bridge("exit 0");
        // Without execute permission the bridge cannot be launched, and this is reported as
        // NEWER_LIBRARY, the same as exit 127.
        Files.setPosixFilePermissions(bridge, PosixFilePermissions.fromString("rw-------"));
        SessionManager m = manager(bridge, true);
        assertEquals(-1, m.start("nes", rom()));
        assertEquals(SessionManager.NEWER_LIBRARY, m.lastError());
    }

    @Test
    void anUnexpectedExitIsReported() throws Exception {
        // The self-test passes, but a game run exits with 2, so the session ends on its own.
        SessionManager m = manager(bridge("[ \"$1\" = --self-test ] && exit 0\nexit 2"), true);
        int id = m.start("nes", rom());
        await("exit", () -> m.get(id).isEnded());
        // The message is kept both for the session and as the manager's last error.
        assertEquals("The game system could not start", m.errorOf(id));
        assertEquals("The game system could not start", m.lastError());
    }
}
