// Stand-in for the host game's file system: not the game's code, only what the agents reach.
package zombie;

import java.io.File;

public final class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();

    /** The game's cache folder; the stand-in keeps it in the build folder. */
    public String getCacheDir() {
        return new File("target", "game-cache").getAbsolutePath();
    }
}
