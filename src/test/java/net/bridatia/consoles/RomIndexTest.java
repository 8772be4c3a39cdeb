/*
 * Tests RomIndex, which maps a system folder and a title to a ROM path inside a pack directory and
 * returns an empty string when nothing matches. The cases cover which extension wins when several
 * files share a title, which entries are ignored because they are links or out of the size bounds,
 * and how long a folder listing is reused under an injected clock.
 */
package net.bridatia.consoles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RomIndexTest {
    @TempDir
    Path pack;

    private Path write(String relative, int size) throws Exception {
        Path file = pack.resolve(relative);
        Files.createDirectories(file.getParent());
        // The content is zero-filled because only the size matters.
        return Files.write(file, new byte[size]);
    }

    @Test
    void theFirstExtensionInRankWins() throws Exception {
        write("snes/mario.smc", 4);
        Path sfc = write("snes/Mario.sfc", 4);
        write("snes/mario.txt", 4);
        // All three files match the title with case ignored, and Mario.sfc is returned, so .sfc
        // ranks above .smc.
        assertEquals(sfc.toString(), new RomIndex(pack).pathFor("snes", "mario"));
    }

    @Test
    void symlinksAndSizesOutsideTheBoundsAreSkipped() throws Exception {
        Path real = write("elsewhere/zelda.nes", 4);
        Files.createDirectories(pack.resolve("nes"));
        // A link to a real ROM is skipped even though its target is valid.
        Files.createSymbolicLink(pack.resolve("nes/zelda.nes"), real);
        write("nes/empty.nes", 0);
        try (RandomAccessFile big = new RandomAccessFile(pack.resolve("nes/big.nes").toFile(), "rw")) {
            // One byte over MAX_ROM_BYTES is rejected, exactly MAX_ROM_BYTES is accepted, and an
            // empty file is rejected too.
            big.setLength(RomIndex.MAX_ROM_BYTES + 1);
        }
        Path largest = write("nes/largest.nes", 1);
        try (RandomAccessFile file = new RandomAccessFile(largest.toFile(), "rw")) {
            file.setLength(RomIndex.MAX_ROM_BYTES);
        }
        write("elsewhere/gb/tetris.gb", 4);
        // A linked system folder is not followed either, so tetris is not found under gb.
        Files.createSymbolicLink(pack.resolve("gb"), pack.resolve("elsewhere/gb"));
        RomIndex index = new RomIndex(pack);
        assertEquals("", index.pathFor("nes", "zelda"));
        assertEquals("", index.pathFor("nes", "empty"));
        assertEquals("", index.pathFor("nes", "big"));
        assertEquals(largest.toString(), index.pathFor("nes", "largest"));
        assertEquals("", index.pathFor("gb", "tetris"));
    }

    @Test
    void listingsLiveForTheTtlUnlessRefreshedOrTheClockStepsBack() throws Exception {
        AtomicLong now = new AtomicLong(10_000);
        // now::get serves as the clock, so the test moves time by hand instead of sleeping.
        RomIndex index = new RomIndex(pack, now::get);
        assertEquals("", index.pathFor("gb", "tetris"));
        Path rom = write("gb/tetris.gb", 4);
        now.addAndGet(RomIndex.TTL_MS - 1);
        // At TTL_MS - 1 the cached empty listing is still used; one more millisecond reaches
        // TTL_MS and a fresh listing finds the file.
        assertEquals("", index.pathFor("gb", "tetris"));
        now.addAndGet(1);
        assertEquals(rom.toString(), index.pathFor("gb", "tetris"));

        Files.delete(rom);
        // refresh drops the cached listing at once, so the deleted file disappears without
        // waiting.
        index.refresh();
        assertEquals("", index.pathFor("gb", "tetris"));
        write("gb/tetris.gb", 4);
        // Moving the clock back by 1 ms also triggers a new listing, which finds the rewritten
        // file.
        now.addAndGet(-1);
        assertEquals(rom.toString(), index.pathFor("gb", "tetris"));
    }
}
