// Stand-in for the host game's texture pages: not the game's code, only what the agents reach.
package zombie.core.textures;

import java.util.HashMap;

public class TexturePackPage {
    public static HashMap<String, Texture> subTextureMap = new HashMap<>();
}
