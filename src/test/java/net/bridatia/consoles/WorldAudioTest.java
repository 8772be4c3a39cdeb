/*
 * Tests WorldAudio reading a PCM ring held in a buffer of a 64-byte header followed by 262144 data
 * bytes, and feeding the data to an FMOD interface that records what it receives. Each test writes
 * a header with a new head and calls pump. The first pump plays nothing and creates no sound, and
 * later pumps pass new bytes to playData. The cases cover the wrap at the end of the ring, a
 * reader that falls far behind, a run of playData failures, a mode set while the sound is being
 * made, and a header that is not accepted.
 */
package net.bridatia.consoles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class WorldAudioTest {
    /** Records what reaches the channel; playData answers with {@code rc}. */
    static final class TestFmod implements WorldAudio.Fmod {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        /**
         * sounds counts createRawSound calls, and rc is what playData returns; any non-zero rc
         * keeps the bytes out of played.
         */
        int sounds, rc;
        boolean paused = true, mode;
        /** Runs while the sound is made, as another thread's call would. */
        Runnable onCreate = () -> { };

        public long createRawSound(boolean positional, int sampleRate) {
            sounds++;
            mode = positional;
            onCreate.run();
            // Fixed handles: 7 for the sound and 9 for the channel.
            return 7;
        }
        public long play(long sound) { return 9; }
        public void toGameGroup(long channel) { }
        public void setPositional(long channel, boolean positional) { mode = positional; }
        public void setPosition(long channel, float x, float y, float z, float maxDistance) { }
        public void setVolume(long channel, float v) { }
        public void setPaused(long channel, boolean paused) { this.paused = paused; }
        public int playData(long sound, byte[] pcm, int length) {
            if (rc == 0) {
                played.write(pcm, 0, length);
            }
            return rc;
        }
        public void stop(long channel) { }
        public void release(long sound) { }
    }

    /**
     * Little-endian, so the header ints and longs are written in that byte order.
     */
    private final ByteBuffer shm = ByteBuffer.allocate(64 + 262144).order(ByteOrder.LITTLE_ENDIAN);
    private final TestFmod fmod = new TestFmod();
    private final WorldAudio audio = new WorldAudio(fmod, shm);

    private void head(long head) {
        // Offset 8 holds the ring size, which matches the data area, and offset 16 holds the head,
        // a running byte count that does not wrap.
        shm.putInt(0, 0x56474341).putInt(4, 32000).putInt(8, 262144).putLong(16, head);
    }

    @Test
    void theRingWrapsAtItsEnd() {
        head(262000);
        // The first pump only takes the current head as its starting point, so nothing is played
        // and no sound is made.
        audio.pump();
        assertEquals(0, fmod.sounds);
        byte[] expected = new byte[400];
        for (int i = 0; i < 400; i++) {
            expected[i] = (byte) (i * 7);
            // Data for running position p sits at 64 + p % 262144, so the 400 bytes from 262000
            // fill the last 144 bytes of the ring and the first 256.
            shm.put(64 + (262000 + i) % 262144, expected[i]);
        }
        head(262400);
        audio.pump();
        assertArrayEquals(expected, fmod.played.toByteArray());
        assertEquals(false, fmod.paused);
        // All 400 bytes arrive in order across the wrap, the channel is unpaused, and the consumed
        // count matches.
        assertEquals(400, audio.bytesConsumed());
    }

    @Test
    void aReaderFarBehindJumpsToAQuarterRingBehindTheHead() {
        head(0);
        audio.pump();
        head(200_000);
        audio.pump();
        // The reader at 0 is 200000 bytes behind; it jumps to a quarter ring, 65536 bytes, behind
        // the head, so only those 65536 bytes count as consumed.
        assertEquals(262144 / 4, audio.bytesConsumed());
    }

    @Test
    void onlyFiftyFailuresInARowStopTheVoice() {
        head(0);
        audio.pump();
        long head = 0;
        fmod.rc = 5;
        // 49 failures, one success, then 49 more: the success resets the run, so 98 failures in
        // total do not stop the voice.
        for (int i = 0; i < 49; i++) {
            head(head += 2);
            audio.pump();
        }
        fmod.rc = 0;
        head(head += 2);
        audio.pump();
        fmod.rc = 5;
        for (int i = 0; i < 49; i++) {
            head(head += 2);
            audio.pump();
        }
        head(head += 2);
        // The 50th failure in a row throws IllegalStateException, and only the 2 bytes from the
        // one success were consumed.
        assertThrows(IllegalStateException.class, audio::pump);
        assertEquals(2, audio.bytesConsumed());
    }

    @Test
    void aModeSetWhileTheSoundIsMadeReachesTheChannel() {
        // setPositional is called from inside createRawSound and still reaches the channel once it
        // exists.
        fmod.onCreate = () -> audio.setPositional(true);
        head(0);
        audio.pump();
        head(2);
        audio.pump();
        assertEquals(true, fmod.mode);
    }

    @Test
    void anUnknownHeaderLeavesTheVoiceIdle() {
        head(0);
        audio.pump();
        // Changing the size to 65536 while moving the head gives a header that is not accepted, so
        // no sound is created.
        shm.putInt(8, 65536).putLong(16, 4096);
        audio.pump();
        assertEquals(0, fmod.sounds);
    }
}
