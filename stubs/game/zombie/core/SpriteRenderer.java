// Stand-in for the host game's sprite renderer: not the game's code, and no renderer; it draws nothing.
package zombie.core;

import java.util.function.Consumer;

import zombie.core.textures.Texture;

public final class SpriteRenderer {
    public static final SpriteRenderer instance = new SpriteRenderer();

    public void render(Texture texture, double x1, double y1, double x2, double y2, double x3, double y3,
            double x4, double y4, float r, float g, float b, float a, Consumer<?> modifier) {
    }
}
