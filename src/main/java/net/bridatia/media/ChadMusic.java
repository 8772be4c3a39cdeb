/*
 * Keeps a signed catalogue of music albums, downloads listed tracks into an on-disk cache on
 * background jobs, and plays cached tracks through a caller-supplied Audio player. Callers poll
 * state or call request; both may queue a catalogue refresh, and request also queues downloads,
 * through the ChadFetcher. Worker jobs run refreshNow and fetch, which report back under the
 * object lock through drainWaiting, markReady and evict. Playback runs as open, then repeated sync
 * calls, then close, with at most MAX_SESSIONS sessions keyed by a caller string. Most failures
 * are recorded as a message read through lastError rather than thrown.
 */
package net.bridatia.media;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * In-game music playback without blocking the game loop: download and verify
 * off-thread, play through the game's own audio player.
 */
public final class ChadMusic {

    /**
     * Passed to ChadStore.verifyEnvelope together with the "music" tag, publicKey and the size cap
     * whenever a catalogue is checked.
     */
    public static final String HEADER = "Sampleland music catalogue v1\n";
    public static final String CATALOG_URL = "https://mediahost.example/media/music/catalog.json";
    /**
     * A track's URL is this prefix followed by its track key, for example the prefix plus
     * "ost_1/3/07.ogg".
     */
    public static final String TRACK_BASE = "https://mediahost.example/media/music/";

    /**
     * Album ids are 1 to 64 characters: a lowercase letter or digit, then lowercase letters,
     * digits, '_' or '-'; with no '/' or '.', an id is always a single path segment.
     */
    public static final Pattern ALBUM = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    /**
     * Track files are two or three digits plus ".ogg", so "07.ogg" and "123.ogg" pass while
     * "7.ogg" fails.
     */
    public static final Pattern FILE = Pattern.compile("[0-9]{2,3}\\.ogg");
    /**
     * Session keys chosen by the caller: 1 to 64 letters, digits, '_', ':' or '-'.
     */
    public static final Pattern KEY = Pattern.compile("[A-Za-z0-9_:-]{1,64}");
    static final Pattern HEX = ChadStore.HEX;
    /**
     * 64 << 20 = 67,108,864 bytes, the largest track size a catalogue may list.
     */
    static final long MAX_TRACK = 64L << 20;
    /**
     * 4 << 20 = 4,194,304 bytes, the cap handed to both the catalogue download and envelope
     * verification.
     */
    static final long MAX_CATALOGUE = 4L << 20;
    /**
     * 600,000 ms, ten minutes, the least spacing between queued catalogue refreshes.
     */
    static final long REFRESH_MS = 600_000;
    static final int MAX_SESSIONS = 4;

    private final PublicKey publicKey;
    private final Path root;
    private final Audio audio;
    private final Net net;
    private final long capBytes;
    private final LongSupplier clock;
    private final ChadFetcher fetcher;

    // Track keys are "album/rev/file" so they can never collide across revisions.
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * ready, pending and failed hold track keys, and the code keeps a key in at most one of them:
     * pending while a download job is queued or running, ready once fetchVerified succeeded,
     * failed after a download error.
     */
    private final Set<String> ready = new HashSet<>();
    private final Set<String> pending = new HashSet<>();
    private final Set<String> failed = new HashSet<>();
    /**
     * Last-use clock value per track key, updated whenever a track is requested, downloaded,
     * opened or synced, and handed to ChadStore.evict.
     */
    private final Map<String, Long> touched = new HashMap<>();
    private Catalogue catalogue;
    private byte[] catalogueBytes;
    /**
     * Long.MIN_VALUE marks that no refresh was ever queued, so the first maybeRefresh always
     * queues one.
     */
    private long lastRefresh = Long.MIN_VALUE;
    /**
     * True from queuing a refresh until refreshNow's finally block, so at most one refresh is
     * queued at a time.
     */
    private boolean refreshQueued;
    /**
     * Set when a refresh fails while no catalogue exists; it turns state's answer from loading to
     * error and makes request refuse instead of queuing, until maybeRefresh queues the next
     * attempt.
     */
    private boolean loadFailed;
    /**
     * Requests made while the first catalogue is loading, keyed by track key so repeats collapse;
     * each value is {album, rev as a Double, file} for a later lookup.
     */
    private final Map<String, Object[]> waiting = new LinkedHashMap<>();
    /**
     * Volatile because worker jobs write it outside the lock and lastError reads it without one;
     * the empty string means no recorded error.
     */
    private volatile String error = "";
    private Thread worker;

    public ChadMusic(PublicKey publicKey, Path root, Audio audio, Net net, long capBytes, LongSupplier clock) {
        this(publicKey, root, audio, net, capBytes, clock, new ChadFetcher());
    }

    public ChadMusic(PublicKey publicKey, Path root, Audio audio, Net net, long capBytes, LongSupplier clock,
            ChadFetcher fetcher) {
        this.fetcher = fetcher;
        this.publicKey = publicKey;
        // Made absolute and normalized once so every path resolved from it shares the same prefix.
        this.root = root.toAbsolutePath().normalize();
        this.audio = audio;
        this.net = net;
        this.capBytes = capBytes;
        this.clock = clock;
        // A failure to create the folder is recorded in error but construction continues.
        try {
            Files.createDirectories(this.root);
        } catch (IOException e) {
            error = "cache folder: " + e.getMessage();
        }
        // Loads an earlier verified catalogue first so requests can be served before the first
        // network refresh completes.
        loadDiskCatalogue();
        ChadStore.cleanParts(this.root);
    }

    public String lastError() {
        return error;
    }

    public synchronized Catalogue catalogue() {
        return catalogue;
    }

    // -------------------------------------------------------- signed catalogue

    public Catalogue verify(String envelope) throws IOException {
        return parsePayload(ChadStore.verifyEnvelope(HEADER, "music", publicKey, envelope, MAX_CATALOGUE));
    }

    /**
     * One catalogue entry: file name, expected digest string, exact byte size and duration in ms,
     * all range-checked by parsePayload.
     */
    public static final class Track {
        public final String file;
        public final String sha256;
        public final long bytes;
        public final long ms;

        Track(String file, String sha256, long bytes, long ms) {
            this.file = file;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.ms = ms;
        }
    }

    /**
     * tracks keeps the catalogue's order, keyed by file name; lookup finds a track only when rev
     * equals the caller's rev.
     */
    public static final class Album {
        public final String id;
        public final long rev;
        public final String title;
        public final Map<String, Track> tracks = new LinkedHashMap<>();

        Album(String id, long rev, String title) {
            this.id = id;
            this.rev = rev;
            this.title = title;
        }
    }

    /**
     * stamp orders catalogues: refreshNow rejects one whose stamp is lower than the current one's.
     */
    public static final class Catalogue {
        public final long stamp;
        public final Map<String, Album> albums = new LinkedHashMap<>();

        Catalogue(long stamp) {
            this.stamp = stamp;
        }
    }

    /**
     * Any malformed field rejects the whole catalogue, not just one entry. Json yields numbers
     * only as Long, so the instanceof Long checks also reject strings, booleans and nested values.
     */
    static Catalogue parsePayload(String payload) throws IOException {
        if (!(Json.parse(payload) instanceof Map<?, ?> m))
            throw new IOException("Bad music catalogue");
        // Long.valueOf(1).equals rather than == so a missing schema, which reads as null, fails
        // the check instead of throwing.
        if (!Long.valueOf(1).equals(m.get("schema"))
                || !(m.get("catalogue") instanceof Long)
                || !(m.get("albums") instanceof List<?>))
            throw new IOException("Unsupported music catalogue");
        Catalogue c = new Catalogue((Long) m.get("catalogue"));
        for (Object o : (List<?>) m.get("albums")) {
            if (!(o instanceof Map<?, ?> a))
                throw new IOException("Bad album");
            Object id = a.get("id"), rev = a.get("rev"), title = a.get("title"), files = a.get("tracks");
            // An album needs a valid id, rev in 1..1,000,000,000, a string title and at most 999
            // track entries; a repeated id rejects the catalogue.
            if (!(id instanceof String) || !ALBUM.matcher((String) id).matches()
                    || !(rev instanceof Long) || (Long) rev < 1 || (Long) rev > 1_000_000_000L
                    || !(title instanceof String) || !(files instanceof List<?>)
                    || ((List<?>) files).size() > 999 || c.albums.containsKey(id))
                throw new IOException("Bad album entry");
            Album album = new Album((String) id, (Long) rev, (String) title);
            for (Object f : (List<?>) files) {
                if (!(f instanceof Map<?, ?> t))
                    throw new IOException("Bad track");
                Object file = t.get("file"), sha = t.get("sha256"), bytes = t.get("bytes"), ms = t.get("ms");
                // bytes must lie in 1..MAX_TRACK and ms in 1..86,400,000 (24 hours); a repeated
                // file name within one album rejects the catalogue.
                if (!(file instanceof String) || !FILE.matcher((String) file).matches()
                        || !(sha instanceof String) || !HEX.matcher((String) sha).matches()
                        || !(bytes instanceof Long) || (Long) bytes < 1 || (Long) bytes > MAX_TRACK
                        || !(ms instanceof Long) || (Long) ms < 1 || (Long) ms > 86_400_000L
                        || album.tracks.containsKey(file))
                    throw new IOException("Bad track entry");
                album.tracks.put((String) file, new Track((String) file, (String) sha, (Long) bytes, (Long) ms));
            }
            c.albums.put(album.id, album);
        }
        return c;
    }

    /**
     * Any read or verification failure leaves catalogue null unreported; validators load only
     * after the cached catalogue verifies, so conditional requests never carry validators without
     * a verified catalogue.
     */
    private void loadDiskCatalogue() {
        try {
            byte[] bytes = Files.readAllBytes(root.resolve("catalog.json"));
            catalogue = verify(new String(bytes, StandardCharsets.UTF_8));
            catalogueBytes = bytes;
            validators = ChadStore.loadValidators(root);
        } catch (Exception ignored) {
        }
    }

    /**
     * Two validator strings for conditional catalogue requests, null when unknown; always replaced
     * as a whole array so readers never see half an update.
     */
    volatile String[] validators = new String[]{null, null};

    /**
     * Runs as a fetcher job: downloads the catalogue conditionally, installs it under the lock,
     * then persists the bytes and their validators.
     */
    void refreshNow() {
        try {
            // Send no validators while there is no catalogue yet.
            String[] fresh = new String[2];
            byte[] bytes = net.getConditional(CATALOG_URL, MAX_CATALOGUE,
                    catalogue != null ? validators : new String[]{null, null}, fresh);
            // Null means not modified; without an in-memory catalogue there is nothing it could
            // refer to, so it counts as a failure.
            if (bytes == null) {
                if (catalogue == null)
                    throw new IOException("Unexpected 304");
                error = "";
                return;               // cached bytes are still authoritative
            }
            Catalogue parsed = verify(new String(bytes, StandardCharsets.UTF_8));
            synchronized (this) {
                // Only a lower stamp is rejected; an equal stamp is accepted and replaces the
                // current catalogue.
                if (catalogue != null && parsed.stamp < catalogue.stamp)
                    throw new IOException("An older music catalogue was received");
                catalogue = parsed;
                catalogueBytes = bytes;
                loadFailed = false;
                // Still inside the lock, so queued requests are resolved against the new catalogue
                // before any caller can add more.
                drainWaiting();
            }
            error = "";
            // Writing to a .part file and atomically moving it leaves catalog.json as either the
            // old or the new complete file.
            Path part = root.resolve("catalog.json.part");
            Files.write(part, bytes);
            Files.move(part, root.resolve("catalog.json"),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // Validators change only after the move succeeds, so a failed write leaves the old
            // validators paired with the old file.
            validators = fresh;
            ChadStore.saveValidators(root, fresh);
        } catch (Exception e) {
            error = "catalogue: " + e.getMessage();
            synchronized (this) {
                if (catalogue == null) {
                    loadFailed = true;
                    waiting.clear();
                }
            }
        } finally {
            // Cleared in every outcome so the next due maybeRefresh can queue again.
            synchronized (this) {
                refreshQueued = false;
            }
        }
    }

    /**
     * Caller holds the lock. Each queued request is looked up in the new catalogue; ones not
     * listed, already ready or already downloading are skipped, the rest start a download just as
     * request would. The queue is emptied either way.
     */
    private void drainWaiting() {
        for (Map.Entry<String, Object[]> w : waiting.entrySet()) {
            Object[] parts = w.getValue();
            Track track = lookup((String) parts[0], (Double) parts[1], (String) parts[2]);
            String tkey = w.getKey();
            if (track == null || ready.contains(tkey) || pending.contains(tkey))
                continue;
            failed.remove(tkey);
            pending.add(tkey);
            touched.put(tkey, clock.getAsLong());
            fetcher.submit(true, () -> fetch(tkey, track));
        }
        waiting.clear();
    }

    /** Queue a catalogue refresh if one is due. */
    public synchronized void startLoad() {
        maybeRefresh();
    }

    /**
     * True while there is no catalogue and no refresh has failed since the last one was queued.
     */
    private boolean loading() {
        return catalogue == null && !loadFailed;
    }

    /**
     * rev arrives as a double and must be a whole number in 1..1,000,000,000: NaN fails rev ==
     * Math.rint(rev), 2.5 fails because rint gives 2.0, and infinities fail the bounds.
     */
    private static boolean validArgs(String album, double rev, String file) {
        return album != null && file != null && ALBUM.matcher(album).matches()
                && FILE.matcher(file).matches()
                && rev == Math.rint(rev) && rev >= 1 && rev <= 1_000_000_000d;
    }

    private void maybeRefresh() {
        long now = clock.getAsLong();
        // The explicit Long.MIN_VALUE test keeps now - lastRefresh from overflowing on the first
        // call. Otherwise, with the last refresh at 1,000,000, now 1,599,999 does nothing and now
        // 1,600,000 queues one.
        if (refreshQueued || lastRefresh != Long.MIN_VALUE && now - lastRefresh < REFRESH_MS)
            return;
        lastRefresh = now;
        refreshQueued = true;
        // Clearing loadFailed puts state back to loading while the retry runs.
        loadFailed = false;
        fetcher.submit(true, this::refreshNow);
    }

    /**
     * Album "ost_1", rev 3, file "07.ogg" gives "ost_1/3/07.ogg"; given the ALBUM and FILE
     * patterns the key always names a file three levels below root.
     */
    private static String tkey(String album, long rev, String file) {
        return album + "/" + rev + "/" + file;
    }

    private Path path(String tkey) {
        return root.resolve(tkey);
    }

    /**
     * Null unless the arguments are valid, a catalogue is loaded, the album exists with exactly
     * this rev and it lists the file, so once the catalogue moves an album to a newer rev, old-rev
     * requests are unknown.
     */
    private Track lookup(String album, double rev, String file) {
        if (!validArgs(album, rev, file) || catalogue == null)
            return null;
        Album a = catalogue.albums.get(album);
        return a != null && a.rev == (long) rev ? a.tracks.get(file) : null;
    }

    // ---------------------------------------------------------- worker surface

    /**
     * missing, loading, fetching, ready or error. loading means the
     * catalogue is in flight -- ask again shortly.
     */
    public synchronized String state(String album, double rev, String file) {
        // Polling state also drives catalogue refreshes; the checks run in this order so an
        // invalid request reports missing even while the catalogue loads.
        maybeRefresh();
        if (!validArgs(album, rev, file))
            return "missing";
        if (catalogue == null)
            return loading() ? "loading" : "error";
        if (lookup(album, rev, file) == null)
            return "missing";
        String tkey = tkey(album, (long) rev, file);
        if (ready.contains(tkey))
            return "ready";
        if (pending.contains(tkey))
            return "fetching";
        if (failed.contains(tkey))
            return "error";
        return "missing";
    }

    /**
     * Returns true when the track is ready, already downloading, newly queued for download, or
     * parked in waiting until the catalogue arrives; otherwise false with error set.
     */
    public synchronized boolean request(String album, double rev, String file) {
        maybeRefresh();
        if (!validArgs(album, rev, file)) {
            error = "not in catalogue";
            return false;
        }
        if (catalogue == null) {
            if (!loading()) {
                error = "catalogue not loaded";
                return false;
            }
            // rev is boxed as a Double here, which drainWaiting casts back.
            waiting.put(tkey(album, (long) rev, file), new Object[]{album, rev, file});
            return true;
        }
        Track t = lookup(album, rev, file);
        if (t == null) {
            error = "not in catalogue";
            return false;
        }
        String tkey = tkey(album, (long) rev, file);
        // Touching before the ready check also refreshes the last-use time of tracks already
        // cached.
        touched.put(tkey, clock.getAsLong());
        if (ready.contains(tkey)) {
            error = "";
            return true;
        }
        if (pending.contains(tkey))
            return true;
        // A previously failed key is retried: it leaves failed and becomes pending before the job
        // is submitted.
        failed.remove(tkey);
        pending.add(tkey);
        fetcher.submit(true, () -> fetch(tkey, t));
        error = "";
        return true;
    }

    /**
     * Runs as a fetcher job without holding the lock, so callers are not blocked during the
     * download; the eviction callback and the final state change each take the lock.
     */
    void fetch(String tkey, Track t) {
        Path out = path(tkey);
        Path part = path(tkey + ".part");
        try {
            // Hands ChadStore.fetchVerified the URL, the final and .part paths, the expected size
            // and digest, and a callback that runs evict under the lock with this track's byte
            // count.
            ChadStore.fetchVerified(net, TRACK_BASE + tkey, out, part, t.bytes, t.sha256,
                    () -> {
                        synchronized (ChadMusic.this) {
                            evict(t.bytes);
                        }
                    });
            markReady(tkey);
        } catch (Exception e) {
            // Failure moves the key from pending to failed, where a later request or drainWaiting
            // retries it.
            synchronized (this) {
                pending.remove(tkey);
                failed.add(tkey);
                error = "download " + tkey + ": " + e.getMessage();
            }
        }
    }

    /**
     * Stamps the file's modification time with the same clock value stored in touched; failure to
     * set it is ignored.
     */
    private synchronized void markReady(String tkey) {
        pending.remove(tkey);
        failed.remove(tkey);
        ready.add(tkey);
        error = "";
        touched.put(tkey, clock.getAsLong());
        try {
            Files.setLastModifiedTime(path(tkey), FileTime.fromMillis(clock.getAsLong()));
        } catch (IOException ignored) {
        }
    }

    /**
     * Caller holds the lock. Tracks of open sessions are passed to ChadStore.evict as a membership
     * test along with capBytes, protectedBytes and touched; each id it returns leaves ready, so
     * state and open stop treating it as cached.
     */
    void evict(long protectedBytes) {
        Set<String> open = new HashSet<>();
        for (Session s : sessions.values())
            open.add(s.tkey);
        try {
            for (String id : ChadStore.evict(root, ".ogg", capBytes, protectedBytes, touched, open::contains))
                ready.remove(id);
        } catch (IOException e) {
            error = "cache scan: " + e.getMessage();
        }
    }

    /**
     * Lets tests run evict under the same lock the download callback takes.
     */
    public synchronized void evictForTest(long protectedBytes) {
        evict(protectedBytes);
    }

    static String sha256(Path file) throws Exception {
        return ChadStore.sha256(file);
    }

    static String hex(byte[] bytes) {
        return ChadStore.hex(bytes);
    }

    private void wake() {
    }

    public void manualWorker() {
        fetcher.manual();
    }

    public int runJobs() {
        return fetcher.runJobs();
    }

    // ------------------------------------------------------------- playback

    private static boolean finite(double... values) {
        for (double v : values)
            if (!Double.isFinite(v))
                return false;
        return true;
    }

    public synchronized boolean open(String key, String album, double rev, String file, double ms, boolean playing,
            double x, double y, double z, double volume) {
        try {
            // Only the key and numbers are checked here; album, rev and file are checked by lookup
            // through validArgs.
            if (key == null || !KEY.matcher(key).matches()
                    || !finite(rev, ms, x, y, z, volume)) {
                error = "bad arguments";
                return false;
            }
            Track t = lookup(album, rev, file);
            if (t == null) {
                error = "not in catalogue";
                return false;
            }
            String tkey = tkey(album, (long) rev, file);
            Session s = sessions.get(key);
            // Reopening the same key on the same track just resyncs the existing session.
            if (s != null && s.tkey.equals(tkey))
                return sync(key, ms, playing, x, y, z, volume);
            // A key moving to another track closes its old session first, which also frees its
            // slot before the limit check.
            if (s != null)
                close(key);
            if (sessions.size() >= MAX_SESSIONS) {
                error = "session limit";
                return false;
            }
            if (!ready.contains(tkey)) {
                error = "track not ready";
                return false;
            }
            Path out = path(tkey);
            // The cache file may be gone since it was marked ready, and NOFOLLOW_LINKS refuses a
            // symbolic link; either way the key leaves ready so the next request downloads it
            // again.
            if (!Files.isRegularFile(out, LinkOption.NOFOLLOW_LINKS)) {
                ready.remove(tkey);
                error = "track not ready";
                return false;
            }
            Session n = new Session(key, tkey, t.ms);
            try {
                n.sound = audio.createSound(out.toString());
                // The Audio implementation signals failure with a 0 handle.
                if (n.sound == 0)
                    throw new IOException("The game's audio player could not open this track");
                n.channel = audio.playPaused(n.sound);
                if (n.channel == 0)
                    throw new IOException("The game's audio player could not start");
                sessions.put(key, n);
                touched.put(tkey, clock.getAsLong());
                try {
                    Files.setLastModifiedTime(out, FileTime.fromMillis(clock.getAsLong()));
                } catch (IOException ignored) {
                }
            } catch (Throwable e) {
                // Stops and releases whatever was created before the failure; the rethrow reaches
                // the outer catch, which records it.
                dispose(n);
                throw e;
            }
            // sync does the first seek, pause, volume and position; when it fails it has already
            // closed the new session.
            if (!sync(key, ms, playing, x, y, z, volume))
                return false;
            error = "";
            return true;
        } catch (Throwable e) {
            fail(e);
            return false;
        }
    }

    public synchronized boolean sync(String key, double ms, boolean playing, double x, double y, double z,
            double volume) {
        Session s = key == null ? null : sessions.get(key);
        if (s == null || !finite(ms, x, y, z, volume))
            return false;
        try {
            // Clamps into the track: with s.ms = 180,000, a request of 200,000 becomes 179,999 and
            // -50 becomes 0.
            double clamped = Math.max(0, Math.min(ms, s.ms - 1));
            // When the channel is no longer playing, a new paused channel is made from the same
            // sound and a seek is forced.
            if (!audio.isPlaying(s.channel)) {
                s.channel = audio.playPaused(s.sound);
                if (s.channel == 0)
                    throw new IOException("The game's audio player could not resume this track");
                s.started = false;        // reseek after any re-create
            }
            // Seeks only on the first sync or when drift exceeds 350 ms: position 10,000 against a
            // target of 10,300 stays, against 10,400 seeks.
            if (!s.started || Math.abs(audio.position(s.channel) - clamped) > 350)
                audio.setPosition(s.channel, (long) clamped);
            s.started = true;
            audio.setPaused(s.channel, !playing);
            // Volume is clamped to 0..1; set3D gets 2 and 30 as its min and max distances.
            audio.setVolume(s.channel, (float) Math.max(0, Math.min(1, volume)));
            audio.set3D(s.channel, (float) x, (float) y, (float) z, 2f, 30f);
            touched.put(s.tkey, clock.getAsLong());
            return true;
        } catch (Throwable e) {
            // Any audio error is recorded and the session closed, so a session whose audio calls
            // failed is not left open.
            fail(e);
            close(key);
            return false;
        }
    }

    /**
     * stop and release are guarded separately so a failing stop still releases the sound; zero
     * handles were never created and are skipped.
     */
    private void dispose(Session s) {
        try {
            if (s.channel != 0)
                audio.stop(s.channel);
        } catch (Throwable ignored) {
        }
        try {
            if (s.sound != 0)
                audio.release(s.sound);
        } catch (Throwable ignored) {
        }
    }

    public synchronized void close(String key) {
        Session s = key == null ? null : sessions.remove(key);
        if (s != null)
            dispose(s);
    }

    public synchronized void closeAll() {
        // Iterates a copy because close removes entries from sessions.
        for (String key : new ArrayList<>(sessions.keySet()))
            close(key);
    }

    public synchronized int openCount() {
        return sessions.size();
    }

    private void fail(Throwable e) {
        // Unwraps one level of cause, records its class name and message, and prints it to
        // standard error.
        Throwable cause = e.getCause() == null ? e : e.getCause();
        error = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        System.err.println("[ChadMusic] " + error);
    }

    // --------------------------------------------------------------- helpers

    private static final class Session {
        /**
         * ms is the catalogue duration used to clamp seeks; sound and channel are Audio handles, 0
         * when absent; started is false until the first seek after a channel is created.
         */
        final String key, tkey;
        final long ms;
        long sound, channel;
        boolean started;

        Session(String key, String tkey, long ms) {
            this.key = key;
            this.tkey = tkey;
            this.ms = ms;
        }
    }

    /**
     * Handles are longs; open and sync treat a 0 from createSound or playPaused as failure.
     */
    public interface Audio {
        long createSound(String path) throws Exception;

        long playPaused(long sound) throws Exception;

        boolean isPlaying(long channel) throws Exception;

        long position(long channel) throws Exception;

        void setPosition(long channel, long ms) throws Exception;

        void setPaused(long channel, boolean paused) throws Exception;

        void setVolume(long channel, float volume) throws Exception;

        void set3D(long channel, float x, float y, float z, float min, float max) throws Exception;

        void stop(long channel);

        void release(long sound);
    }

    /**
     * getConditional fills newValidators with the values refreshNow stores for the next request.
     */
    public interface Net {
        byte[] getBytes(String url, long max) throws IOException;

        void download(String url, OutputStream sink, long max) throws IOException;

        /**
         * Conditional GET: null means not-modified. The default ignores the
         * validators, reports none back and always does a full fetch.
         */
        default byte[] getConditional(String url, long max, String[] validators, String[] newValidators)
                throws IOException {
            newValidators[0] = null;
            newValidators[1] = null;
            return getBytes(url, max);
        }
    }

    /**
     * Small JSON reader for the catalogue: objects become LinkedHashMap, arrays ArrayList, numbers
     * Long only, and i is the read cursor every step advances.
     */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) throws IOException {
            Json p = new Json(s);
            try {
                Object v = p.value(0);
                p.ws();
                if (p.i != s.length())
                    throw new IOException("Trailing JSON");
                return v;
            } catch (RuntimeException e) {
                throw new IOException("Bad JSON");
            }
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0)
                i++;
        }

        private Object value(int depth) throws IOException {
            // Depths 0 through 6 are allowed; a catalogue reaches 5 (root, albums list, album,
            // tracks list, track, field value).
            if (depth > 6)
                throw new IOException("JSON too deep");
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String key = str();
                    ws();
                    expect(':');
                    Object old = m.put(key, value(depth + 1));
                    if (old != null)
                        throw new IOException("Duplicate key");
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> a = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return a;
                }
                while (true) {
                    a.add(value(depth + 1));
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return a;
                }
            }
            if (c == '"')
                return str();
            // Literals match by prefix; a character glued after one is caught by the caller's next
            // expect or the trailing check.
            if (s.startsWith("true", i)) {
                i += 4;
                return true;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return false;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            if (c == '-')
                i++;
            while (i < s.length() && Character.isDigit(s.charAt(i)))
                i++;
            String n = s.substring(start, i);
            // Integers only, without leading zeros and at most 18 characters: "007" fails, and
            // 999,999,999,999,999,999 is the largest accepted value, below Long.MAX_VALUE, so
            // parseLong cannot overflow.
            if (n.isEmpty() || n.equals("-") || n.length() > 1 && n.charAt(0) == '0'
                    || n.length() > 18)
                throw new IOException("Bad number");
            // A fraction or exponent such as 1.5 or 1e3 rejects the number.
            if (i < s.length() && ".eE".indexOf(s.charAt(i)) >= 0)
                throw new IOException("Fractions are not allowed");
            return Long.parseLong(n);
        }

        private void expect(char c) throws IOException {
            if (s.charAt(i) != c)
                throw new IOException("Bad JSON");
            i++;
        }

        private String str() throws IOException {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"')
                    return b.toString();
                // Raw control characters below 32 are rejected; inside strings they must be
                // escaped.
                if (c < 32)
                    throw new IOException("Control character");
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                c = s.charAt(i++);
                switch (c) {
                    case '"' -> b.append('"');
                    case '\\' -> b.append('\\');
                    case '/' -> b.append('/');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> {
                        // Reads exactly four hex digits as one UTF-16 char, so a character outside
                        // the basic plane arrives as two escapes.
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> throw new IOException("Bad escape");
                }
            }
        }
    }
}
