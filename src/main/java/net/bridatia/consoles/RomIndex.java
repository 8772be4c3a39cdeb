package net.bridatia.consoles;

import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Resolves installed ROMs in the host ROM pack
 * ({@code <packDir>/<ext>/<slug>.<ext>}) by file name, without hashing.
 *
 * <p>The file name stem is the slug, so lookup is an exact map keyed on the
 * lowercased slug. Listings are cached per system for {@link #TTL_MS}.
 */
public final class RomIndex {

    /** Rescan interval: a just-installed ROM shows up promptly without
     * walking the dir on every lookup. */
    static final long TTL_MS = 2000;

    /** Largest accepted ROM file. */
    static final long MAX_ROM_BYTES = 64L * 1024 * 1024;

    /** Accepted extensions per system. Order is the preference when one stem
     * exists under several extensions. */
    static final Map<String, List<String>> EXTS = Map.of(
            "nes", List.of("nes"), "snes", List.of("sfc", "smc"),
            "genesis", List.of("md", "bin", "gen", "smd"), "gb", List.of("gb", "gbc"),
            "atari2600", List.of("a26", "bin"));

    private final Path packDir;
    private final LongSupplier clockMs;
    /** ext -> (slug -> absolute file). Refreshed when older than {@link #TTL_MS};
     * guarded by {@code listings}. */
    private final Map<String, Listing> listings = new HashMap<>();
    /**
     * Several paths write this field; the last writer wins.
     */
    private volatile String lastError = "";

    private record Listing(long atMs, Map<String, String> bySlug) {
    }

    public RomIndex(Path packDir) {
        this(packDir, System::currentTimeMillis);
    }

    RomIndex(Path packDir, LongSupplier clockMs) {
        this.packDir = packDir;
        this.clockMs = clockMs;
    }

    /**
     * Absolute path of the installed ROM for {@code (ext, slug)}, or {@code ""}
     * if not installed. The {@code <ext>} directory must not itself be a
     * symlink, and only regular, non-symlink files inside it are indexed.
     */
    public String pathFor(String ext, String slug) {
        try {
            // ext must be an EXTS key exactly, and lookup is case-sensitive. Unknown keys and
            // empty slugs return "" without touching the filesystem.
            if (ext == null || slug == null || !EXTS.containsKey(ext) || slug.isEmpty()) {
                return "";
            }
            // Stems are stored lowercased, so slug lookup is case-insensitive.
            String found = listing(ext).get(slug.toLowerCase(Locale.ROOT));
            return found == null ? "" : found;
        } catch (Throwable t) {
            lastError = String.valueOf(t);
            return "";
        }
    }

    /**
     * Drops every cached listing so the next {@link #pathFor} rescans instead
     * of waiting out {@link #TTL_MS}.
     */
    public void refresh() {
        try {
            synchronized (listings) {
                listings.clear();
            }
        } catch (Throwable t) {
            lastError = String.valueOf(t);
        }
    }

    /** The last listing error, or "". */
    String lastError() {
        return lastError;
    }

    private Map<String, String> listing(String ext) {
        synchronized (listings) {
            long now = clockMs.getAsLong();
            Listing hit = listings.get(ext);
            // The listing is also rescanned when the clock reads earlier than the cached time, so
            // a wall-clock step backwards cannot keep a listing alive indefinitely.
            if (hit == null || now - hit.atMs >= TTL_MS || now < hit.atMs) {
                // The scan runs under the lock, so concurrent lookups wait for one scan instead of
                // each walking the directory.
                hit = new Listing(now, scan(ext));
                listings.put(ext, hit);
            }
            return hit.bySlug;
        }
    }

    /**
     * Preference-ranked scan: the first extension in {@link #EXTS} order wins
     * when one stem has several files. Candidates are regular, non-symlink
     * files with a size in (0, {@link #MAX_ROM_BYTES}]. The dir itself must
     * not be a symlink.
     */
    private Map<String, String> scan(String ext) {
        Map<String, String> result = new HashMap<>();
        try {
            Path dir = packDir.resolve(ext);
            // The directory itself is tested without following links; a symlinked or missing
            // directory yields an empty listing.
            if (Files.isSymbolicLink(dir) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
                return result;
            }
            List<String> rank = EXTS.get(ext);
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path p : ds) {
                    files.add(p);
                }
            }
            // Sorting makes the result deterministic. When two names lowercase to the same stem
            // and extension, the first in sorted order wins, because replacement needs a strictly
            // better rank.
            Collections.sort(files);
            Map<String, Integer> bestRank = new HashMap<>();
            for (Path p : files) {
                try {
                    String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    int dot = name.lastIndexOf('.');
                    // Names with no dot, or only a leading dot such as ".nes", have no usable stem
                    // and are skipped.
                    if (dot <= 0) {
                        continue;
                    }
                    // Rank is the position in EXTS. For "snes", mario.sfc has rank 0 and beats
                    // mario.smc at rank 1.
                    int extRank = rank.indexOf(name.substring(dot + 1));
                    if (extRank < 0 || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    long size = Files.size(p);
                    // Empty files are skipped, as are files over 64 MiB (67,108,864 bytes).
                    if (size <= 0 || size > MAX_ROM_BYTES) {
                        continue;
                    }
                    String stem = name.substring(0, dot);
                    Integer prev = bestRank.get(stem);
                    if (prev == null || extRank < prev) {
                        bestRank.put(stem, extRank);
                        result.put(stem, p.toAbsolutePath().toString());
                    }
                } catch (Throwable t) {
                    // one bad entry must not veto the rest of the pack
                }
            }
        } catch (Throwable t) {
            lastError = String.valueOf(t);
            // A directory-level failure yields an empty listing, which listing() caches for the
            // full TTL.
            result.clear();
        }
        return result;
    }

    /** SHA-1 of a file, lowercase hex. */
    static String sha1(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            // The file is hashed in 64 KiB chunks; the loop ends when read returns -1 at end of
            // file.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
