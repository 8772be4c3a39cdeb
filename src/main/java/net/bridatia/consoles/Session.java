package net.bridatia.consoles;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** One running console child: shm attach, video upload, FMOD audio. */
final class Session {
    // Shared-memory layout; must match the agent.
    static final int PCM = 64, PCM_CAP = 262144, PCM_MAGIC = 0x56474341;
    static final int CTRL = PCM + PCM_CAP;
    static final int VIDEO = CTRL + 4096;
    /**
     * Slot header is 16 bytes: seqno (long) at 0, width at 8, height at 12. Pixel space is
     * 256*4096 pixels at 4 bytes each, which is exactly a 1024x1024 frame.
     */
    static final int STRIDE = 16 + 256 * 4096 * 4;
    static final int SLOTS = 3;
    /**
     * 266304 + 3 * 4194320 = 12849264 bytes. Any change here must also change the agent.
     */
    static final int SHM_SIZE = VIDEO + SLOTS * STRIDE;
    private static final int CTRL_MAGIC = 0x52424343;
    private static final int O_SEQ = 16, O_STATUS = 32, O_PID = 40, O_INPUT = 64, O_VOLUME = 80, O_DIRECT = 84;
    private static final int O_CMD = 88, O_CMDSEQ = 92, O_ACK = 96;
    static final int CMD_FLUSH = 4, CMD_QUIT = 5, CMD_PAUSE = 6, CMD_RESUME = 7;
    static final int STATUS_EXITED = 3;

    final int id;
    final String system;
    final Path rom;
    final Path save;
    private final String shm;          // logical region name
    private final Path shmFile;        // the file behind it
    private final boolean fileTransport; // file-backed region: deletion is retried off-thread
    private final Process proc;
    private final FrameTexture.Backend backend;
    private final WorldAudio.Fmod fmod;
    private final boolean directAudio; // agent plays the audio itself (no FMOD)

    private volatile MappedByteBuffer map;     // created lazily once the agent sized the region
    private volatile FrameTexture texture;
    private volatile WorldAudio audio;
    private volatile int width, height;
    private volatile long frames;
    private volatile long lastSeq;
    private volatile int input;                // key bitmask
    private volatile int volumePct = 100;      // 0..100
    private volatile boolean paused;
    private volatile boolean wantPositional;

    private volatile float wx, wy, wz;
    private volatile boolean worldSet;

    private final AtomicBoolean stopping = new AtomicBoolean();
    private final AtomicBoolean ended = new AtomicBoolean();
    private final AtomicBoolean audioFailed = new AtomicBoolean();

    // Command channel: exactly one command per seqno; the next one is only
    // written after the agent has acked the previous.
    private int cmdSeq;
    private volatile boolean sentPaused; // last pause state delivered
    private final AtomicBoolean flushWanted = new AtomicBoolean();
    private final AtomicBoolean quitWanted = new AtomicBoolean();
    private ByteBuffer scratch;    // one video staging buffer for the texture upload
    private volatile Runnable onEnded;

    Session(int id, String system, Path rom, Path save, String shm, Path shmFile, boolean fileTransport,
            Process proc, FrameTexture.Backend backend, WorldAudio.Fmod fmod, boolean directAudio) {
        this.id = id; this.system = system; this.rom = rom; this.save = save;
        this.shm = shm; this.shmFile = shmFile; this.fileTransport = fileTransport; this.proc = proc;
        this.backend = backend; this.fmod = fmod; this.directAudio = directAudio;
    }

    Process process() { return proc; }
    String shmName() { return shm; }
    Path shmPath() { return shmFile; }
    /** True when the region is file-backed. */
    boolean isFileTransport() { return fileTransport; }
    boolean isRunning() { return !stopping.get() && !ended.get() && proc.isAlive(); }
    boolean isEnded() { return ended.get(); }

    private volatile String error = "";
    /** Last reported error; empty if none. */
    String error() { return error; }
    void error(String message) { this.error = message; }
    /** True once a stop was requested, even before it has completed. */
    boolean isStopRequested() { return stopping.get(); }
    /** Set once by finish(), in System.nanoTime() units. */
    long endedAt() { return endedAt; }
    private volatile long endedAt = Long.MAX_VALUE; // not ended yet

    int width() { return width; }
    int height() { return height; }
    long frames() { return frames; }
    /** PCM bytes consumed by the audio player; 0 without one. */
    long pcmBytes() { WorldAudio a = audio; return a == null ? 0 : a.bytesConsumed(); }

    /** Callback run once by {@link #finish()}. */
    void onEnded(Runnable r) { this.onEnded = r; }

    /** Display aspect: the frame's own for "gb", 4:3 for the rest. */
    double aspect() {
        int w = width, h = height;
        if (w <= 0 || h <= 0) return 4.0 / 3.0;
        return "gb".equals(system) ? (double) w / h : 4.0 / 3.0;
    }

    long frameSeq() { MappedByteBuffer m = map; return m == null ? 0 : m.getLong(CTRL + O_SEQ); }

    int controlWord() { MappedByteBuffer m = map; return m == null ? 0 : m.getInt(CTRL + O_INPUT); }

    int status() { MappedByteBuffer m = map; return m == null ? 0 : m.getInt(CTRL + O_STATUS); }

    Object texture() { FrameTexture t = texture; return t == null ? null : t.texture(); }

    /** Status line for the diagnostics panel. */
    String stats() {
        FrameTexture t = texture;
        return "frames=" + frames + " submitted=" + (t == null ? 0 : t.submitted())
                + " uploaded=" + (t == null ? 0 : t.uploaded())
                + " audio=" + audioState() + " pcm=" + pcmBytes()
                + " size=" + width + "x" + height + " status=" + status();
    }

    private volatile String audioError = "";

    String audioState() {
        if (fmod == null) return directAudio ? "direct" : "off";
        if (audioFailed.get()) return "failed:" + audioError;
        WorldAudio a = audio;
        return a == null ? "waiting" : "playing(" + a.diag() + ")";
    }

    private MappedByteBuffer mapped() {
        MappedByteBuffer m = map;
        return m != null ? m : mapSlow();
    }

    // Mapping is lazy and may race with finish(), so the slow path re-checks
    // ended under the monitor that finish() also takes.
    private synchronized MappedByteBuffer mapSlow() {
        MappedByteBuffer m = map;
        if (m != null) return m;
        if (ended.get()) return null;
        Path p = shmPath();
        MappedByteBuffer mm;
        try {
            // The file can exist before the agent has grown it to full size, so a short file means
            // the region is not ready yet.
            if (!Files.exists(p) || Files.size(p) < SHM_SIZE) return null;
            try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                // the control magic marks the region as ready
                ByteBuffer mg = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                // Reads the magic through the channel before mapping, so a region that is not
                // ready is never mapped.
                if (ch.read(mg, CTRL) < 4 || mg.getInt(0) != CTRL_MAGIC) return null;
                mm = ch.map(FileChannel.MapMode.READ_WRITE, 0, SHM_SIZE);
            }
        } catch (IOException e) {
            return null;
        }
        mm.order(ByteOrder.LITTLE_ENDIAN);
        if (mm.getInt(CTRL) != CTRL_MAGIC) return null;
        // Pushes input, volume and the audio mode set before the mapping existed. These fields
        // were only cached until now.
        mm.putInt(CTRL + O_INPUT, input);
        mm.putInt(CTRL + O_VOLUME, volumePct);
        mm.putInt(CTRL + O_DIRECT, directAudio ? 1 : 0);
        // Published last, so other threads never see a map whose initial control words are unset.
        map = mm;
        return mm;
    }

    /** Key bitmask, written to the control region. */
    void input(int mask) {
        input = mask;
        MappedByteBuffer mm = map;
        if (mm != null) mm.putInt(CTRL + O_INPUT, mask);
    }

    /** Master volume 0..1, via the control region. Also drives our audio. */
    void setVolume(double v) {
        double cl = Math.max(0, Math.min(1, v));
        volumePct = (int) Math.round(cl * 100);
        MappedByteBuffer mm = map;
        if (mm != null) mm.putInt(CTRL + O_VOLUME, volumePct);
        WorldAudio a = audio;
        if (a != null) a.setVolume(cl);
        // Kept for a player created later by pumpAudio.
        pendingVolume = cl;
    }

    private volatile double pendingVolume = 1.0;

    /** Hook run at the start of each audio pump. */
    volatile Runnable pumpAudioHook;

    /** World position used for positional audio. */
    void setWorldPosition(double xd, double yd, double zd) {
        wx = (float) xd; wy = (float) yd; wz = (float) zd;
        worldSet = true;
        WorldAudio a = audio;
        if (a != null) a.setWorld(wx, wy, wz);
    }

    /** Toggles positional audio. */
    void setPositional(boolean on) {
        wantPositional = on;
        WorldAudio a = audio;
        if (a != null) a.setPositional(on);
    }

    void pause(boolean paused) { this.paused = paused; }

    /** Request an immediate SRAM writeback. */
    void saveNow() { flushWanted.set(true); }

    /** No pending command, pause state delivered, and the agent acked the last command. */
    boolean commandsIdle() {
        MappedByteBuffer mm = map;
        return mm != null && !flushWanted.get() && !quitWanted.get()
                && paused == sentPaused && mm.getInt(CTRL + O_ACK) == cmdSeq;
    }

    /** Deliver pause/flush/quit commands to the agent. */
    void pumpCommands() {
        MappedByteBuffer mm = map;
        if (mm == null || ended.get()) return;
        if (mm.getInt(CTRL + O_ACK) != cmdSeq) return; // one command in flight at a time
        int cmd = 0;
        boolean p = paused;
        // Order is pause/resume edge, then flush, then quit. A quit waits behind any pending pause
        // change or flush.
        if (p != sentPaused) {                   // pause edge takes priority
            cmd = p ? CMD_PAUSE : CMD_RESUME;
            sentPaused = p;
        } else if (flushWanted.compareAndSet(true, false)) cmd = CMD_FLUSH;
        else if (quitWanted.get()) { cmd = CMD_QUIT; quitWanted.set(false); }
        if (cmd == 0) return;
        mm.putInt(CTRL + O_CMD, cmd);
        // The agent must see the command word before the new seqno that announces it.
        VarHandle.releaseFence(); // payload before seqno
        mm.putInt(CTRL + O_CMDSEQ, ++cmdSeq);
    }

    /** Poll the seqno, upload any new frame. */
    void pollVideo() {
        if (ended.get()) return;
        MappedByteBuffer mm = mapped();
        if (mm == null) return;
        pumpCommands();
        long seq = mm.getLong(CTRL + O_SEQ);
        if (seq == 0 || seq == lastSeq) return;
        // Three slots rotate by seqno. For example seq 7 uses slot 1 at VIDEO + STRIDE.
        int off = VIDEO + (int) (seq % SLOTS) * STRIDE;
        // Torn-read guard: the slot's header repeats its seqno.
        if (mm.getLong(off) != seq) return;
        int w = mm.getInt(off + 8), h = mm.getInt(off + 12);
        // 1024*1024*4 = 4194304 bytes, the pixel area of one slot, so the copy below stays inside
        // the slot.
        if (w <= 0 || h <= 0 || w > 1024 || h > 1024) return; // garbage in a live slot: skip, don't die
        int bytes = w * h * 4;
        // Allocates the full slot size, so in practice this happens once, on the first frame.
        if (scratch == null || scratch.capacity() < bytes) scratch = ByteBuffer.allocateDirect(256 * 4096 * 4);
        scratch.clear();
        ByteBuffer src = mm.duplicate();
        src.position(off + 16).limit(off + 16 + bytes);
        scratch.put(src);
        VarHandle.acquireFence(); // finish the copy before re-checking the seqno
        // lastSeq is left unchanged, so the next poll tries again with whatever seqno is current.
        if (mm.getLong(off) != seq) return; // overwritten mid-copy
        lastSeq = seq;

        FrameTexture t = texture;
        if (t == null || t.width() != w || t.height() != h) {
            if (t != null) t.release();
            t = new FrameTexture(w, h, backend);
            texture = t;
            // Ended while we were reallocating: don't leak the fresh texture, and submit nothing to it.
            if (ended.get()) { t.release(); return; }
            width = w; height = h;
        }
        scratch.flip();
        t.submit(scratch, w, h);
        // Counts frames uploaded here. Seqnos skipped or torn are not counted.
        frames++;
    }

    /** Create the audio player lazily and pump it. */
    void pumpAudio() {
        if (ended.get() || fmod == null || audioFailed.get()) return;
        MappedByteBuffer mm = mapped();
        if (mm == null) return;
        Runnable pre = pumpAudioHook;
        if (pre != null) pre.run();
        try {
            WorldAudio a = audio;
            if (a == null) {
                a = new WorldAudio(fmod, mm);
                a.setPositional(wantPositional);
                a.setVolume(pendingVolume);
                if (worldSet) a.setWorld(wx, wy, wz);
                audio = a;
                // finish() ran while the player was being built, so it would never close this one.
                if (ended.get()) { a.close(); clearAudio(a); return; }
            }
            a.pump();
        } catch (Throwable t) { // audio must never take down the caller
            audioError = String.valueOf(t);
            if (audioFailed.compareAndSet(false, true)) {
                ChadConsoleAgent.LOG.println("[ChadConsole] audio stopped for session " + id + ": " + t);
            }
            WorldAudio a = audio;
            if (a != null) {
                try { a.close(); } catch (Throwable ignored) {}
            }
            if (a != null) clearAudio(a);
        }
    }

    private synchronized void clearAudio(WorldAudio a) { if (audio == a) audio = null; }

    /** Stop the emulator process on a background thread, then release everything. */
    void stop() {
        // Only the first stop() starts a reaper thread.
        if (!stopping.compareAndSet(false, true)) return;
        Thread t = new Thread(this::reap, "ChadConsole-reap-" + id);
        t.setDaemon(true);
        t.start();
    }

    /** Blocking variant of {@link #stop()}. */
    void stopAndWait() {
        stopping.set(true);
        // finish() runs once even if a reaper thread from stop() is also running.
        reap();
    }

    private void reap() {
        try {
            if (proc.isAlive()) {
                // Quit is only delivered when pumpCommands runs, which happens from pollVideo.
                // Reap itself does not write the command.
                if (mapped() != null) quitWanted.set(true); // graceful: ask the agent to quit
                else proc.destroy();                        // never mapped: no command channel
                // Each stage escalates only if the previous wait timed out.
                if (!waitExit(5000)) proc.destroy();
                if (!waitExit(1500)) proc.destroyForcibly();
                waitExit(2000);
            }
        } finally {
            finish();
        }
    }

    /** Timed wait that swallows interruption: false on timeout, and false when
     *  interrupted while still alive. */
    private boolean waitExit(long ms) {
        try {
            return proc.waitFor(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return !proc.isAlive();
        }
    }

    /** Release audio, the texture and the region; runs once. */
    void finish() {
        // Only the first caller releases. Later calls, including reap's finally, return here.
        if (!ended.compareAndSet(false, true)) return;
        endedAt = System.nanoTime();
        WorldAudio a = audio;
        if (a != null) {
            try {
                a.close();
            } catch (Throwable ignored) {
                // keep releasing the rest
            }
        }
        audio = null;
        FrameTexture t = texture;
        if (t != null) t.release();
        // No explicit unmap: dropping the reference lets the GC reclaim the mapping.
        // Under the lock, so a concurrent mapSlow() cannot map the file again.
        synchronized (this) { map = null; }
        deleteRegion(shmFile, fileTransport, id);
        Runnable cb = onEnded;
        if (cb != null) cb.run();
    }

    MappedByteBuffer mapForTest() { return map; }

    /** Delete the region file; for file-backed regions, retry off-thread
     *  while mappings may still hold it. */
    private static void deleteRegion(Path p, boolean fileTransport, int id) {
        try { Files.deleteIfExists(p); return; } catch (IOException firstTry) {
            // Failures on a region that is not file-backed are left alone.
            if (!fileTransport) return;
        }
        Thread w = new Thread(() -> {
            // Up to 100 tries, 100 ms apart (about 10 seconds), with a GC hint on every fifth try
            // starting at the first.
            for (int i = 0; i < 100; i++) {
                // GC hint: release lingering mappings
                if (i % 5 == 0) System.gc();
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                try { Files.deleteIfExists(p); return; } catch (IOException ignored) {}
            }
            ChadConsoleAgent.LOG.println("[ChadConsole] could not delete " + p + " (removed at the next start)");
        }, "ChadConsole-delete-" + id);
        w.setDaemon(true);
        w.start();
    }
}
