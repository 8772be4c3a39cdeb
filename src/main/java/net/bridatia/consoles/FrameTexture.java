package net.bridatia.consoles;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A per-session texture updated from RGBA frames through a persistent direct
 * buffer (no fresh direct allocation per frame).
 *
 * <ul>
 *   <li><b>Threading.</b> Textures are created, uploaded and destroyed on the
 *       game's {@code RenderThread}, by queueing work via
 *       {@code RenderThread.queueInvokeOnRenderContext(Runnable)}. Creation is
 *       lazy: it is queued when first needed, and a submitted frame is held
 *       until the texture exists.</li>
 *   <li><b>Stride.</b> The game texture may be allocated larger than the visible
 *       frame, so each row is copied at the allocated stride into the top-left,
 *       and the UV window ({@code xEnd}/{@code yEnd}) restricted to the visible
 *       size picks that region out.</li>
 *   <li><b>Failures.</b> A failed creation backs off for {@link #RETRY_NANOS}
 *       before it is attempted again.</li>
 * </ul>
 */
public final class FrameTexture {

    /**
     * Rendering operations. {@link GameBackend} implements them against the
     * game's classes; a backend can also be injected through the constructor.
     */
    static interface Backend {
        /**
         * Create a texture for a {@code w}x{@code h} (visible) frame. Returns
         * {@code {texture, hardwareWidthInt, hardwareHeightInt}} — the handle
         * plus the boxed allocated width/height, which the caller needs to size
         * the upload buffer and map the UV window.
         */
        Object[] create(int w, int h) throws Exception;

        /** Set the visible-region UV window on {@code t} (0,0 .. {@code u},{@code v}). */
        void applyUv(Object t, float u, float v) throws Exception;

        /** Upload {@code buf} (a direct RGBA buffer of the hardware stride) into {@code t}. */
        void upload(Object t, ByteBuffer buf) throws Exception;

        /** Destroy {@code t}. Render-thread only. */
        void destroy(Object t) throws Exception;

        /** Queue {@code task} on the game's render context. */
        void queue(Runnable task);

        /** Whether the caller is the game's render thread. */
        boolean onRenderThread();
    }

    /**
     * Resolves the {@code zombie.core.*} reflective handles against the game
     * classloader {@link #init} was given.
     */
    private static final class GameBackend implements Backend {
        final Constructor<?> newTexture;
        final Method setData, widthHw, heightHw, queue, destroy;
        final Field xStart, yStart, xEnd, yEnd;
        final Field renderThreadField;

        GameBackend(ClassLoader loader) throws Exception {
            Class<?> texture = Class.forName("zombie.core.textures.Texture", true, loader);
            Class<?> renderThread = Class.forName("zombie.core.opengl.RenderThread", true, loader);
            // The constructor takes the visible width and height plus a third int, passed here as
            // 0. The allocated size is read back from getWidthHW and getHeightHW.
            newTexture = texture.getConstructor(int.class, int.class, int.class);
            setData = texture.getMethod("setData", ByteBuffer.class);
            destroy = texture.getMethod("destroy");
            widthHw = texture.getMethod("getWidthHW");
            heightHw = texture.getMethod("getHeightHW");
            xStart = texture.getField("xStart");
            yStart = texture.getField("yStart");
            xEnd = texture.getField("xEnd");
            yEnd = texture.getField("yEnd");
            queue = renderThread.getMethod("queueInvokeOnRenderContext", Runnable.class);
            renderThreadField = renderThread.getField("renderThread");
        }

        @Override
        public Object[] create(int w, int h) throws Exception {
            Object texture = newTexture.newInstance(w, h, 0);
            // Allocated sizes come back boxed; create() unboxes them with (int) casts.
            return new Object[]{texture, widthHw.invoke(texture), heightHw.invoke(texture)};
        }

        @Override
        public void applyUv(Object t, float xEndV, float yEndV) throws Exception {
            xStart.setFloat(t, 0f);
            yStart.setFloat(t, 0f);
            xEnd.setFloat(t, xEndV);
            yEnd.setFloat(t, yEndV);
        }

        @Override
        public void upload(Object t, ByteBuffer buf) throws Exception {
            setData.invoke(t, buf);
        }

        @Override
        public void destroy(Object t) throws Exception {
            destroy.invoke(t);
        }

        @Override
        public void queue(Runnable task) {
            try {
                queue.invoke(null, task);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean onRenderThread() {
            try {
                // The render thread is identified by the game's static RenderThread.renderThread
                // field.
                return Thread.currentThread() == renderThreadField.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The hardware backend, once {@link #init} hands it the game classloader. */
    private static volatile Backend defaultBackend;

    /**
     * Wires the hardware backend to the game's classloader. Called by
     * {@link ChadConsoleAgent} with the loader of the game's Lua exposer.
     */
    public static void init(ClassLoader gameLoader) throws Exception {
        // Each expose replaces the backend with one resolved against the current game loader.
        // Instances that were constructed with an injected backend keep theirs.
        defaultBackend = new GameBackend(gameLoader);
    }

    /** Minimum spacing between retries of a failed texture creation. */
    private static final long RETRY_NANOS = 1_000_000_000L; // 1s

    private final int width, height;
    private final Backend backend;

    // ---- render-thread-only state -------------------------------------------
    // `texture` is volatile so other threads can read it; these fields are only
    // mutated on the render thread.
    private volatile Object texture; // zombie.core.textures.Texture
    /**
     * hwW, hwH and upload are written only in create() and read only in flush(), both on the
     * render thread, so they need no lock.
     */
    private int hwW, hwH;
    private ByteBuffer upload; // direct, hwW*hwH RGBA

    // ---- shared between the submitting thread and the render thread ---------
    private final Object lock = new Object();
    /**
     * This is allocated on the first submit at width*height*4 bytes and reused for every later
     * frame.
     */
    private ByteBuffer pending; // latest frame (guarded by lock); reused direct buffer
    /**
     * At most one flush is queued at a time. Submits made before it runs share that flush, which
     * uploads only the newest frame, so uploaded never exceeds submitted.
     */
    private final AtomicBoolean queued = new AtomicBoolean();
    /**
     * At most one off-thread create request is queued at a time.
     */
    private final AtomicBoolean creating = new AtomicBoolean();
    // Retry backoff: a creation that throws sets retryAtNanos so a failing
    // creation is not re-queued every frame.
    private volatile boolean retrying; // a create attempt threw; backing off
    /**
     * Deadline in System.nanoTime units. It is only meaningful while retrying is true.
     */
    private volatile long retryAtNanos;
    /**
     * Once set, this is never cleared: no creation, flush or new pending frame follows a release.
     */
    private volatile boolean released; // terminal; blocks re-creation
    private final AtomicInteger errors = new AtomicInteger();
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong uploaded = new AtomicLong();
    private volatile Throwable failure;

    public FrameTexture(int width, int height) {
        this(width, height, null);
    }

    /**
     * @param backend rendering backend, or {@code null} to use the backend set
     *                by {@link #init}.
     */
    FrameTexture(int width, int height, Backend backend) {
        // A zero or negative size is rejected up front, so the later buffer arithmetic always sees
        // positive dimensions.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size");
        }
        this.width = width;
        this.height = height;
        this.backend = backend;
    }

    private Backend be() {
        // An injected backend takes precedence over the one set by init.
        Backend b = backend != null ? backend : defaultBackend;
        if (b == null) {
            throw new IllegalStateException("FrameTexture.init not called");
        }
        return b;
    }

    // Diagnostics getters (volatile / atomic, safe to read from any thread).
    public int errorCount() { return errors.get(); }
    public int width() { return width; }
    public int height() { return height; }
    public long submitted() { return submitted.get(); } // frames handed to submit()
    public long uploaded() { return uploaded.get(); }   // frames uploaded on the render thread
    public Throwable failure() { return failure; }      // last failure

    /**
     * Deletes the texture. Destruction is queued for the render thread; the
     * pending frame is dropped now.
     */
    public void release() {
        // Repeat calls return early.
        if (released) return;
        released = true;
        // pending is cleared under the lock so a concurrent flush either finishes its copy first
        // or finds nothing to copy.
        synchronized (lock) {
            pending = null;
        }
        try {
            be().queue(() -> {
                Object t = texture;
                // texture is cleared before destroy so texture() never returns a handle that is
                // being destroyed.
                texture = null;
                if (t != null) {
                    try {
                        be().destroy(t);
                    } catch (Throwable th2) {
                        fail(th2);
                    }
                }
            });
        } catch (Throwable t) {
            fail(t); // release must not throw
        }
    }

    /**
     * The texture, or {@code null} until it has been created. On the render thread
     * it creates inline; off it, it only queues the creation.
     */
    public Object texture() {
        Object t = texture;
        if (t != null) return t;
        if (be().onRenderThread()) {
            // On the render thread, creation happens inline unless a backoff is in effect, in
            // which case this returns null.
            if (!backingOff()) create(); // sets `texture` (or marks a backoff on failure)
            return texture;
        }
        requestCreate();
        return null;
    }

    /**
     * Queue texture creation on the render thread, at most one request at a
     * time. Never blocks the caller; a queueing failure is recorded, not thrown.
     */
    private void requestCreate() {
        // This returns without queueing while a backoff is running; a later call after the
        // deadline queues again.
        if (texture != null || released || backingOff()) return;
        if (creating.compareAndSet(false, true)) {
            try {
                be().queue(this::create);
            } catch (Throwable t) {
                // The flag is reset so a later call can try queueing again.
                creating.set(false);
                fail(t);
            }
        }
    }

    private boolean backingOff() {
        // The deadline is compared by subtraction so it stays correct when nanoTime values wrap
        // past Long.MAX_VALUE.
        return retrying && System.nanoTime() - retryAtNanos < 0;
    }

    /** Runs on the render thread. Creates the texture; on failure marks a backoff. */
    private void create() {
        // A queued request can be stale, because inline creation or release may have happened
        // first. The flag is still cleared so later requests are not blocked.
        if (texture != null || released) {
            creating.set(false);
            return;
        }
        Object created = null;
        try {
            Object[] made = be().create(width, height);
            created = made[0];
            int w = (int) made[1];
            int h = (int) made[2];
            // u/v = visible / allocated size
            be().applyUv(created, uvEnd(width, w), uvEnd(height, h));
            // The upload buffer uses the allocated size. For example, 256x224 visible in a 256x256
            // texture gives 256*256*4 = 262,144 bytes, and uvEnd(224, 256) = 0.875.
            upload = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            hwW = w;
            hwH = h;
            // The texture is published only after the UV window, buffer and stride are set, so a
            // non-null texture always has a matching upload buffer.
            texture = created;
            retrying = false;
        } catch (Throwable t) {
            // A texture allocated before the failure is destroyed so a retry does not leak it.
            if (created != null) {
                try {
                    be().destroy(created);
                } catch (Throwable ignored) {
                    // best effort
                }
            }
            // The deadline is written before the flag, so a reader that sees retrying = true also
            // sees the new deadline.
            retryAtNanos = System.nanoTime() + RETRY_NANOS;
            retrying = true;
            fail(t);
        } finally {
            // The creating flag is cleared on success and failure alike, so a later request is
            // never blocked by a stale true.
            creating.set(false);
        }
    }

    /**
     * The u/v end of the visible region inside the allocated texture, so
     * sampling stays within the frame.
     */
    static float uvEnd(int visible, int padded) {
        // Example: 224 visible rows in 256 allocated rows gives a v end of 0.875.
        return (float) visible / padded;
    }

    private void fail(Throwable t) {
        failure = t;
        // Every failure is counted and kept in failure; only the first one is logged.
        int n = errors.incrementAndGet();
        // Log the first failure only.
        if (n == 1) {
            ChadConsoleAgent.LOG.println("[ChadConsole] FrameTexture failure (logged once)");
            t.printStackTrace(ChadConsoleAgent.LOG);
        }
    }

    /**
     * Copy a frame into the persistent buffer; the next upload (on the render
     * thread) reads it. The caller need not be on the render thread.
     */
    public void submit(ByteBuffer rgba, int w, int h) {
        // Frames must match the constructed size exactly; nothing is scaled here.
        if (w != width || h != height) {
            throw new IllegalArgumentException("frame " + w + "x" + h + " != " + width + "x" + height);
        }
        int len = w * h * 4;
        if (rgba.remaining() < len) {
            throw new IllegalArgumentException("short frame");
        }
        // Size checks come first, so a wrong-size frame throws even after release.
        if (released) return;
        // A duplicate is used so the caller's buffer position and limit are left unchanged.
        ByteBuffer src = rgba.duplicate();
        src.limit(src.position() + len);
        synchronized (lock) {
            if (pending == null) {
                pending = ByteBuffer.allocateDirect(len);
            }
            pending.clear();
            // After the flip, pending holds exactly len bytes starting at position 0.
            pending.put(src).flip();
        }
        submitted.incrementAndGet();
        if (queued.compareAndSet(false, true)) {
            try {
                be().queue(this::flush);
            } catch (Throwable t) {
                queued.set(false);
                fail(t);
            }
        }
    }

    /** Render thread: copy the pending frame into the texture; create it first if needed. */
    private void flush() {
        // The flag is cleared first, so a submit that arrives during this flush queues another one
        // and its frame is not lost.
        queued.set(false);
        try {
            if (released) return;
            if (texture == null) {
                // No flush is queued during the backoff, so the next submit after the deadline
                // retries creation.
                if (backingOff()) return; // a later submit re-queues
                create();
            }
            if (texture == null) return; // creation failed and is backing off
            synchronized (lock) {
                if (pending == null) return;
                // The copy runs under the lock so submit cannot overwrite pending halfway through
                // a frame.
                padCopy(pending, width, height, upload, hwW);
            }
            // padCopy leaves the buffer position at the last row. clear() resets it so the whole
            // allocated buffer is uploaded.
            upload.clear();
            be().upload(texture, upload);
            uploaded.incrementAndGet();
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Copy a {@code w}×{@code h} frame row by row into the top-left of a strided
     * upload buffer whose rows are {@code dstW} pixels wide. The rest of the
     * destination is left untouched.
     */
    static void padCopy(ByteBuffer src, int w, int h, ByteBuffer dst, int dstW) {
        // Example: w=256 and dstW=512 give rowBytes=1024 and dstStride=2048, so row y lands at
        // byte y*2048. A new direct buffer starts zeroed, and padding this copy never writes stays
        // that way.
        int rowBytes = w * 4;
        int dstStride = dstW * 4;
        for (int y = 0; y < h; y++) {
            // Each row works on a duplicate, so src's own position and limit are never moved.
            ByteBuffer row = src.duplicate();
            row.position(y * rowBytes).limit(y * rowBytes + rowBytes);
            dst.position(y * dstStride);
            dst.put(row);
        }
    }
}
