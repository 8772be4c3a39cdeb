/*
 * Writes properties text to a temporary file, loads it through Config.load, and checks trimming,
 * the derived game pack folder, that a blank value counts as missing, and the accepted
 * shmTransport values.
 */
package net.bridatia.consoles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path dir;

    private Config load(String text) throws Exception {
        return Config.load(Files.writeString(dir.resolve("ChadConsole.properties"), text));
    }

    @Test
    void valuesAreTrimmedAndTheRomPackLivesUnderTheCache() throws Exception {
        Config c = load("bridge= /b/bridge \ncoresDir=/cores\ncacheDir=/cache\nuserDir=/user\n");
        assertEquals(Path.of("/b/bridge"), c.bridge());
        // gamePackDir is cacheDir with gamepack added, so /cache gives /cache/gamepack.
        assertEquals(Path.of("/cache/gamepack"), c.gamePackDir());
        // When there is no shmTransport key, the value is null.
        assertNull(c.shmTransport());
    }

    @Test
    void aBlankValueCountsAsMissing() {
        var e = assertThrows(IllegalArgumentException.class,
                () -> load("bridge=/b\ncoresDir=  \ncacheDir=/c\nuserDir=/u\n"));
        assertEquals("ChadConsole.properties: missing coresDir", e.getMessage());
    }

    @Test
    void shmTransportIsNormalisedOrRefused() throws Exception {
        String base = "bridge=/b\ncoresDir=/c\ncacheDir=/c\nuserDir=/u\n";
        // Spaces are trimmed and case is folded, so " POSIX " gives posix; an empty value acts as
        // unset, and an unknown value such as tcp throws.
        assertEquals("posix", load(base + "shmTransport= POSIX \n").shmTransport());
        assertNull(load(base + "shmTransport=\n").shmTransport());
        assertThrows(IllegalArgumentException.class, () -> load(base + "shmTransport=tcp\n"));
    }
}
