// Stand-in for the host game's FMOD binding: not the game's code and no sound device. It keeps
// sound and channel handles, each channel's paused state, and a position that advances with time
// while the channel is unpaused; nothing is heard.
package fmod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class javafmod {
    private static final int OK = 0, ERR_INVALID_HANDLE = 30;
    private static final AtomicLong HANDLES = new AtomicLong(0x1000);
    /** Sound handle to whether it is a raw sound that takes PCM data. */
    private static final Map<Long, Boolean> SOUNDS = new ConcurrentHashMap<>();
    private static final Map<Long, Channel> CHANNELS = new ConcurrentHashMap<>();

    private javafmod() {}

    private static final class Channel {
        final long sound;
        boolean paused;
        long baseMs;
        long sinceNanos = System.nanoTime();

        Channel(long sound, boolean paused) {
            this.sound = sound;
            this.paused = paused;
        }

        synchronized long position() {
            return paused ? baseMs : baseMs + (System.nanoTime() - sinceNanos) / 1_000_000L;
        }

        synchronized void position(long ms) {
            baseMs = ms;
            sinceNanos = System.nanoTime();
        }

        synchronized void paused(boolean value) {
            long now = position();
            paused = value;
            position(now);
        }
    }

    public static long FMOD_System_CreateRAWPlaySound(long mode, long format, long sampleRate) {
        if (sampleRate <= 0) {
            return 0;
        }
        long handle = HANDLES.incrementAndGet();
        SOUNDS.put(handle, true);
        return handle;
    }

    public static long FMOD_System_CreateSound(String path, long mode) {
        if (path == null || !Files.isRegularFile(Path.of(path))) {
            return 0;
        }
        long handle = HANDLES.incrementAndGet();
        SOUNDS.put(handle, false);
        return handle;
    }

    public static long FMOD_System_PlaySound(long sound, boolean paused) {
        if (!SOUNDS.containsKey(sound)) {
            return 0;
        }
        long handle = HANDLES.incrementAndGet();
        CHANNELS.put(handle, new Channel(sound, paused));
        return handle;
    }

    public static int FMOD_System_RAWPlayData(long sound, byte[] data, long length) {
        boolean raw = SOUNDS.getOrDefault(sound, false);
        return raw && length >= 0 && length <= data.length ? OK : ERR_INVALID_HANDLE;
    }

    /** Mode, group, 3D and volume settings are taken and not kept: nothing is heard. */
    private static int setting(long channel) {
        return CHANNELS.containsKey(channel) ? OK : ERR_INVALID_HANDLE;
    }

    public static int FMOD_Channel_SetChannelGroup(long channel, long group) {
        return setting(channel);
    }

    public static int FMOD_Channel_SetMode(long channel, long mode) {
        return setting(channel);
    }

    public static int FMOD_Channel_Set3DAttributes(long channel, float x, float y, float z,
            float vx, float vy, float vz) {
        return setting(channel);
    }

    public static int FMOD_Channel_Set3DMinMaxDistance(long channel, float min, float max) {
        return setting(channel);
    }

    public static int FMOD_Channel_Set3DOcclusion(long channel, float direct, float reverb) {
        return setting(channel);
    }

    public static int FMOD_Channel_SetVolume(long channel, float volume) {
        return setting(channel);
    }

    public static int FMOD_Channel_SetPaused(long channel, boolean paused) {
        Channel c = CHANNELS.get(channel);
        if (c == null) {
            return ERR_INVALID_HANDLE;
        }
        c.paused(paused);
        return OK;
    }

    /**
     * A channel counts as playing until it is stopped or its sound is released, and its position
     * keeps growing past the sound's end; FMOD itself ends a channel when a non-looping sound
     * finishes, and the channel no longer reports playing after that.
     */
    public static boolean FMOD_Channel_IsPlaying(long channel) {
        Channel c = CHANNELS.get(channel);
        return c != null && SOUNDS.containsKey(c.sound);
    }

    /**
     * The unit argument is ignored, and the result is always milliseconds of wall-clock time,
     * whereas FMOD reports the position in the time unit it is asked for.
     */
    public static long FMOD_Channel_GetPosition(long channel, int unit) {
        Channel c = CHANNELS.get(channel);
        return c == null ? 0 : c.position();
    }

    public static int FMOD_Channel_SetPosition(long channel, long ms) {
        Channel c = CHANNELS.get(channel);
        if (c == null) {
            return ERR_INVALID_HANDLE;
        }
        c.position(ms);
        return OK;
    }

    public static int FMOD_Channel_Stop(long channel) {
        return CHANNELS.remove(channel) == null ? ERR_INVALID_HANDLE : OK;
    }

    public static int FMOD_RAWPlaySound_Release(long sound) {
        return FMOD_Sound_Release(sound);
    }

    public static int FMOD_Sound_Release(long sound) {
        CHANNELS.values().removeIf(c -> c.sound == sound);
        return SOUNDS.remove(sound) == null ? ERR_INVALID_HANDLE : OK;
    }
}
