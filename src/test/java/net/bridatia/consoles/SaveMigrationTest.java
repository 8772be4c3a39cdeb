/*
 * Tests SaveMigration, which moves saves from the old PZEMU/saves folders into per-system pools
 * under ChadConsoles/saves and later copies a pooled save to a ROM's new save path. run returns
 * how many saves it migrated, writes a .migrated marker, and does nothing once the marker exists.
 * adopt matches a save by the ROM's base name and refuses to overwrite an existing target.
 */
package net.bridatia.consoles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveMigrationTest {
    @TempDir
    Path user;

    private Path legacy(String folder, String name, String text, long mtime) throws Exception {
        Path file = Files.createDirectories(user.resolve("PZEMU/saves").resolve(folder)).resolve(name);
        Files.writeString(file, text);
        // Modification times are set explicitly because the newest copy of a title wins.
        Files.setLastModifiedTime(file, FileTime.fromMillis(mtime));
        return file;
    }

    @Test
    void theNewestSaveWinsAndTheMarkerStopsASecondRun() throws Exception {
        legacy("nes_1", "Zelda.srm", "old", 1_000_000);
        Path newest = legacy("nes_2", "Zelda.srm", "new", 2_000_000);
        Files.writeString(newest.resolveSibling("Zelda.srm.rtc"), "clock");
        legacy("nes_3", "Zelda.srm.rtc", "clock only", 3_000_000);
        legacy("notes", "Zelda.srm", "not a title folder", 4_000_000);

        // Of the two Zelda.srm saves only the newer one, from nes_2, is migrated, so the count is
        // 1.
        assertEquals(1, SaveMigration.run(user));
        Path pool = SaveMigration.savesDir(user).resolve("nes/_legacy");
        assertEquals("new", Files.readString(pool.resolve("Zelda.srm")));
        assertEquals("clock", Files.readString(pool.resolve("Zelda.srm.rtc")));
        // The pooled copy keeps the modification time of its source, 2,000,000 ms.
        assertEquals(2_000_000, Files.getLastModifiedTime(pool.resolve("Zelda.srm")).toMillis());
        // The marker records the counts, starting with migrated=1 skipped=1.
        assertTrue(Files.readString(SaveMigration.savesDir(user).resolve(".migrated")).startsWith("migrated=1 skipped=1"));

        legacy("gb_1", "Tetris.srm", "later", 5_000_000);
        // With the marker present, a second run migrates nothing, not even a new gb save.
        assertEquals(0, SaveMigration.run(user));
        assertFalse(Files.exists(SaveMigration.savesDir(user).resolve("gb")));
    }

    @Test
    void adoptCopiesByRomNameAndNeverOverwrites() throws Exception {
        legacy("gb_1", "Tetris.srm", "pooled", 1_000_000);
        SaveMigration.run(user);
        Path target = user.resolve("ChadConsoles/saves/gb/abc.srm");
        // Only a ROM whose base name matches a pooled save is adopted: Other.gb finds nothing,
        // while Tetris.gb gets Tetris.srm.
        assertFalse(SaveMigration.adopt(user, "gb", Path.of("/roms/Other.gb"), target));
        assertTrue(SaveMigration.adopt(user, "gb", Path.of("/roms/Tetris.gb"), target));
        assertEquals("pooled", Files.readString(target));
        Files.writeString(target, "played");
        // Once the target exists, adopt returns false and leaves the file untouched.
        assertFalse(SaveMigration.adopt(user, "gb", Path.of("/roms/Tetris.gb"), target));
        assertEquals("played", Files.readString(target));
    }
}
