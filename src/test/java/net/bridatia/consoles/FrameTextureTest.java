/*
 * Tests FrameTexture against a backend that records each call and runs queued tasks on the
 * caller's thread, so every effect is visible as soon as submit, release or texture returns.
 * Covered are how a visible frame is copied into a larger allocation, the UV window derived from
 * the two sizes, the upload count after release, and the back-off after a failed creation.
 */
package net.bridatia.consoles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FrameTextureTest {
    /** Runs every task at once, as if the caller were the render thread; allocates 4x4. */
    static class TestBackend implements FrameTexture.Backend {
        /**
         * failures counts down: while it is positive, create throws and uses up one failure, and
         * creates counts every attempt, failed ones included.
         */
        int creates, failures, destroyed;
        float u, v;
        byte[] uploaded;

        @Override
        public Object[] create(int w, int h) throws Exception {
            creates++;
            if (failures-- > 0) {
                throw new IOException("no texture");
            }
            // Reports a 4x4 allocation whatever size is asked for, so the visible frame is smaller
            // than the texture.
            return new Object[] {"texture", 4, 4};
        }

        @Override
        public void applyUv(Object t, float u, float v) {
            this.u = u;
            this.v = v;
        }

        @Override
        public void upload(Object t, ByteBuffer buf) {
            // Copies out the remaining bytes so the test sees exactly what was uploaded.
            uploaded = new byte[buf.remaining()];
            buf.get(uploaded);
        }

        @Override
        public void destroy(Object t) {
            destroyed++;
        }

        @Override
        public void queue(Runnable task) {
            task.run();
        }

        @Override
        public boolean onRenderThread() {
            return true;
        }
    }

    private static ByteBuffer frame(int bytes) {
        ByteBuffer frame = ByteBuffer.allocate(bytes);
        for (int i = 0; i < bytes; i++) {
            // Bytes run 1, 2, 3 and so on, so each output byte can be traced to its source, while
            // 0 marks padding.
            frame.put((byte) (i + 1));
        }
        // flip sets the position to 0 and the limit to the byte count, ready for reading.
        return frame.flip();
    }

    @Test
    void padCopyKeepsTheVisibleFrameTopLeftAtTheAllocatedStride() {
        ByteBuffer dst = ByteBuffer.allocate(4 * 3 * 4);
        // Copies a 2x2 frame of 16 bytes into a buffer 4 pixels wide and 3 rows high with a stride
        // of 4 pixels: row 0 fills bytes 0-7, bytes 8-15 are padding, row 1 lands at 16-23, and
        // the unused row at 24-47 stays zero.
        FrameTexture.padCopy(frame(2 * 2 * 4), 2, 2, dst, 4);
        byte[] out = dst.array();
        assertArrayEquals(Arrays.copyOfRange(frame(16).array(), 0, 8), Arrays.copyOfRange(out, 0, 8));
        assertArrayEquals(new byte[8], Arrays.copyOfRange(out, 8, 16));
        assertArrayEquals(Arrays.copyOfRange(frame(16).array(), 8, 16), Arrays.copyOfRange(out, 16, 24));
        assertArrayEquals(new byte[24], Arrays.copyOfRange(out, 24, 48));
    }

    @Test
    void aSubmittedFrameIsUploadedWithTheUvWindowOfTheVisibleSize() {
        TestBackend backend = new TestBackend();
        FrameTexture texture = new FrameTexture(3, 2, backend);
        texture.submit(frame(3 * 2 * 4), 3, 2);
        // u = 3/4 = 0.75 and v = 2/4 = 0.5, the visible 3x2 frame divided by the 4x4 allocation.
        assertEquals(0.75f, backend.u);
        assertEquals(0.5f, backend.v);
        assertEquals(4 * 4 * 4, backend.uploaded.length);
        // Byte 16 starts row 1 at the allocated stride of 16 bytes; row 1 of the source starts at
        // byte 12, whose value is 13.
        assertEquals(13, backend.uploaded[16]);
        assertEquals(1, texture.uploaded());
        texture.release();
        // release destroys the texture once, and a later submit uploads nothing, so the count
        // stays 1.
        texture.submit(frame(3 * 2 * 4), 3, 2);
        assertEquals(1, backend.destroyed);
        assertEquals(1, texture.uploaded());
    }

    @Test
    void aFailedCreationBacksOffBeforeRetrying() throws Exception {
        TestBackend backend = new TestBackend();
        backend.failures = 1;
        FrameTexture texture = new FrameTexture(3, 2, backend);
        assertNull(texture.texture());
        // A second call within the back-off period does not retry, so creates stays 1 and one
        // error is counted.
        assertNull(texture.texture());
        assertEquals(1, backend.creates);
        assertEquals(1, texture.errorCount());
        // Waiting 1.1 s gets past the back-off, and the next call retries and succeeds because no
        // failures remain.
        Thread.sleep(1_100);
        assertNotNull(texture.texture());
        assertEquals(2, backend.creates);
    }
}
