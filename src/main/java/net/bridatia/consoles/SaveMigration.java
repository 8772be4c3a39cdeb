package net.bridatia.consoles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * One-time import of the old {@code PZEMU/saves} tree into the ChadConsoles
 * saves directory as per-system {@code _legacy} pools. A pooled save is only
 * copied into a game through {@link #adopt}. Guarded by a marker file.
 */
final class SaveMigration {
    /** All emulated systems. */
    static final List<String> SYSTEMS = List.of("nes", "snes", "genesis", "gb", "atari2600");

    private SaveMigration() {}

    /** ChadConsoles saves root under the given Zomboid directory. */
    static Path savesDir(Path zomboid) {
        return zomboid.resolve("ChadConsoles").resolve("saves");
    }

    /** Migrate once; returns the number of saves transferred. */
    static int run(Path zomboid) throws IOException {
        Path dest = savesDir(zomboid);
        Path marker = dest.resolve(".migrated");
        // The marker is written only after every copy has finished. If a copy fails partway, the
        // whole migration runs again on the next start, and copySmart simply overwrites what was
        // already pooled.
        if (Files.exists(marker)) return 0;
        Path srcRoot = zomboid.resolve("PZEMU").resolve("saves");
        // Group by game: the most recently modified .srm wins per system and name.
        Map<String, Path> newest = new HashMap<>();
        int skipped = 0;
        if (Files.isDirectory(srcRoot)) {
            try (Stream<Path> walk = Files.walk(srcRoot)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    String name = file.getFileName().toString();
                    if (!name.endsWith(".srm")) continue;
                    // the parent directory must be <system>_<number>
                    Matcher m = TITLE_DIR.matcher(file.getParent().getFileName().toString());
                    if (!m.matches()) { skipped++; continue; }
                    // Builds the key from the system and the file name without ".srm". For example
                    // "nes_3/Zelda.srm" becomes "nes/Zelda". Saves in different numbered folders
                    // of the same system therefore compete for one pool slot.
                    String game = m.group(1) + "/" + name.substring(0, name.length() - 4);
                    Path prev = newest.get(game);
                    // When two files have the same mtime, the one the walk saw first is kept.
                    if (prev == null
                            || Files.getLastModifiedTime(file).compareTo(Files.getLastModifiedTime(prev)) > 0) {
                        newest.put(game, file);
                    }
                }
            }
        }
        int migrated = 0;
        for (var e : newest.entrySet()) {
            String[] sg = e.getKey().split("/", 2);
            Path pool = dest.resolve(sg[0]).resolve("_legacy");
            Files.createDirectories(pool);
            Path srm = e.getValue();
            copySmart(srm, pool.resolve(sg[1] + ".srm"));
            // The sidecar comes from the winning file's own folder ("<name>.srm.rtc"), never from
            // a newer sibling folder.
            Path rtc = srm.resolveSibling(srm.getFileName() + ".rtc");
            if (Files.isRegularFile(rtc)) copySmart(rtc, pool.resolve(sg[1] + ".srm.rtc"));
            migrated++;
        }
        // This is needed when nothing was pooled, because the marker must still be written.
        Files.createDirectories(dest);
        Files.writeString(marker, "migrated=" + migrated + " skipped=" + skipped
                + " at=" + System.currentTimeMillis() + "\n");
        return migrated;
    }

    // <system>_<number>
    private static final Pattern TITLE_DIR =
            Pattern.compile("^(nes|snes|genesis|gb|atari2600)_[0-9]+$");

    /** Copy to {@code target} via a tmp file and rename, preserving the source mtime. */
    private static void copySmart(Path src, Path target) throws IOException {
        // The tmp file sits next to the target, so the move is a rename within one directory. The
        // target never holds a partial copy.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.copy(src, tmp, StandardCopyOption.REPLACE_EXISTING);
        // Keeping the source mtime lets later newest-wins comparisons use the real save time, not
        // the migration time.
        Files.setLastModifiedTime(tmp, FileTime.from(
                Files.getLastModifiedTime(src).toInstant()));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copy the matching {@code _legacy} pool save for {@code rom} to {@code target}.
     *  Skips if the target exists, creates the parents, and brings the
     *  {@code .rtc} sidecar along when present. False when nothing was copied. */
    static boolean adopt(Path zomboid, String system, Path rom, Path target) throws IOException {
        // Never overwrites a save the game already has.
        if (Files.exists(target)) return false;
        String rn = rom.getFileName().toString();
        int dot = rn.lastIndexOf('.');
        // Strips only the last extension: "a.b.nes" becomes "a.b". A name whose only dot is the
        // first character is kept whole.
        String base = dot > 0 ? rn.substring(0, dot) : rn;
        Path pool = savesDir(zomboid).resolve(system).resolve("_legacy");
        Path srm = pool.resolve(base + ".srm");
        if (!Files.isRegularFile(srm)) return false;
        Files.createDirectories(target.getParent());
        // Without REPLACE_EXISTING, this throws if the target appeared after the check above.
        Files.copy(srm, target);
        // the rtc sidecar next to the pool .srm: bring it along
        Path rtc = srm.resolveSibling(srm.getFileName() + ".rtc");
        if (Files.isRegularFile(rtc)) {
            Files.copy(rtc, target.resolveSibling(target.getFileName() + ".rtc"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }
}
