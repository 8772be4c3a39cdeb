/*
 * Registers a fixed set of static methods as Lua globals named ChadMedia_<name>, then plays
 * downloaded titles for in-world screens. A title is identified by an id and a 64-hex revision,
 * and lives in a cache folder containing ready.txt, video.cmv and audio.ogg. open creates a
 * Session keyed by an instance string, with at most two open at once. Its audio goes through the
 * game's FMOD wrapper, reached by reflection. sync and texture re-anchor the playback clock and
 * ask for the matching video frame. That frame is decoded on a small daemon pool, then uploaded as
 * a texture on the render thread. The session map is guarded by the class lock, because every
 * method that touches it is static synchronized.
 */
package net.bridatia.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ChadMediaBridge {
    /**
     * Sessions keyed by instance string; open caps the map at two entries.
     */
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    /**
     * Daemon threads do not keep the JVM alive; each session has at most one decode in flight,
     * because of its decoding flag.
     */
    private static final ExecutorService DECODERS = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ChadMedia-decode");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Matched against getDeclaredMethods by name, so every method with a listed name is exposed
     * and the private helpers stay hidden.
     */
    private static final Set<String> EXPOSED = Set.of(
        "apiVersion", "available", "open", "sync", "texture", "drawQuad", "close", "closeAll", "lastError",
        "position", "decodedFrame", "audioPosition"
    );
    /**
     * Last failure message; volatile because fail also runs on decoder and render threads.
     */
    private static volatile String error = "";

    private ChadMediaBridge() {}

    /**
     * Reads the Lua environment from the static LuaManager.env field, then registers each listed
     * method under a prefixed name, e.g. open becomes ChadMedia_open.
     */
    public static void expose(Object exposer) {
        try {
            Object environment = Class.forName("zombie.Lua.LuaManager").getField("env").get(null);
            Method expose = null;
            for (Method method : exposer.getClass().getMethods()) {
                // Takes the first public method of that name with four parameters whose third is a
                // Method.
                if (method.getName().equals("exposeGlobalClassFunction") && method.getParameterCount() == 4 && method.getParameterTypes()[2] == Method.class) {
                    expose = method;
                    break;
                }
            }
            if (expose == null) {
                throw new IOException("Lua exposure API is unavailable");
            }
            for (Method method : ChadMediaBridge.class.getDeclaredMethods()) {
                if (EXPOSED.contains(method.getName())) {
                    expose.invoke(exposer, environment, ChadMediaBridge.class, method, "ChadMedia_" + method.getName());
                }
            }
            System.out.println("[ChadMedia] client player API " + apiVersion() + " exposed");
        } catch (Throwable throwable) { fail(throwable); }
    }

    public static int apiVersion() { return 1; }
    public static String lastError() { return error; }
    private static void fail(Throwable throwable) {
        // Unwraps one level of cause so a reflective InvocationTargetException reports the real
        // error, e.g. "IOException: Media download is incomplete".
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        error = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        System.err.println("[ChadMedia] " + error);
    }

    /**
     * 1 to 64 characters from lowercase letters, digits, underscore and hyphen, starting with a
     * letter or digit, so the id resolves as a single path segment.
     */
    private static boolean id(String value) { return value != null && value.matches("[a-z0-9][a-z0-9_-]{0,63}"); }
    private static boolean revision(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    private static Path root() throws Exception {
        // The chad.media.root property wins; otherwise the path is <cache dir>/ChadMedia/content.
        String override = System.getProperty("chad.media.root");
        if (override != null) return Paths.get(override).toAbsolutePath().normalize();
        Class<?> gameFiles = Class.forName("zombie.ZomboidFileSystem");
        Object files = gameFiles.getField("instance").get(null);
        String cache = (String) gameFiles.getMethod("getCacheDir").invoke(files);
        return Paths.get(cache, "ChadMedia", "content").toAbsolutePath().normalize();
    }

    private static Path content(String id, String revision) throws Exception {
        if (!id(id) || !revision(revision)) throw new IOException("Invalid media identity");
        Path path = root().resolve(id).resolve(revision);
        // Checks the content folder and every ancestor up to the filesystem root, rejecting any
        // symbolic link.
        for (Path node = path; node != null; node = node.getParent()) {
            if (Files.isSymbolicLink(node)) throw new IOException("Linked media folders are not supported");
        }
        return path;
    }
    private static Path regular(Path folder, String name) throws IOException {
        Path path = folder.resolve(name);
        // With NOFOLLOW_LINKS, a link to a regular file still counts as missing.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Media download is incomplete");
        return path;
    }

    public static boolean available(String id, String revision) {
        try {
            Path folder = content(id, revision);
            Path ready = regular(folder, "ready.txt");
            // The size is checked before reading, so ready.txt must be at most 100 bytes and hold
            // exactly the revision once trimmed; any exception in the method yields false.
            if (Files.size(ready) > 100 || !Files.readString(ready).trim().equals(revision)) return false;
            regular(folder, "video.cmv");
            regular(folder, "audio.ogg");
            return true;
        } catch (Exception ignored) { return false; }
    }

    public static synchronized boolean open(String instance, String id, String revision, double distance, boolean playing, double x, double y, double z, double volume) {
        try {
            // Instance may contain only digits, colons and hyphens (1 to 100 characters); any NaN
            // or infinite number refuses the call.
            if (instance == null || !instance.matches("[0-9:-]{1,100}") || !finite(distance, x, y, z, volume)) return false;
            Session current = SESSIONS.get(instance);
            // A session that a decode or upload failure marked closed is dropped here, and this
            // call returns false; the next call opens afresh.
            if (current != null && current.closed) {
                close(instance);
                return false;
            }
            // For the same title this acts as sync, passing distance in as the position argument.
            if (current != null && current.id.equals(id) && current.revision.equals(revision)) {
                sync(instance, distance, playing, x, y, z, volume);
                return true;
            }
            // The old session is closed first, so the two-session cap counts only other instances.
            close(instance);
            if (SESSIONS.size() >= 2) {
                error = "Two nearby screens are already playing";
                return false;
            }
            if (!available(id, revision)) {
                error = "Download this title in the launcher's Movies & TV library";
                return false;
            }
            Path folder = content(id, revision);
            Session next = new Session(instance, id, revision, folder);
            try {
                // The sound is created from the audio file's path with a fixed mode value; a zero
                // handle is treated as failure.
                next.sound = sound("FMOD_System_CreateSound", new Class<?>[]{String.class, long.class},
                    regular(folder, "audio.ogg").toString(), 146L).longValue();
                if (next.sound == 0) throw new IOException("The game's audio player could not open this title");
                next.channel = sound("FMOD_System_PlaySound",
                    new Class<?>[]{long.class, boolean.class}, next.sound, true).longValue();
                if (next.channel == 0) throw new IOException("The game's audio player could not start");
                // The session is registered only after both handles are non-zero; on any throw,
                // dispose releases what exists, and the outer catch records the error and returns
                // false.
                SESSIONS.put(instance, next);
                sync(instance, distance, playing, x, y, z, volume);
                error = "";
                return true;
            } catch (Throwable throwable) {
                next.dispose();
                throw throwable;
            }
        } catch (Throwable throwable) { fail(throwable); return false; }
    }

    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }
    public static synchronized void sync(String instance, double position, boolean playing, double x, double y, double z, double volume) {
        Session session = SESSIONS.get(instance);
        if (session == null || !finite(position, x, y, z, volume)) return;
        try {
            // Clamped to [0, durationMs-1], e.g. with a 60000 ms title, 75000 becomes 59999 and -5
            // becomes 0.
            double target = Math.max(0, Math.min(position, session.file.durationMs - 1L));
            // Called directly with a boolean cast rather than through sound, which casts to
            // Number; a stopped channel is replaced from the same sound, and started is cleared to
            // force a seek.
            if (!(boolean) Class.forName("fmod.javafmod").getMethod("FMOD_Channel_IsPlaying", long.class).invoke(null, session.channel)) {
                session.channel = sound("FMOD_System_PlaySound", new Class<?>[]{long.class, boolean.class}, session.sound, true).longValue();
                if (session.channel == 0) throw new IOException("The game's audio player could not resume this title");
                session.started = false;
            }
            long current = sound("FMOD_Channel_GetPosition", new Class<?>[]{long.class, int.class}, session.channel, 1).longValue();
            // Seeks only on a channel's first sync or when drift exceeds 350 ms, e.g. current
            // 10200 and target 10500 (300 ms) is left alone, while 10100 (400 ms) seeks.
            if (!session.started || Math.abs(current - target) > 350) {
                sound("FMOD_Channel_SetPosition", new Class<?>[]{long.class, long.class}, session.channel, (long) target);
            }
            session.started = true;
            // baseMs and baseNano anchor the video clock that position() extrapolates from.
            session.baseMs = target;
            session.baseNano = System.nanoTime();
            session.playing = playing;
            sound("FMOD_Channel_SetPaused", new Class<?>[]{long.class, boolean.class}, session.channel, !playing);
            // Volume is clamped to 0..1; the 3D position gets zero velocity and fixed min/max
            // distances of 2 and 35.
            sound("FMOD_Channel_SetVolume", new Class<?>[]{long.class, float.class}, session.channel, (float) Math.max(0, Math.min(1, volume)));
            sound("FMOD_Channel_Set3DAttributes", new Class<?>[]{long.class, float.class, float.class, float.class, float.class, float.class, float.class}, session.channel,
                (float) x, (float) y, (float) z, 0f, 0f, 0f);
            sound("FMOD_Channel_Set3DMinMaxDistance", new Class<?>[]{long.class, float.class, float.class}, session.channel, 2f, 35f);
            session.request();
        } catch (Throwable throwable) { fail(throwable); close(instance); }
    }
    public static synchronized double position(String instance) {
        Session session = SESSIONS.get(instance);
        return session == null ? 0 : session.position();
    }

    public static synchronized int decodedFrame(String instance) {
        Session session = SESSIONS.get(instance);
        // -1 means no session, or no frame uploaded yet.
        return session == null ? -1 : session.shown;
    }

    public static synchronized double audioPosition(String instance) {
        Session session = SESSIONS.get(instance);
        if (session == null) return -1;
        try {
            return sound("FMOD_Channel_GetPosition", new Class<?>[]{long.class, int.class}, session.channel, 1).doubleValue();
        } catch (Exception ignored) { return -1; }
    }

    /**
     * Also requests the current frame, so polling it each render advances the video; the result
     * can be the previous frame's texture, or null before the first upload.
     */
    public static synchronized Object texture(String instance) {
        Session session = SESSIONS.get(instance);
        if (session == null) return null;
        session.request();
        return session.texture;
    }

    /**
     * Not synchronized itself; texture() takes the lock, and drawing then runs without it, using
     * the four corners and an all-ones colour.
     */
    public static void drawQuad(String instance, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        if (!finite(x1, y1, x2, y2, x3, y3, x4, y4)) return;
        Object texture = texture(instance);
        if (texture == null) return;
        try {
            Class<?> renderer = Class.forName("zombie.core.SpriteRenderer");
            Class<?> textureType = Class.forName("zombie.core.textures.Texture");
            renderer.getMethod("render", textureType, double.class, double.class, double.class, double.class,
                double.class, double.class, double.class, double.class, float.class, float.class, float.class,
                float.class, Consumer.class).invoke(renderer.getField("instance").get(null), texture,
                x1, y1, x2, y2, x3, y3, x4, y4, 1f, 1f, 1f, 1f, null);
        } catch (Throwable throwable) { fail(throwable); close(instance); }
    }

    public static synchronized void close(String instance) {
        Session session = SESSIONS.remove(instance);
        if (session != null) session.dispose();
    }
    /**
     * Iterates a copy because close removes entries from the map.
     */
    public static synchronized void closeAll() { for (String id : new ArrayList<>(SESSIONS.keySet())) close(id); }

    /**
     * Looks up the fmod.javafmod static method by name and parameter types on every call.
     */
    private static Number sound(String name, Class<?>[] types, Object... parameters) throws Exception {
        Method method = Class.forName("fmod.javafmod").getMethod(name, types);
        return (Number) method.invoke(null, parameters);
    }

    /**
     * Texture creation, upload and destruction all go through this queue, so they run in order on
     * the render thread.
     */
    private static void render(Runnable task) throws Exception {
        Class.forName("zombie.core.opengl.RenderThread").getMethod("queueInvokeOnRenderContext", Runnable.class)
            .invoke(null, task);
    }

    private static final class Session {
        final String key, id, revision;
        final FrameFile file;
        /**
         * rgba is a direct buffer padded to power-of-two dimensions; pixels holds one frame of
         * ARGB ints.
         */
        final ByteBuffer rgba;
        final int[] pixels;
        /**
         * Set by request and cleared only after the upload finishes or fails, so at most one frame
         * is in flight per session.
         */
        final AtomicBoolean decoding = new AtomicBoolean();
        volatile Object texture;
        /**
         * closed is set by dispose or by a decode/upload failure; open then drops the session.
         */
        volatile boolean closed, playing;
        volatile int shown = -1;
        volatile double baseMs;
        volatile long baseNano;
        /**
         * sound, channel and started are touched only under the class lock.
         */
        long sound;
        long channel;
        boolean started;

        Session(String key, String id, String revision, Path folder) throws IOException {
            this.key = key; this.id = id; this.revision = revision;
            this.file = new FrameFile(regular(folder, "video.cmv"));
            // Next power of two at or above the width, e.g. 1280 gives 2048 and 1024 gives 1024;
            // with 720 high, the buffer is 2048×1024×4 bytes.
            int potW = Integer.highestOneBit(file.width - 1) << 1;
            int potH = Integer.highestOneBit(file.height - 1) << 1;
            this.rgba = ByteBuffer.allocateDirect(potW * potH * 4);
            pixels = new int[file.width * file.height];
        }
        double position() {
            // Paused, this stays at baseMs; playing, it adds the elapsed time, e.g. base 5000 plus
            // 250 ms gives 5250.
            return Math.min(file.durationMs - 1, baseMs + (playing ? (System.nanoTime() - baseNano) / 1_000_000d : 0));
        }
        void request() {
            // Clamped frame index, e.g. 5250 ms at 24 fps gives frame 126.
            int frame = Math.max(0, Math.min(file.frames - 1, (int) (position() * file.fps / 1000d)));
            // Returns if closed, if that frame is already shown, or if another decode holds the
            // flag.
            if (closed || shown == frame || !decoding.compareAndSet(false, true)) return;
            DECODERS.submit(() -> {
                try {
                    // Decoded off the class lock; FrameFile.image serialises reads of the shared
                    // file.
                    BufferedImage image = file.image(frame);
                    if (closed) { decoding.set(false); return; }
                    int potW = Integer.highestOneBit(file.width - 1) << 1;
                    // Each row starts at a stride of potW×4 bytes in R, G, B, 255 order; padding
                    // beyond the frame keeps earlier contents, which are zero from allocation.
                    image.getRGB(0, 0, file.width, file.height, pixels, 0, file.width);
                    for (int y = 0; y < file.height; y++) {
                        rgba.position(y * potW * 4);
                        for (int x = 0; x < file.width; x++) {
                            int argb = pixels[y * file.width + x];
                            rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) 255);
                        }
                    }
                    // Resets position and limit so setData reads the whole buffer from the start.
                    rgba.position(0);
                    rgba.limit(rgba.capacity());
                    // decoding stays true until this task runs, so no later decode overwrites rgba
                    // before the upload reads it.
                    render(() -> {
                        try {
                            if (closed) return;
                            Class<?> textureType = Class.forName("zombie.core.textures.Texture");
                            if (texture == null) {
                                Constructor<?> constructor = textureType.getConstructor(int.class, int.class, int.class);
                                texture = constructor.newInstance(file.width, file.height, 0);
                            }
                            textureType.getMethod("setData", ByteBuffer.class).invoke(texture, rgba);
                            // shown advances only after the upload succeeds.
                            shown = frame;
                        } catch (Throwable throwable) { fail(throwable); closed = true; }
                        finally { decoding.set(false); }
                    });
                } catch (Throwable throwable) {
                    // After closing, errors (such as reading the closed file) are not reported.
                    if (!closed) fail(throwable);
                    closed = true;
                    decoding.set(false);
                }
            });
        }
        void dispose() {
            // Set first, so queued decode and upload tasks return early.
            closed = true;
            try { file.close(); } catch (IOException ignored) {}
            try { if (channel != 0) sound("FMOD_Channel_Stop", new Class<?>[]{long.class}, channel); } catch (Exception ignored) {}
            try { if (sound != 0) sound("FMOD_Sound_Release", new Class<?>[]{long.class}, sound); } catch (Exception ignored) {}
            // Read on the render thread, after any upload already queued or running there, so a
            // texture that upload creates is destroyed too.
            try {
                render(() -> {
                    Object doomed = texture;
                    texture = null;
                    try { if (doomed != null) doomed.getClass().getMethod("destroy").invoke(doomed); }
                    catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Reads a frame file with a 40-byte header (magic, width, height, fps, frame count, duration,
     * index offset). The frame records each hold a 4-byte length plus image bytes, and an index of
     * one 8-byte offset per frame fills the end of the file.
     */
    public static final class FrameFile implements AutoCloseable {
        final RandomAccessFile file;
        public final int width, height, fps, frames;
        public final long durationMs;
        final long index;
        final long[] offsets;
        public FrameFile(Path path) throws IOException {
            this.file = new RandomAccessFile(path.toFile(), "r");
            try {
                if (file.readLong() != 4848196760475414577L) throw new IOException("Unknown media format");
                width = file.readInt(); height = file.readInt(); fps = file.readInt(); frames = file.readInt();
                durationMs = file.readLong(); index = file.readLong();
                // Width is 2 to 1280, height 2 to 720, fps 1 to 30, at most 648000 frames, at most
                // six hours long. Duration must be within 2 ms of frames×1000/fps (e.g. 7200
                // frames at 24 fps gives 300000), and the index must fill exactly the rest of the
                // file.
                if (width < 2 || width > 1280 || height < 2 || height > 720 || fps < 1 || fps > 30 || frames < 1 || frames > 21_600 * 30 || durationMs < 1 || durationMs > 6L * 60 * 60 * 1000 || Math.abs(durationMs - frames * 1000d / fps) > 2 || index < 40 || index > file.length() || file.length() - index != frames * 8L) throw new IOException("Invalid media dimensions, duration or index");
                offsets = new long[frames];
                file.seek(index);
                for (int i = 0; i < frames; i++) {
                    offsets[i] = file.readLong();
                    // Offsets must strictly increase, start at 40 or later, and leave room for a
                    // 4-byte length before the index.
                    if (offsets[i] < 40 || offsets[i] >= index - 4 || (i > 0 && offsets[i] <= offsets[i - 1])) throw new IOException("Invalid frame offset");
                }
            } catch (Throwable throwable) { file.close(); throw throwable; }
        }
        /**
         * Synchronized because seek and read share one file pointer.
         */
        public synchronized BufferedImage image(int frame) throws IOException {
            if (frame < 0 || frame >= frames) throw new IOException("Frame outside media");
            file.seek(offsets[frame]);
            int length = file.readInt();
            long next = frame + 1 < frames ? offsets[frame + 1] : index;
            // The length is 4 bytes to 2 MiB, and the record must end exactly at the next frame's
            // offset, or at the index for the last frame.
            if (length < 4 || length > 2 * 1024 * 1024 || offsets[frame] + 4 + length != next) throw new IOException("Invalid frame length");
            byte[] data = new byte[length];
            file.readFully(data);
            try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                if (!readers.hasNext()) throw new IOException("Invalid JPEG frame");
                ImageReader reader = readers.next();
                try {
                    reader.setInput(input, true, true);
                    // The dimensions are checked from the header before the full decode.
                    if (reader.getWidth(0) != width || reader.getHeight(0) != height) throw new IOException("Unexpected JPEG dimensions");
                    return reader.read(0);
                } finally { reader.dispose(); }
            }
        }
        public synchronized void close() throws IOException { file.close(); }
    }
}
