/*
 * Static file and signature helpers for the music cache, sharing lowercase SHA-256 hex as the
 * digest form and .part temporaries with atomic moves for writes. Signed text arrives as a JSON
 * object whose base64 payload is returned only after an RSA-SHA256 check over a domain prefix plus
 * the payload. Downloads stream through ChadMusic.Net into a temporary file, hashed and
 * size-checked as bytes arrive, before being moved into place. Cache size is kept in bounds by
 * deleting the least recently used files, and HTTP validators persist between runs in
 * catalog.validators.
 */
package net.bridatia.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class ChadStore {
    private ChadStore() {
    }

    /**
     * Matches exactly 64 lowercase hex characters, the form hex() gives for a 32-byte SHA-256
     * digest.
     */
    static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");

    /**
     * Keeps a value only if it is 1 to 200 characters of printable ASCII, space to tilde; null,
     * empty, longer input or input with a tab or newline all give null.
     */
    static String clean(String value) {
        return value != null && value.length() <= 200 && value.matches("[\\x20-\\x7e]*")
            ? value.isEmpty() ? null : value : null;
    }

    /**
     * Any read error or missing file yields a two-element array of nulls, the same result as a
     * file that holds no usable validators.
     */
    static String[] loadValidators(Path directory) {
        try {
            List<String> lines = Files.readAllLines(
                directory.resolve("catalog.validators"), StandardCharsets.UTF_8
            );
            // saveValidators always writes two newline-terminated lines, with an empty line for a
            // missing value, so any other count means the file is not in that form.
            if (lines.size() != 2) return new String[2];
            return new String[] {clean(lines.get(0)), clean(lines.get(1))};
        } catch (Exception e) {
            return new String[2];
        }
    }

    static void saveValidators(Path directory, String[] validators) {
        try {
            Path file = directory.resolve("catalog.validators");
            String etag = clean(validators[0]);
            String modified = clean(validators[1]);
            // With neither value worth keeping, the file is removed rather than written as two
            // blank lines.
            if (etag == null && modified == null) {
                Files.deleteIfExists(file);
                return;
            }
            // Written to a .part file and then atomically moved over the target, so a reader sees
            // either the old pair or the new one; failures are ignored.
            Path temporary = directory.resolve("catalog.validators.part");
            Files.write(
                temporary,
                ((etag == null ? "" : etag) + "\n" + (modified == null ? "" : modified) + "\n")
                    .getBytes(StandardCharsets.UTF_8)
            );
            Files.move(
                temporary, file, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Label appears in every IOException message and must be non-empty for cap; the returned
     * string is the payload decoded as UTF-8, produced only after verification succeeds.
     */
    static String verifyEnvelope(
        String domain, String label, PublicKey key, String response, long maxBytes
    ) throws IOException {
        // This limit counts characters of the raw response before parsing; the decoded payload is
        // checked against the same maxBytes afterwards.
        if (response == null || response.length() > maxBytes) {
            throw new IOException("Invalid signed " + label + " catalogue");
        }
        Object object = ChadMusic.Json.parse(response);
        if (!(object instanceof Map)) throw new IOException("Missing " + label + " signature");
        Object payloadValue = ((Map<?, ?>) object).get("payload");
        Object signatureValue = ((Map<?, ?>) object).get("signature");
        if (!(payloadValue instanceof String) || !(signatureValue instanceof String)) {
            throw new IOException("Missing " + label + " signature");
        }
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getDecoder().decode((String) payloadValue);
            signature = Base64.getDecoder().decode((String) signatureValue);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad base64 in " + label + " catalogue");
        }
        // Empty payloads and signatures are refused, and signatures are capped at 1024 bytes.
        if (payload.length > maxBytes || payload.length == 0
            || signature.length == 0 || signature.length > 1024) {
            throw new IOException("Invalid " + label + " signature size");
        }
        // The signature covers the domain prefix followed by the payload bytes.
        byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_8);
        // For example, domain "x:" and payload bytes {1, 2} give signedBytes {'x', ':', 1, 2}.
        byte[] signedBytes = new byte[domainBytes.length + payload.length];
        System.arraycopy(domainBytes, 0, signedBytes, 0, domainBytes.length);
        System.arraycopy(payload, 0, signedBytes, domainBytes.length, payload.length);
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signedBytes);
            if (!verifier.verify(signature)) {
                throw new IOException(cap(label) + " catalogue signature did not verify");
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(cap(label) + " catalogue signature did not verify");
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    /**
     * Uppercases only the first character, so "music" becomes "Music"; an empty value makes
     * charAt(0) throw.
     */
    private static String cap(String value) {
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Skips the download when target is a regular file, not a link, whose size and digest already
     * match. Otherwise target is deleted, makeRoom runs, and bytes stream to temporary
     * while being hashed. Only then is temporary moved into place. On any failure temporary is
     * removed, the exception rethrown, and target left absent.
     */
    static void fetchVerified(
        ChadMusic.Net network, String url, Path target, Path temporary,
        long expectedSize, String expectedDigest, Runnable makeRoom
    ) throws Exception {
        Files.createDirectories(target.getParent());
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
            && Files.size(target) == expectedSize && expectedDigest.equals(sha256(target))) {
            return;
        }
        Files.deleteIfExists(target);
        if (makeRoom != null) makeRoom.run();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A one-element array lets the anonymous stream update the count, because captured locals
        // must be effectively final.
        long[] written = {0};
        try {
            try (OutputStream output = Files.newOutputStream(
                temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE
            )) {
                // The wrapper sees each chunk before the file does: it counts it, stops once the
                // total passes expectedSize, and feeds the digest.
                network.download(url, new OutputStream() {
                    @Override
                    public void write(int value) throws IOException {
                        // Single bytes go through the array path so counting and hashing happen in
                        // one place.
                        write(new byte[] {(byte) value}, 0, 1);
                    }

                    @Override
                    public void write(byte[] buffer, int offset, int count) throws IOException {
                        written[0] += count;
                        if (written[0] > expectedSize) {
                            throw new IOException("File is larger than the catalogue says");
                        }
                        digest.update(buffer, offset, count);
                        output.write(buffer, offset, count);
                    }
                }, expectedSize);
            }
            // Checked after the stream closes, so a download shorter than expectedSize fails here
            // even though no chunk crossed the limit.
            if (written[0] != expectedSize || !expectedDigest.equals(hex(digest.digest()))) {
                throw new IOException("File failed its sha256 check");
            }
            Files.move(
                temporary, target, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            );
        } catch (Exception e) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Totals every regular, non-link file with the extension up to three levels under root, then
     * deletes the oldest unprotected ones until total plus headroom fits within limitBytes. Keys
     * are root-relative paths with forward slashes; deleted keys are removed from usedAt and
     * returned.
     */
    static List<String> evict(
        Path root, String extension, long limitBytes, long headroomBytes,
        Map<String, Long> usedAt, Predicate<String> protectedPath
    ) throws IOException {
        List<Object[]> files = new ArrayList<>();
        long total = 0;
        try (Stream<Path> walk = Files.walk(root, 3)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                if (!path.getFileName().toString().endsWith(extension)
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                String key = root.relativize(path).toString().replace('\\', '/');
                long size = Files.size(path);
                // Recency is the later of the modification time and the usedAt entry, so a file
                // used recently but written long ago still counts as recent.
                long used = Math.max(
                    Files.getLastModifiedTime(path).toMillis(),
                    usedAt.getOrDefault(key, 0L)
                );
                files.add(new Object[] {key, path, size, used});
                total += size;
            }
        } catch (UncheckedIOException e) {
            // Files.walk wraps errors met during iteration in UncheckedIOException; unwrapping
            // rethrows the IOException this method declares.
            throw e.getCause();
        }
        // Least recently used first.
        files.sort(Comparator.comparingLong(entry -> (long) entry[3]));
        List<String> evicted = new ArrayList<>();
        for (Object[] entry : files) {
            // Example: total 900 MiB, headroom 100 MiB and limit 1000 MiB stop at once, while a
            // total of 950 MiB deletes the oldest unprotected file first.
            if (total + headroomBytes <= limitBytes) break;
            // Protected files are kept and still count toward total, so the loop can end with the
            // cache over the limit.
            if (protectedPath.test((String) entry[0])) continue;
            // If a delete fails the entry is skipped, and its size stays in total.
            try {
                Files.deleteIfExists((Path) entry[1]);
                total -= (long) entry[2];
                usedAt.remove(entry[0]);
                evicted.add((String) entry[0]);
            } catch (IOException ignored) {
            }
        }
        return evicted;
    }

    /**
     * Deletes leftover .part files up to three levels under root; any error, such as a missing
     * root, ends the walk silently.
     */
    static void cleanParts(Path root) {
        try (Stream<Path> walk = Files.walk(root, 3)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                if (path.getFileName().toString().endsWith(".part")) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException | UncheckedIOException ignored) {
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns the lowercase hex digest, the form fetchVerified
     * compares against expectedDigest.
     */
    static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = Files.newInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Two lowercase digits per byte, so {0x0f, (byte) 0xa0} gives "0fa0"; %02x formats a negative
     * byte as its unsigned value.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value));
        return out.toString();
    }
}
