package net.bridatia.consoles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Owns the {@link Session} map, the id counter, the pump threads, and shutdown. */
final class SessionManager {

    static final class Options {
        FrameTexture.Backend backend;
        /** Live FMOD handle. Nullable. */
        WorldAudio.Fmod fmod;
        /** Deferred FMOD probe, used once when {@link #fmod} is null. */
        java.util.function.Supplier<WorldAudio.Fmod> fmodLoader;
        /** Default true. When FMOD is down this decides whether audio falls back to
         *  direct SDL output or the bridge's SDL audio is muted. */
        boolean directAudioFallback = true;
        /** Extra environment for child bridges. */
        final Map<String, String> env = new java.util.HashMap<>();
        /** Extra arguments appended to every child bridge command line. */
        final List<String> bridgeArgs = new ArrayList<>();
        /** Test-only override for the derived platform class. Production derives from the
         *  {@code os.name} system property at the call site. */
        String osName;
        /** Test-only frame-transport override (null = the built-in per-OS default). */
        String transport;
        /** Wait (bounded) for the bridge {@code --self-test} verdict instead of refusing
         *  while it is still running. */
        boolean blockOnSelfTest;
        /** Hard deadline for one {@code --self-test} run. */
        long selfTestTimeoutMs = 10_000;
    }

    static final Map<String, String> CORES = Map.of(
            "nes", "fceumm", "snes", "snes9x", "genesis", "genesis_plus_gx",
            "gb", "gambatte", "atari2600", "stella");
    static final List<String> ORDER = List.of("nes", "snes", "genesis", "gb", "atari2600");

    static final int MAX_SESSIONS = 8;

    private final Config cfg;
    private final Options opt;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** Last failure text, written by {@code fail} and by unexpected session exits. */
    private volatile String lastError = "";

    static volatile long idleMs = 30_000;

    /** Refusal text while the bridge self-test has not decided yet. */
    static final String STARTING = "The game is still starting";

    static final String NEWER_LIBRARY = "Consoles need a newer system library on this PC";
    static final String HELPER_FAILED = "The game helper could not start";

    /** Memoized self-test state. {@code selfTestError} is the decided verdict ("" = passed);
     *  {@code selfTestThread} is the one in-flight attempt. Guarded by {@code selfTestLock}. */
    private final Object selfTestLock = new Object();
    private boolean selfTestDone;
    private String selfTestError = "";
    private Thread selfTestThread;

    SessionManager(Config cfg, Options opt) {
        this.cfg = cfg;
        this.opt = opt;
        try {
            SaveMigration.run(cfg.userDir());
        } catch (Throwable t) {
            // save migration must not block the engine from starting
            ChadConsoleAgent.LOG.println("[ChadConsole] save migration failed: " + t);
        }
        cleanStaleShm();
        // The self-test runs on its own thread; `start` refuses until it has decided.
        beginSelfTest();
        // Each instance registers its own hook, which stops its sessions at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "ChadConsole-shutdown"));
    }

    String lastError() {
        return lastError;
    }

    private int fail(String why) {
        lastError = why;
        return -1;
    }

    String errorOf(int playId) {
        var s = sessions.get(playId);
        // An unknown or already forgotten id yields "".
        return s == null ? "" : s.error();
    }

    /** The live per-play session, or null. */
    Session get(int playId) {
        return sessions.get(playId);
    }

    Config config() {
        return cfg;
    }

    // ---- platform derivation ----------------------------------------------------

    /** True for any {@code os.name} that starts with Windows. */
    static boolean isWindows(String osName) {
        // Locale.ROOT keeps lower-casing independent of the default locale.
        return osName != null && osName.toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    }

    private boolean windows() {
        return isWindows(opt.osName != null ? opt.osName : System.getProperty("os.name", ""));
    }

    /** The native-library file name for a bundled core. */
    static String coreFile(String core, boolean windows) {
        return core + "_libretro" + (windows ? ".dll" : ".so");
    }

    /** The override wins, then the configured transport; without either, Windows uses
     *  the file transport and other systems use /dev/shm. */
    static boolean useFileTransport(String osName, String shmTransport, String override) {
        // An override or configured value of "file", in any case, selects files. Any other
        // non-null value selects /dev/shm even on Windows.
        String t = override != null ? override : shmTransport;
        if (t != null) return t.equalsIgnoreCase("file");
        return isWindows(osName);
    }

    /** The active file-transport mode for a real launch. */
    boolean fileTransport() {
        return useFileTransport(opt.osName != null ? opt.osName : System.getProperty("os.name", ""),
                cfg.shmTransport(), opt.transport);
    }

    private Path shmDir() { return cfg.cacheDir().resolve("shm"); }

    /** Looks for this platform's core in the cores directory, then its platform
     *  subdirectory, then dist/platform. */
    private Path corePath(String system) {
        String core = CORES.get(system);
        if (core == null) return null;
        String platform = windows() ? "windows" : "linux";
        String file = coreFile(core, windows());
        // The first directory holding the file wins.
        for (Path dir : List.of(cfg.coresDir(), cfg.coresDir().resolve(platform),
                cfg.coresDir().resolve("dist").resolve(platform))) {
            Path p = dir.resolve(file);
            if (Files.isRegularFile(p)) return p;
        }
        return null;
    }

    // ---- routes -----------------------------------------------------------------

    List<String> systems() {
        var out = new ArrayList<String>();
        for (String s : ORDER) {
            if (corePath(s) != null) out.add(s);
        }
        return out;
    }

    /** Ready iff the bridge exists AND at least one core is installed. Does not wait on
     *  the bridge self-test. */
    boolean isReady() {
        // This scans the core directories on every call.
        return Files.isRegularFile(cfg.bridge()) && !systems().isEmpty();
    }

    /** Any throwable becomes an ordinary refusal; the details go to the log only. */
    int start(String system, String romPath) {
        try {
            return startUnchecked(system, romPath);
        } catch (Throwable fatal) {
            ChadConsoleAgent.LOG.println("[ChadConsole] start failed: " + fatal);
            return fail("The game could not start");
        }
    }

    private int startUnchecked(String system, String romPath) throws Exception {
        // The null check must come first, because the immutable Map.of map throws
        // NullPointerException on containsKey(null).
        if (system == null || !CORES.containsKey(system)) return fail("This game system is not available");
        Path core = corePath(system);
        if (core == null) return fail("This game system is not installed");
        if (!Files.isRegularFile(cfg.bridge())) return fail("The game runner is missing");
        Path rom = romPath == null ? null : Path.of(romPath);
        if (rom == null || !Files.isRegularFile(rom)) return fail("The game file is missing");
        // Only sessions that have not ended count toward the cap of 8. Ended ones still in the map
        // do not.
        if (liveCount() >= MAX_SESSIONS) return fail("Too many games are running");

        // Refuse before anything is allocated while the self-test is pending or failed.
        String preflight = selfTestResult();
        if (preflight == null) return fail(STARTING);
        if (!preflight.isEmpty()) return fail(preflight);

        Path saves = SaveMigration.savesDir(cfg.userDir()).resolve(system);
        Files.createDirectories(saves);
        // Name the save by the ROM's SHA-1 so ROMs sharing a file name never share a save;
        // adopt an existing save for this ROM first.
        Path save = saves.resolve(sha1(rom) + ".srm");
        try {
            // A failed adoption still launches, using the hash-named save path.
            SaveMigration.adopt(cfg.userDir(), system, rom, save);
        } catch (java.io.IOException e) {
            ChadConsoleAgent.LOG.println("[ChadConsole] save adopt failed: " + e);
        }
        Path sysDir = cfg.cacheDir().resolve("system").resolve(system);
        Files.createDirectories(sysDir);
        Path logsDir = cfg.cacheDir().resolve("logs");
        Files.createDirectories(logsDir);

        // Ids start at 1 and are never reused, so -1 from fail can never be a valid id. Refusals
        // above this line consume no id.
        int id = nextId.getAndIncrement();
        long pid = ProcessHandle.current().pid();
        // The pid must stay the second dash-separated field, because cleanStale parses parts[1] as
        // the owning pid. The id and the nanoTime suffix keep names distinct within one process.
        // The suffix is the low 24 bits in base 36, at most five characters, for example pid 4242
        // and id 7 give "chadconsole-4242-7-" plus up to five characters.
        String name = "chadconsole-" + pid + "-" + id + "-"
                + Long.toString(System.nanoTime() & 0xFFFFFF, 36);
        // Decide the transport once for the bridge argument and the Session.
        boolean fileTransport = fileTransport();
        Path shmPath;
        String shmArg;
        if (fileTransport) {
            // In file mode the bridge gets an absolute path inside the shm directory that
            // cleanStaleShm scans; the random suffix avoids reusing a stale name.
            Files.createDirectories(shmDir());
            shmPath = shmDir().toAbsolutePath().resolve(name
                    + "-" + Long.toString(java.util.concurrent.ThreadLocalRandom.current().nextLong(1L << 40), 36)
                    + ".bin");
            shmArg = shmPath.toString();
        } else {
            shmArg = name;
            // In shm mode the segment name is also the /dev/shm file name that cleanStaleShm
            // scans.
            shmPath = Path.of("/dev/shm/" + name);
        }

        WorldAudio.Fmod fmod = fmod();
        // Without FMOD, audio goes directly through the bridge's SDL output if allowed.
        boolean direct = (fmod == null) && opt.directAudioFallback;

        var argv = new ArrayList<String>(List.of(
                cfg.bridge().toString(), "--core", core.toString(), "--rom", rom.toString(),
                "--save", save.toString(), "--shm", shmArg, "--system-dir", sysDir.toString(),
                "--parent-pid", Long.toString(pid)));
        argv.addAll(opt.bridgeArgs);
        var pb = new ProcessBuilder(argv);
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.to(logsDir.resolve("bridge-" + id + ".log").toFile()));
        pb.environment().putAll(opt.env);
        // Mute the bridge's SDL audio unless it plays directly.
        if (!direct) pb.environment().put("SDL_AUDIODRIVER", "dummy");
        Process proc = pb.start();
        // Nothing is written to the bridge's stdin, so it is closed and the bridge reads EOF.
        proc.getOutputStream().close();

        Session s = new Session(id, system, rom, save, shmArg, shmPath, fileTransport, proc, opt.backend, fmod, direct);
        sessions.put(id, s);
        // This is registered after the put, so onExit always acts on a mapped session. If the
        // process has already exited, the callback runs at once on this thread.
        proc.onExit().thenAccept(p -> onExit(s, p.exitValue()));
        // The session is put in the map before the pumps are ensured. A pump that retires at the
        // same moment either sees a non-empty map in retireIfIdle, or has already nulled its field
        // so this call binds a new one.
        ensureThreads();
        return id;
    }

    /** Start the self-test on a daemon thread, unless a verdict exists or an attempt is
     *  already running. */
    private void beginSelfTest() {
        synchronized (selfTestLock) {
            if (selfTestDone || selfTestThread != null) return;
            Thread t = new Thread(() -> {
                String result;
                try {
                    result = runSelfTest();
                } catch (Throwable t2) {
                    // no verdict: the next start retries
                    result = null;
                }
                // The verdict and the cleared thread are published together under the lock, so a
                // waiter never sees a finished attempt with a stale thread.
                synchronized (selfTestLock) {
                    if (result != null) {
                        selfTestDone = true;
                        selfTestError = result;
                    }
                    // Without a verdict the NEXT start kicks the gate again.
                    selfTestThread = null;
                    selfTestLock.notifyAll();
                }
            }, "ChadConsole-selftest");
            t.setDaemon(true);
            selfTestThread = t;
            t.start();
        }
    }

    /** The decided self-test verdict ("" = passed), or null while undecided. Waits
     *  (bounded) only when {@code blockOnSelfTest} is set. */
    private String selfTestResult() throws InterruptedException {
        synchronized (selfTestLock) {
            if (!selfTestDone) {
                // This runs on the same monitor, which is reentrant, and starts a fresh attempt if
                // the last one ended without a verdict.
                beginSelfTest();
                if (opt.blockOnSelfTest) {
                    // The wait adds 5 s beyond the worker's own timeout so the worker can kill the
                    // child and publish its result first. The default 10_000 ms gives a 15 s
                    // bound.
                    long limit = System.nanoTime() + (opt.selfTestTimeoutMs + 5_000) * 1_000_000L;
                    // The loop also stops once selfTestThread is null, meaning the attempt ended
                    // without a verdict. It then returns null instead of waiting out the bound.
                    while (!selfTestDone && selfTestThread != null && System.nanoTime() < limit) {
                        // wait releases selfTestLock so the worker can publish; the worker's
                        // notifyAll ends the wait early.
                        selfTestLock.wait(50);
                    }
                }
            }
            return selfTestDone ? selfTestError : null;
        }
    }

    /** @return "" proven; null on timeout or interrupt (not memoized, so a later start
     *  retries); otherwise a stable reason. */
    private String runSelfTest() {
        try {
            Path logs = cfg.cacheDir().resolve("logs");
            Files.createDirectories(logs);
            Path log = logs.resolve("bridge-selftest.log");
            var pb = new ProcessBuilder(cfg.bridge().toString(), "--self-test");
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.to(log.toFile()));
            // Give the self-test an empty stdin.
            pb.redirectInput(ProcessBuilder.Redirect.from(
                    new java.io.File(isWindows(System.getProperty("os.name", "")) ? "NUL" : "/dev/null")));
            var p = pb.start();
            if (!p.waitFor(opt.selfTestTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                // Timed out: kill it and leave no verdict, so the next start retries.
                p.destroyForcibly();
                ChadConsoleAgent.LOG.println("[ChadConsole] bridge --self-test timed out (will retry on the next start)");
                return null;
            }
            // Exit code 0 is the pass verdict "".
            if (p.exitValue() == 0) return "";
            // The child's output goes to the log only; the player gets a fixed reason.
            String why = "";
            try {
                why = Files.readString(log).trim();
            } catch (java.io.IOException ignore) { }
            ChadConsoleAgent.LOG.println("[ChadConsole] bridge --self-test exited "
                    + p.exitValue() + ": " + why);
            // Exit code 127 maps to the library message and any other non-zero code to the helper
            // message.
            return p.exitValue() == 127 ? NEWER_LIBRARY : HELPER_FAILED;
        } catch (java.io.IOException failure) {
            ChadConsoleAgent.LOG.println("[ChadConsole] bridge could not be executed: " + failure);
            // A bridge that cannot be executed at all is a decided verdict and is memoized, unlike
            // a timeout.
            return NEWER_LIBRARY;
        } catch (InterruptedException interrupted) {
            // An interrupt is not a verdict: leave it open so a later start retries.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private synchronized WorldAudio.Fmod fmod() {
        // Resolve exactly once.
        if (!fmodResolved) {
            fmodResolved = true;
            // The loader runs at most once, even if it returns null; the result is stored back
            // into the shared Options.
            if (opt.fmod == null && opt.fmodLoader != null) opt.fmod = opt.fmodLoader.get();
        }
        return opt.fmod;
    }

    private boolean fmodResolved;

    private void onExit(Session s, int code) {
        // A stop that was asked for is never reported as an error. Only unrequested exits set the
        // session error and lastError.
        if (!s.isStopRequested()) {
            String why;
            switch (code) {
                case 2 -> why = "The game system could not start";
                case 3 -> why = "The game file could not be loaded";
                default -> why = "The game stopped";
            }
            s.error(why);
            lastError = why;
            ChadConsoleAgent.LOG.println("[ChadConsole] session " + s.id + " (" + s.system + ") exited "
                    + code + " unexpectedly; see "
                    + cfg.cacheDir().resolve("logs").resolve("bridge-" + s.id + ".log"));
        }
        s.finish();
    }

    private int liveCount() {
        int n = 0;
        for (var s : sessions.values()) if (!s.isEnded()) n++;
        return n;
    }

    private String sha1(Path rom) throws Exception {
        return RomIndex.sha1(rom);
    }

    private volatile RomIndex romIndex;

    /** The ROM index over the game pack, built lazily on first use; double-checked so
     *  concurrent callers share one index. */
    RomIndex roms() {
        RomIndex index = romIndex;
        if (index == null) {
            synchronized (this) {
                index = romIndex;
                if (index == null) {
                    romIndex = index = new RomIndex(cfg.gamePackDir());
                }
            }
        }
        return index;
    }

    void stop(int id) {
        var s = sessions.get(id);
        if (s != null) s.stop();
    }

    void pause(int id, boolean hidden) {
        var s = sessions.get(id);
        if (s != null) s.pause(hidden);
    }

    boolean isRunning(int id) {
        var s = sessions.get(id);
        return s != null && s.isRunning();
    }

    void input(int id, int packed) {
        var s = sessions.get(id);
        if (s != null) s.input(packed);
    }

    Object texture(int id) {
        var s = sessions.get(id);
        return s == null ? null : s.texture();
    }

    int width(int id) {
        var s = sessions.get(id);
        return s == null ? 0 : s.width();
    }

    int height(int id) {
        var s = sessions.get(id);
        return s == null ? 0 : s.height();
    }

    double aspect(int id) {
        var s = sessions.get(id);
        // An unknown id reports a 4:3 aspect.
        return s == null ? 4.0 / 3.0 : s.aspect();
    }

    void setVolume(int id, double volume) {
        var s = sessions.get(id);
        if (s != null) s.setVolume(volume);
    }

    void setWorldPosition(int id, double x, double y, double z) {
        var s = sessions.get(id);
        if (s != null) s.setWorldPosition(x, y, z);
    }

    void setPositional(int id, boolean positional) {
        var s = sessions.get(id);
        if (s != null) s.setPositional(positional);
    }

    void saveNow(int id) {
        var s = sessions.get(id);
        if (s != null) s.saveNow();
    }

    /** Diagnostics line for one Session, or "none". */
    String stats(int id) {
        var s = sessions.get(id);
        return s == null ? "none" : s.stats();
    }

    // ---- pumps ------------------------------------------------------------------

    private Thread video, audio;

    /** Per-instance tag in the pump thread names. */
    private final int tag = TAGS.incrementAndGet();
    private static final AtomicInteger TAGS = new AtomicInteger();

    private synchronized void ensureThreads() {
        // Video polls every 3 ms and audio every 8 ms. The tag keeps each instance's thread names
        // apart, which livePumps relies on.
        if (video == null) video = daemon("ChadConsole-video-" + tag, () -> loop(3, Session::pollVideo, true));
        if (audio == null) audio = daemon("ChadConsole-audio-" + tag, () -> loop(8, Session::pumpAudio, false));
    }

    /** True when the calling thread is still the installed pump for its lane. */
    private synchronized boolean isCurrentPump(boolean isVideo) {
        return (isVideo ? video : audio) == Thread.currentThread();
    }

    // ---- pump-lifecycle probes --------------------------------------------------

    /** Running pump threads for the video (or audio) lane. */
    int livePumps(boolean isVideo) {
        String name = (isVideo ? "ChadConsole-video-" : "ChadConsole-audio-") + tag;
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals(name)) n++;
        }
        return n;
    }

    /** TEST SEAM: retire the current video/audio pump without ending its game process.
     *  Nulling the lane's field makes the next {@code ensureThreads} bind a fresh pump. */
    synchronized void retirePumpForTest(boolean isVideo) {
        // The old thread sees it is no longer current and exits, while sessions keep running.
        if (isVideo) video = null;
        else audio = null;
    }

    /** Clear this lane's field, under the monitor, only if no session remains, so a
     *  start that binds a fresh pump is not clobbered by a retiring one. */
    private synchronized boolean retireIfIdle(boolean isVideo) {
        // This runs under the same monitor as ensureThreads, which is what makes the idle check
        // and the field clear atomic with respect to a start.
        if (!sessions.isEmpty()) return false;
        if (isVideo) video = null;
        else audio = null;
        return true;
    }

    void stopAll() {
        for (var s : new ArrayList<>(sessions.values())) if (!s.isEnded()) s.stop();
    }

    void forgetEnded() {
        sessions.values().removeIf(Session::isEnded);
    }

    synchronized int pumpThreadCount() {
        return (video != null ? 1 : 0) + (audio != null ? 1 : 0);
    }

    private static Thread daemon(String name, Runnable r) {
        var t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void loop(long intervalMs, java.util.function.Consumer<Session> pump, boolean isVideo) {
        long idleSince = 0;
        // Run while this thread is the installed pump; retire after idleMs without sessions.
        while (isCurrentPump(isVideo)) {
            if (sessions.isEmpty()) {
                if (idleSince == 0) idleSince = System.nanoTime();
                else if (System.nanoTime() - idleSince > idleMs * 1_000_000L && retireIfIdle(isVideo)) return;
            } else idleSince = 0;
            for (var s : sessions.values()) {
                try {
                    pump.accept(s);
                } catch (Throwable t) {
                    // one failing session must not stop the pump
                    ChadConsoleAgent.LOG.println("[ChadConsole] pump: " + t);
                }
            }
            // drop sessions that ended more than a minute ago
            sessions.values().removeIf(s -> s.isEnded() && System.nanoTime() - s.endedAt() > 60_000_000_000L);
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void shutdown() {
        var all = new ArrayList<>(sessions.values());
        for (var s : all) s.stop();
        // One 6 s deadline is shared by all sessions, not given to each one, so shutdown waits at
        // most about 6 s in total before force-kills.
        long deadline = System.nanoTime() + 6_000_000_000L;
        for (var s : all) {
            while (!s.isEnded() && System.nanoTime() < deadline) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt only cuts the wait for this session, which is then
                    // force-killed. Later sessions still get waited on, since catching the
                    // exception clears the flag.
                    break;
                }
            }
            // force-kill whatever is still running after the deadline
            if (!s.isEnded()) s.process().destroyForcibly();
        }
    }

    private void cleanStaleShm() {
        // leftover segments of engine processes that no longer exist
        cleanStale(Path.of("/dev/shm"));
        cleanStale(shmDir());
    }

    private static void cleanStale(Path shm) {
        if (!Files.isDirectory(shm)) return;
        // The glob limits cleanup to names beginning "chadconsole-".
        try (var s = Files.newDirectoryStream(shm, "chadconsole-*")) {
            for (Path p : s) {
                // chadconsole-<pid>-<id>-<rand>[...]
                String[] parts = p.getFileName().toString().split("-");
                try {
                    // Too few fields or a non-numeric pid throws a RuntimeException and the file
                    // is kept. A live process that happens to hold the same pid also keeps the
                    // file.
                    long pid = Long.parseLong(parts[1]);
                    if (ProcessHandle.of(pid).isEmpty()) Files.deleteIfExists(p);
                } catch (RuntimeException ignore) {
                    // not ours / malformed
                } catch (java.io.IOException ignore) {
                    // raced or unremovable: leave it, never abort the cleanup
                }
            }
        } catch (java.io.IOException ignore) {
            // hygiene only
        }
    }
}
