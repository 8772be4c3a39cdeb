// Stand-in for the host game's animator: not the game's code, only what the agents reach.
package zombie.core.skinnedmodel.advancedanimation;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AdvancedAnimator {
    private AdvancedAnimator() {}

    /** The file names in {@code folder}; a missing folder fails. */
    public static List<String> searchFolders(URI base, Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }
}
