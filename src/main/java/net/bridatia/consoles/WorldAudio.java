package net.bridatia.consoles;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a PCM stream from a shared-memory ring through a raw FMOD channel in the game's
 * channel group, either as 2D sound or placed in the world in 3D.
 * The PCM is fed by {@link #pump}.
 */
final class WorldAudio {

    /** 2D and 3D modes, as FMOD_MODE flags. */
    private static final long MODE_2D = 1162L;
    private static final long MODE_3D = 1170L;
    private static final long FORMAT_PCM16 = 2;

    /** How far in game tiles the voice is audible. */
    static final float HEARING_TILES = 14f;

    /** Feed granularity for each RAWPlayData call. */
    private static final int CHUNK = 1024;

    private final Fmod fmod;
    private final ByteBuffer shm;
    private long sound;
    private long channel;

    /** Ring read position; negative until the first pump syncs it to the write head. */
    private long consumed = -1;

    private long total;

    /** Unpaused once the prebuffer has been fed. */
    private boolean playing;

    private boolean closed;

    /** What the channel is currently wired for, so params are only re-applied on change. */
    private boolean appliedPositional;

    private boolean haveAppliedPositional;
    private volatile boolean positional;
    private volatile float x, y, z;
    private volatile float volume = 1f;
    private volatile boolean worldSet;
    private float ax = Float.NaN, ay, az;
    private float avolume = -1f;

    /** Total PCM bytes fed to the channel. */
    private volatile long bytesConsumed;

    WorldAudio(Fmod fmod, ByteBuffer shm) {
        this.fmod = fmod;
        this.shm = shm;
    }

    /** Spatialise against the world (true) or play as 2D sound (false). */
    void setPositional(boolean on) {
        positional = on;
    }

    /** World position of the sound source. */
    void setWorld(float wx, float wy, float wz) {
        x = wx;
        y = wy;
        z = wz;
        worldSet = true;
    }

    void setVolume(double v) {
        volume = (float) Math.max(0, Math.min(1, v));
    }

    /** Total PCM bytes handed to the channel since this voice started. */
    long bytesConsumed() {
        return bytesConsumed;
    }

    /** One-line transport counters. */
    String diag() {
        return "pushes=" + pushes + " pushFail=" + pushFailures + " lastRc=" + lastRc;
    }

    private volatile int pushes, pushFailures;

    private int lastRc;

    /** Bytes to feed before unpausing. */
    private static final int PREBUFFER_BYTES = 1;

    private int consecutiveFailures;

    /**
     * Drives the channel off the ring: drain the new bytes, deliver them in chunks,
     * hold playback until the prebuffer is met, then re-apply 2D/3D params on change.
     */
    synchronized void pump() {
        if (closed) {
            return;
        }
        int magic = shm.getInt(0);
        int sr = shm.getInt(4);
        int slots = shm.getInt(8);
        // Any other header leaves the voice idle without creating a sound; only a ring of exactly
        // 262144 bytes is accepted, since the index math below relies on that size.
        if (magic != Session.PCM_MAGIC || sr <= 0 || slots != Session.PCM_CAP) {
            return;
        }
        long head = shm.getLong(16);
        // The first pump syncs to the write head, so bytes already in the ring are never played
        // and the first lag is 0.
        if (consumed < 0) {
            consumed = head;
        }
        long lag = head - consumed;
        // With 262144 slots, a lag over 131072 bytes moves the read position to 65536 behind the
        // head. The mask keeps it even, on a 2-byte PCM16 sample boundary.
        if (lag > slots / 2) {
            // Too far behind: jump to about a quarter of the ring behind the write head.
            consumed = (head - slots / 4) & ~1L;
            lag = head - consumed;
        }
        // A head behind the read position resyncs without playing anything.
        if (lag < 0) {
            consumed = head;
            lag = 0;
        }
        // The sound is created only once a whole sample is pending. Its 2D/3D mode is taken from
        // the positional flag at that moment.
        if (lag >= 2 && sound == 0) {
            start(sr);
        }
        if (sound == 0) {
            return;
        }
        // Rounded down to even; an odd trailing byte stays in the ring for the next pump because
        // consumed advances only by what is fed.
        int size = (int) (lag & ~1L);
        if (size > 0) {
            // Copy the ring slice out, wrapping at the end of the ring.
            byte[] ring = new byte[size];
            // Ring data starts at byte 64, after the header. For example, a start of 262000 with a
            // size of 400 reads 144 bytes at the end and then 256 from the front.
            int start = (int) (consumed % slots);
            for (int i = 0; i < size; i++) {
                ring[i] = shm.get(Session.PCM + ((start + i) % slots));
            }
            // A slice of 2500 bytes goes out as 1024, 1024 and 452.
            for (int off = 0; off < size; off += CHUNK) {
                int chunk = Math.min(CHUNK, size - off);
                byte[] data = Arrays.copyOfRange(ring, off, off + chunk);
                int rc = fmod.playData(sound, data, chunk);
                if (rc != 0) {
                    lastRc = rc;
                    pushFailures++;
                    // Skip the rest of this slice; give up after 50 failures in a row.
                    if (++consecutiveFailures >= 50) {
                        throw new IllegalStateException("FMOD_System_RAWPlayData returned " + rc
                                + " (" + pushFailures + " failures, " + pushes + " ok)");
                    }
                    // The failed chunk and the rest of the slice are dropped, not retried. total
                    // is not advanced, so bytesConsumed counts delivered bytes only.
                    consumed += size - off;
                    return;
                }
                // Only an unbroken run of 50 failures throws; one success resets the count.
                consecutiveFailures = 0;
                pushes++;
                consumed += chunk;
                total += chunk;
                bytesConsumed = total;
            }
        }
        // This is the only place the channel is unpaused. With PREBUFFER_BYTES at 1, the first
        // delivered chunk is enough.
        if (!playing && total >= PREBUFFER_BYTES) {
            fmod.setPaused(channel, false);
            playing = true;
        }
        // Runs on every pump once a sound exists, even with no new data, so setter changes still
        // reach the channel.
        applyParams();
    }

    private void start(int sr) {
        // Read once, so the mode recorded as applied is the one the sound was made with.
        boolean pos = positional;
        sound = fmod.createRawSound(pos, sr);
        if (sound == 0) {
            throw new IllegalStateException("FMOD raw sound unavailable");
        }
        channel = fmod.play(sound);
        // The sound is released and zeroed so the next pump retries start from scratch.
        if (channel == 0) {
            fmod.release(sound);
            sound = 0;
            throw new IllegalStateException("FMOD channel unavailable");
        }
        fmod.toGameGroup(channel);
        appliedPositional = pos;
        haveAppliedPositional = true;
        // NaN never compares equal, and -1 is outside the clamped volume range, so the first
        // applyParams always pushes position and volume.
        ax = Float.NaN;
        avolume = -1f;
    }

    private void applyParams() {
        boolean pos = positional;
        if (pos != appliedPositional || !haveAppliedPositional) {
            fmod.setPositional(channel, pos);
            appliedPositional = pos;
            haveAppliedPositional = true;
            ax = Float.NaN; // force the 3D path to place it
        }
        // Position is sent only in 3D mode and only after setWorld has been called at least once.
        if (pos && worldSet && (x != ax || y != ay || z != az)) {
            fmod.setPosition(channel, x, y, z, HEARING_TILES);
            ax = x;
            ay = y;
            az = z;
        }
        if (volume != avolume) {
            fmod.setVolume(channel, volume);
            avolume = volume;
        }
    }

    /**
     * Idempotent; after close, pump returns at once and never recreates the sound.
     */
    synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (channel != 0) {
            fmod.stop(channel);
        }
        if (sound != 0) {
            fmod.release(sound);
        }
        sound = 0;
        channel = 0;
    }

    /** The FMOD calls this module needs. */
    interface Fmod {
        long createRawSound(boolean positional, int sampleRate);

        long play(long sound);

        void toGameGroup(long channel);

        void setPositional(long channel, boolean positional);

        void setPosition(long channel, float x, float y, float z, float maxDistance);

        void setVolume(long channel, float v);

        void setPaused(long channel, boolean paused);

        int playData(long sound, byte[] pcm, int length);

        void stop(long channel);

        void release(long sound);
    }

    /** Reflective bridge to the game's {@code fmod.javafmod} + {@code FMODManager}. */
    static final class GameFmod implements Fmod {
        private final Map<String, Method> m = new HashMap<>();
        private final Class<?> javafmod;
        private final Class<?> manager;
        private final Field instance;
        private final Field group;

        /** Null when the game's FMOD classes are not present in this runtime. */
        static GameFmod load(ClassLoader cl) {
            try {
                return new GameFmod(cl);
            } catch (Throwable t) {
                ChadConsoleAgent.LOG.println("[ChadConsole] FMOD not available: " + t);
                return null;
            }
        }

        /**
         * Every method is bound up front, so a missing one makes load return null rather than
         * failing mid-playback.
         */
        private GameFmod(ClassLoader cl) throws Exception {
            javafmod = Class.forName("fmod.javafmod", true, cl);
            manager = Class.forName("fmod.fmod.FMODManager", true, cl);
            instance = manager.getField("instance");
            group = manager.getField("channelGroupInGameNonBankSounds");
            bind("FMOD_System_CreateRAWPlaySound", long.class, long.class, long.class);
            bind("FMOD_System_PlaySound", long.class, boolean.class);
            bind("FMOD_System_RAWPlayData", long.class, byte[].class, long.class);
            bind("FMOD_Channel_SetChannelGroup", long.class, long.class);
            bind("FMOD_Channel_SetMode", long.class, long.class);
            bind("FMOD_Channel_Set3DAttributes",
                    long.class, float.class, float.class, float.class,
                    float.class, float.class, float.class);
            bind("FMOD_Channel_Set3DMinMaxDistance", long.class, float.class, float.class);
            bind("FMOD_Channel_Set3DOcclusion", long.class, float.class, float.class);
            bind("FMOD_Channel_SetVolume", long.class, float.class);
            bind("FMOD_Channel_SetPaused", long.class, boolean.class);
            bind("FMOD_Channel_Stop", long.class);
            bind("FMOD_RAWPlaySound_Release", long.class);
        }

        private void bind(String name, Class<?>... args) throws NoSuchMethodException {
            m.put(name, javafmod.getMethod(name, args));
        }

        private Object call(String name, Object... args) {
            try {
                // The target is null, so these are static calls. Reflection failures become
                // unchecked and carry the method name.
                return m.get(name).invoke(null, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + ": " + e, e);
            }
        }

        @Override
        public long createRawSound(boolean positional, int sampleRate) {
            return ((Number) call("FMOD_System_CreateRAWPlaySound",
                    positional ? MODE_3D : MODE_2D, FORMAT_PCM16, (long) sampleRate)).longValue();
        }

        @Override
        public long play(long sound) {
            return ((Number) call("FMOD_System_PlaySound", sound, true)).longValue();
        }

        @Override
        public void toGameGroup(long channel) {
            try {
                Object inst = instance.get(null);
                call("FMOD_Channel_SetChannelGroup", channel, group.getLong(inst));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void setPositional(long channel, boolean positional) {
            call("FMOD_Channel_SetMode", channel, positional ? MODE_3D : MODE_2D);
        }

        @Override
        public void setPosition(long channel, float x, float y, float z, float maxDistance) {
            // z is scaled by 3 before it is handed to FMOD.
            call("FMOD_Channel_Set3DAttributes", channel, x, y, z * 3f, 0f, 0f, 0f);
            // The minimum distance is 1. The maximum is at least 2, so HEARING_TILES of 14 passes
            // unchanged.
            call("FMOD_Channel_Set3DMinMaxDistance", channel, 1f, Math.max(2f, maxDistance));
            call("FMOD_Channel_Set3DOcclusion", channel, 0f, 0f);
        }

        @Override
        public void setVolume(long channel, float v) {
            call("FMOD_Channel_SetVolume", channel, v);
        }

        @Override
        public void setPaused(long channel, boolean paused) {
            call("FMOD_Channel_SetPaused", channel, paused);
        }

        @Override
        public int playData(long sound, byte[] pcm, int length) {
            return ((Number) call("FMOD_System_RAWPlayData", sound, pcm, (long) length)).intValue();
        }

        @Override
        public void stop(long channel) {
            call("FMOD_Channel_Stop", channel);
        }

        @Override
        public void release(long sound) {
            call("FMOD_RAWPlaySound_Release", sound);
        }
    }
}
