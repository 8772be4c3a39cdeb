package net.bridatia.consoles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Paths and transport the agent needs, from {@code ChadConsole.properties}:
 * the bridge, the cores directory, the cache directory, the user directory,
 * and an optional SHM transport override.
 *
 * <p>{@code cacheDir/gamepack} is the ROM pack directory ({@link #gamePackDir}).
 */
public record Config(Path bridge, Path coresDir, Path cacheDir, Path userDir,
                     String shmTransport) {

    /**
     * This leaves shmTransport null, meaning no transport override.
     */
    public Config(Path bridge, Path coresDir, Path cacheDir, Path userDir) {
        this(bridge, coresDir, cacheDir, userDir, null);
    }

    /** The ROM pack directory ({@code <gamePack>/<ext>/<slug>.<ext>}). */
    public Path gamePackDir() {
        // The ROM pack always lives under the cache directory; it has no key of its own.
        return cacheDir.resolve("gamepack");
    }

    public static Config load(Path properties) throws IOException {
        Properties props = new Properties();
        // Files.newBufferedReader decodes UTF-8, so non-Latin-1 characters in paths load as
        // written.
        try (Reader r = Files.newBufferedReader(properties)) {
            props.load(r);
        }
        return new Config(
                path(props, "bridge"),
                path(props, "coresDir"),
                path(props, "cacheDir"),
                path(props, "userDir"),
                transport(props));
    }

    private static Path path(Properties props, String key) {
        String value = props.getProperty(key);
        // A blank value counts as missing; a present value is trimmed before becoming a Path.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("ChadConsole.properties: missing " + key);
        }
        return Path.of(value.trim());
    }

    /** Optional; null when absent, otherwise {@code posix} or {@code file}. */
    private static String transport(Properties props) {
        String value = props.getProperty("shmTransport");
        if (value == null || value.isBlank()) {
            return null;
        }
        // Matching is case-insensitive and the stored value is normalised. For example, " POSIX "
        // is stored as "posix".
        String t = value.trim().toLowerCase(Locale.ROOT);
        if (!t.equals("posix") && !t.equals("file")) {
            throw new IllegalArgumentException(
                    "ChadConsole.properties: shmTransport must be posix or file");
        }
        return t;
    }

}
