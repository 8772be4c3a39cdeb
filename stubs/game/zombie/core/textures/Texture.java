// Stand-in for the host game's texture: not the game's code, only what the agents reach.
// Pixels are kept in memory; nothing is drawn.
package zombie.core.textures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class Texture {
    public static Set<String> nullTextures = new HashSet<>();

    public float xStart, yStart, xEnd = 1f, yEnd = 1f;
    private final int widthHW, heightHW;
    private byte[] pixels;
    private String name;

    public Texture(int width, int height, int flags) {
        widthHW = powerOfTwo(width);
        heightHW = powerOfTwo(height);
        pixels = new byte[widthHW * heightHW * 4];
    }

    public Texture(String pngPath) throws IOException {
        BufferedImage image = ImageIO.read(new File(pngPath));
        if (image == null) {
            throw new IOException("Not a readable image: " + pngPath);
        }
        widthHW = powerOfTwo(image.getWidth());
        heightHW = powerOfTwo(image.getHeight());
        pixels = new byte[widthHW * heightHW * 4];
        xEnd = (float) image.getWidth() / widthHW;
        yEnd = (float) image.getHeight() / heightHW;
    }

    private static int powerOfTwo(int size) {
        return size <= 1 ? 1 : Integer.highestOneBit(size - 1) << 1;
    }

    /** Takes a whole RGBA frame at the allocated size. */
    public void setData(ByteBuffer data) {
        if (pixels == null) {
            throw new IllegalStateException("Texture destroyed");
        }
        if (data.remaining() < pixels.length) {
            throw new IllegalArgumentException("Texture data too short: " + data.remaining());
        }
        data.duplicate().get(pixels);
    }

    public void destroy() {
        pixels = null;
    }

    public int getWidthHW() {
        return widthHW;
    }

    public int getHeightHW() {
        return heightHW;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stand-in keeps no texture cache by name, so there is nothing to forget. */
    public static void forgetTexture(String name) {
    }
}
