/*
 * Keeps a local cache of card images described by a signed catalogue, and hands ready images to
 * the game as textures. The catalogue is verified and parsed from catalog.json at construction,
 * then refreshed on the shared ChadFetcher worker at most once per cooldown. Each card id moves
 * through the queue, pending, ready and failed sets; ids requested before any catalogue exists are
 * parked in waiting and queued once a refresh succeeds. A request leads to pump and then fetch on
 * the worker, which writes root/set/rev/id.png. texture() then registers that file on the game
 * thread, while evict trims the cache without removing registered ids.
 */
package net.bridatia.media;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

public final class ChadCards {
    /**
     * Passed with the "cards" label to ChadStore.verifyEnvelope, which must accept the body before
     * any JSON is parsed.
     */
    public static final String HEADER = "Examplehold cards catalogue v1\n";
    public static final String CATALOG_URL =
            "https://mediahost.example/media/cards/catalog.json";
    public static final String CARD_BASE =
            "https://mediahost.example/media/cards/";

    // The ids are server-supplied, but the client is allowed to be paranoid:
    // an id is also a cache path component, a Lua argument, a registered
    // texture name and a URL segment, so it must be ASCII-trivial. Dots are
    // therefore forbidden too, which also rules out ".." and any traversal.
    public static final Pattern CARD = Pattern.compile("[A-Za-z0-9_]{1,64}");
    /**
     * Set ids become the first cache path component, so they use the card alphabet but stop at 32
     * characters.
     */
    public static final Pattern SET = Pattern.compile("[A-Za-z0-9_]{1,32}");

    // Size ceilings the client enforces on each card and on the catalogue.
    static final long MAX_CARD = 1048576L;
    /**
     * Here 4194304 bytes is 4 MiB, and it bounds both the network read and the envelope check;
     * MAX_CARD, 1 MiB, is the largest size a catalogue entry may declare.
     */
    static final long MAX_CATALOGUE = 4194304L;
    /**
     * 10 × 60 × 1000 = 600000 ms, that is ten minutes.
     */
    static final long REFRESH_MS = 10L * 60L * 1000L;
    /**
     * Applied separately to queue and to waiting.
     */
    public static final int MAX_QUEUED = 64;

    /**
     * Only texture() calls register and only release() calls unregister, both under this object's
     * lock.
     */
    public interface Registrar {
        /** Register a decoded card as the texture 'id'; return a handle. */
        Object register(String id, Path png) throws Exception;
        void unregister(String id);
    }

    /**
     * set and rev are copied from the enclosing set entry, so every card of one set shares a
     * revision; key() builds the cache path from them.
     */
    public static final class Card {
        public final String id, set, sha256;
        public final long rev, bytes;
        Card(String id, String set, long rev, String sha256, long bytes) {
            this.id = id; this.set = set; this.rev = rev;
            this.sha256 = sha256; this.bytes = bytes;
        }
    }

    /**
     * refreshNow refuses a catalogue whose stamp is lower than the one held; the map keeps
     * catalogue order.
     */
    public static final class Catalogue {
        public final long stamp;
        public final Map<String, Card> cards = new LinkedHashMap<>();
        Catalogue(long stamp) { this.stamp = stamp; }
    }

    private final PublicKey publicKey;
    private final Path root;
    private final Registrar registrar;
    private final ChadMusic.Net net;
    private final long capBytes;
    private final LongSupplier clock;
    private final ChadFetcher fetcher;
    /**
     * Ids waiting for a pump job, oldest first; each is also in pending, which additionally holds
     * ids whose fetch is running.
     */
    private final LinkedHashSet<String> queue = new LinkedHashSet<>();
    /**
     * Ids whose current-revision file has been fetched and verified.
     */
    private final Set<String> ready = new HashSet<>();
    private final Set<String> pending = new HashSet<>();
    private final Set<String> failed = new HashSet<>();
    /**
     * Texture handles by card id; eviction spares every revision of these ids.
     */
    private final Map<String, Object> registered = new HashMap<>();
    /**
     * Last-use times keyed by cache path, not by id, and handed to ChadStore.evict.
     */
    private final Map<String, Long> touched = new HashMap<>();
    private Catalogue catalogue;
    /**
     * Long.MIN_VALUE means no refresh has been started yet, so the first check never waits.
     */
    private long lastRefresh = Long.MIN_VALUE;
    /**
     * refreshQueued blocks a second refresh while one is queued or running; loadFailed is set only
     * when a refresh fails with no catalogue held.
     */
    private boolean refreshQueued, loadFailed;
    private final LinkedHashSet<String> waiting = new LinkedHashSet<>();
    /**
     * Validators for the conditional catalogue request, replaced as a whole array only after a new
     * catalogue is stored.
     */
    volatile String[] validators = new String[2];
    private volatile String error = "";

    public ChadCards(PublicKey key, Path root, Registrar registrar,
            ChadMusic.Net net, long capBytes, LongSupplier clock,
            ChadFetcher fetcher) {
        this.publicKey = key;
        // Normalised so every resolved cache key is joined to one fixed absolute path.
        this.root = root.toAbsolutePath().normalize();
        this.registrar = registrar;
        this.net = net;
        this.capBytes = capBytes;
        this.clock = clock;
        this.fetcher = fetcher;
        // A failure is recorded, not thrown, so the object is still built and later calls report
        // the error.
        try { Files.createDirectories(this.root); }
        catch (IOException e) { error = "cache folder: " + e.getMessage(); }
        // The cached file goes through the same signature check; if anything fails, catalogue
        // stays null and the first refresh sends empty validators, forcing a full download.
        try {
            catalogue = verify(new String(Files.readAllBytes(
                    this.root.resolve("catalog.json")), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        ChadStore.cleanParts(this.root);
    }

    public String lastError() { return error; }

    public synchronized Catalogue catalogue() { return catalogue; }

    public Catalogue verify(String body) throws IOException {
        String payload = ChadStore.verifyEnvelope(HEADER, "cards",
                publicKey, body, MAX_CATALOGUE);
        return parsePayload(payload);
    }

    /**
     * Rejects the whole catalogue on the first bad entry. For example
     * {"schema":1,"catalogue":7,"sets":[{"id":"base","rev":3,"cards":[{"id":"c1","sha256":…,"bytes":2048}]}]}
     * gives one Card c1 with stamp 7 and key base/3/c1.png.
     */
    static Catalogue parsePayload(String payload) throws IOException {
        Object root = ChadMusic.Json.parse(payload);
        if (!(root instanceof Map)) throw new IOException("Bad cards catalogue");
        Map<?, ?> m = (Map<?, ?>) root;
        // Integer JSON values are compared as Long, so the schema must be exactly 1.
        if (!Long.valueOf(1L).equals(m.get("schema"))
                || !(m.get("catalogue") instanceof Long)
                || !(m.get("sets") instanceof List))
            throw new IOException("Unsupported cards catalogue");
        Catalogue c = new Catalogue((Long) m.get("catalogue"));
        for (Object o : (List<?>) m.get("sets")) {
            if (!(o instanceof Map)) throw new IOException("Bad set");
            Map<?, ?> s = (Map<?, ?>) o;
            Object id = s.get("id"), rev = s.get("rev"), cards = s.get("cards");
            // rev must lie in 1 to 1000000000 and cards must be a list.
            if (!(id instanceof String) || !SET.matcher((String) id).matches()
                    || !(rev instanceof Long)
                    || (Long) rev < 1 || (Long) rev > 1_000_000_000L
                    || !(cards instanceof List))
                throw new IOException("Bad set entry");
            for (Object co : (List<?>) cards) {
                if (!(co instanceof Map)) throw new IOException("Bad card");
                Map<?, ?> cm = (Map<?, ?>) co;
                Object cid = cm.get("id"), sha = cm.get("sha256"),
                        bytes = cm.get("bytes");
                // A card id seen in any earlier set also fails, since ids are unique across the
                // whole catalogue.
                if (!(cid instanceof String)
                        || !CARD.matcher((String) cid).matches()
                        || !(sha instanceof String)
                        || !ChadStore.HEX.matcher((String) sha).matches()
                        || !(bytes instanceof Long)
                        || (Long) bytes < 1 || (Long) bytes > MAX_CARD
                        || c.cards.containsKey(cid))
                    throw new IOException("Bad card entry");
                c.cards.put((String) cid, new Card((String) cid, (String) id,
                        (Long) rev, (String) sha, (Long) bytes));
            }
        }
        return c;
    }

    /** Load the catalogue from the network (worker thread). */
    void refreshNow() {
        try {
            String[] out = new String[2];
            // With no catalogue held, fresh empty validators are sent so the server cannot answer
            // 304; out receives the new validators.
            byte[] body = net.getConditional(CATALOG_URL, MAX_CATALOGUE,
                    catalogue == null ? new String[2] : validators, out);
            // A null body means not modified, which is valid only when a catalogue is already in
            // memory.
            if (body == null) {
                if (catalogue == null) throw new IOException("Unexpected 304");
                error = "";
                return;
            }
            Catalogue fresh = verify(new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                // An equal stamp is accepted; only a smaller one is an error.
                if (catalogue != null && fresh.stamp < catalogue.stamp)
                    throw new IOException(
                            "An older cards catalogue was received");
                catalogue = fresh; loadFailed = false;
                // Parked ids present in the new catalogue and not already ready or pending are
                // queued, one pump job each; parked ids missing from it are dropped.
                for (String id : waiting) {
                    Card card = catalogue.cards.get(id);
                    if (card == null || ready.contains(id)
                            || pending.contains(id)) continue;
                    failed.remove(id); pending.add(id); queue.add(id);
                    fetcher.submit(false, this::pump);
                }
                waiting.clear();
            }
            error = "";
            // Written to a .part file and moved atomically so catalog.json is never half-written;
            // validators are saved only after the move, so they match the stored body.
            Path tmp = root.resolve("catalog.json.part");
            Files.write(tmp, body);
            Files.move(tmp, root.resolve("catalog.json"),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            validators = out;
            ChadStore.saveValidators(root, out);
        } catch (Exception e) {
            error = "catalogue: " + e.getMessage();
            // With no catalogue, a failure flips to the error state and drops parked requests;
            // with one, the old catalogue stays and only the message changes.
            synchronized (this) { if (catalogue == null) { loadFailed = true; waiting.clear(); } }
        } finally {
            // Runs on every path, including the 304 return, so the next maybeRefresh is not
            // blocked forever.
            synchronized (this) { refreshQueued = false; }
        }
    }

    // Refresh at most once per REFRESH_MS; success and failure share the
    // same cooldown.
    private void maybeRefresh() {
        // Example: lastRefresh 1000000 and now 1300000 differ by 300000 < 600000, so nothing
        // happens; at 1600000 a refresh is submitted. Resetting loadFailed makes state() report
        // "loading" again while it runs.
        long now = clock.getAsLong();
        if (refreshQueued
                || (lastRefresh != Long.MIN_VALUE
                    && now - lastRefresh < REFRESH_MS)) {
            return;
        }
        lastRefresh = now;
        refreshQueued = true;
        loadFailed = false;
        fetcher.submit(false, this::refreshNow);
    }

    private Card lookup(String id) {
        if (id == null || !CARD.matcher(id).matches()) return null;
        return catalogue == null ? null : catalogue.cards.get(id);
    }

    /**
     * Set base, rev 3, id c1 gives "base/3/c1.png"; a new revision gives a new path, so the old
     * file stays until evicted.
     */
    private static String key(Card c) {
        return c.set + "/" + c.rev + "/" + c.id + ".png";
    }

    // Recovers the card id from a cache key of the form set/rev/id.png.
    private static String idOfKey(String key) {
        // "base/3/c1.png" gives "c1"; it relies on the four-character ".png" suffix that key()
        // always adds.
        String name = key.substring(key.lastIndexOf('/') + 1);
        return name.substring(0, name.length() - 4);
    }

    public synchronized boolean has(String id) {
        maybeRefresh();
        return lookup(id) != null;
    }

    /** Ensure a refresh has started without checking any card. */
    public synchronized void startLoad() { maybeRefresh(); }

    /** Still waiting on the first catalogue. */
    private boolean loading() {
        return catalogue == null && !loadFailed;
    }

    /**
     * Checks run in precedence order: a bad id, then catalogue state, then ready, fetching, error
     * and, last, "missing".
     */
    public synchronized String state(String id) {
        maybeRefresh();
        if (id == null || !CARD.matcher(id).matches()) return "uncatalogued";
        if (catalogue == null)
            return loading() ? "loading" : "error";
        if (lookup(id) == null) return "uncatalogued";
        if (ready.contains(id)) return "ready";
        if (pending.contains(id)) return "fetching";
        if (failed.contains(id)) return "error";
        return "missing";
    }

    /** Ensure a card is, or is on its way to, local. Low priority. */
    public synchronized boolean request(String id) {
        maybeRefresh();
        if (id == null || !CARD.matcher(id).matches()) {
            error = "not in catalogue";
            return false;
        }
        if (catalogue == null) {
            if (!loading()) { error = "catalogue not loaded"; return false; }
            // A repeat request for a parked id succeeds without using another slot.
            if (waiting.contains(id)) return true;
            if (waiting.size() >= MAX_QUEUED) {
                error = "card queue full"; return false;
            }
            waiting.add(id); return true;
        }
        Card card = lookup(id);
        if (card == null) { error = "not in catalogue"; return false; }
        // Recency is updated even when the card is already ready, so eviction sees the use.
        touched.put(key(card), clock.getAsLong());
        // An id that is already ready or pending is not queued again and does not count against
        // the cap.
        if (ready.contains(id) || pending.contains(id)) { error = ""; return true; }
        if (queue.size() >= MAX_QUEUED) { error = "card queue full"; return false; }
        failed.remove(id); pending.add(id); queue.add(id);
        // One pump job per queued id; each job takes the oldest id, so jobs and ids stay matched
        // in number.
        fetcher.submit(false, this::pump);
        error = "";
        return true;
    }

    /**
     * The lock is held only to dequeue; the download runs outside it so game-thread calls are not
     * blocked. If release() emptied the queue, or the id has since left the catalogue, nothing is
     * fetched.
     */
    void pump() {
        Card card;
        synchronized (this) {
            Iterator<String> it = queue.iterator();
            if (!it.hasNext()) return;
            String id = it.next();
            it.remove();
            card = catalogue == null ? null : catalogue.cards.get(id);
            if (card == null) { pending.remove(id); return; }
        }
        fetch(card);
    }

    void fetch(Card card) {
        Path dest = root.resolve(key(card));
        Path part = root.resolve(key(card) + ".part");
        try {
            // card.bytes is passed to the eviction callback so that room for this card is made
            // before the file lands.
            ChadStore.fetchVerified(net, CARD_BASE + key(card), dest, part,
                    card.bytes, card.sha256, () -> evict(card.bytes));
            synchronized (this) {
                pending.remove(card.id);
                failed.remove(card.id); ready.add(card.id); error = "";
                // The file time comes from the injected clock; failing to set it still leaves the
                // card ready.
                try { Files.setLastModifiedTime(dest,
                        FileTime.fromMillis(clock.getAsLong())); }
                catch (IOException ignored) {}
            }
        } catch (Exception e) {
            synchronized (this) {
                pending.remove(card.id); failed.add(card.id);
                error = "download " + card.id + ": " + e.getMessage();
            }
        }
    }

    /** LRU by touch; registered textures are never deleted out from under
     *  the game. */
    void evict(long protectedBytes) {
        // Runs under the lock so ready stays consistent with the files. Registered cards are never
        // deleted, and a deleted current-revision file takes its id out of ready so texture() will
        // not look for it; an older revision's file goes without touching ready.
        synchronized (this) {
            try {
                // The predicate matches by id, so every revision of a registered id is spared.
                for (String deleted : ChadStore.evict(root, ".png", capBytes,
                        protectedBytes, touched,
                        key -> registered.containsKey(idOfKey(key)))) {
                    Card card = lookup(idOfKey(deleted));
                    // If base/3/c1.png is current and base/2/c1.png is deleted, c1 stays ready;
                    // deleting base/3/c1.png, or the file of an uncatalogued id, removes it from
                    // ready.
                    if (card == null || key(card).equals(deleted)) ready.remove(idOfKey(deleted));
                }
            } catch (IOException e) {
                error = "cache scan: " + e.getMessage();
            }
        }
    }

    /**
     * Runs the same locked eviction directly, without the cap reserving space for an incoming
     * card.
     */
    public void evictForTest(long protectedBytes) { evict(protectedBytes); }

    /** The game-thread-bound part of card display: register the decoded PNG
     *  as a texture. Anything failing here has already been re-verified, but
     *  the game still decides whether this particular PNG is displayable.
     *  Must not be called on a ChadFetcher worker thread. */
    public synchronized Object texture(String id) {
        // Refuses worker-thread callers and records why.
        if (fetcher.onWorkerThread()) {
            error = "texture() called off the game thread";
            return null;
        }
        Card card = lookup(id);
        if (card == null) return null;
        // An existing handle is returned without looking at the file, which eviction never removes
        // for registered ids.
        Object handle = registered.get(id);
        if (handle != null) {
            touched.put(key(card), clock.getAsLong());
            return handle;
        }
        if (!ready.contains(id)) return null;
        Path png = root.resolve(key(card));
        // A symbolic link is not accepted as the card file.
        if (!Files.isRegularFile(png, LinkOption.NOFOLLOW_LINKS)) {
            // The file is gone; the next request() downloads it again.
            ready.remove(id);
            return null;
        }
        try {
            handle = registrar.register(id, png);
            if (handle == null)
                throw new IOException("the game could not load this card");
            registered.put(id, handle);
            touched.put(key(card), clock.getAsLong());
            return handle;
        } catch (Throwable e) {
            // Unwraps one level, for example a reflective wrapper, so the message names the game's
            // own exception.
            Throwable u = e.getCause() == null ? e : e.getCause();
            error = u.getClass().getSimpleName() + ": " + u.getMessage();
            return null;
        }
    }

    /**
     * Drop an id's registered texture and cancel its queued request. The
     * file stays in the cache; an in-flight fetch still finishes into it.
     */
    public synchronized void release(String id) {
        if (id == null || !CARD.matcher(id).matches()) return;
        waiting.remove(id);
        // Only a still-queued id leaves pending; an in-flight one stays pending until fetch
        // finishes.
        if (queue.remove(id)) pending.remove(id);
        if (registered.remove(id) != null) {
            // The handle is already removed before unregistering, so the id can be registered
            // again even if unregister throws.
            try { registrar.unregister(id); } catch (Throwable ignored) {}
        }
    }

    /**
     * Drains fetcher jobs on the calling thread.
     */
    void fetcherRun() { fetcher.runJobs(); }

    public synchronized int queuedCount() { return queue.size(); }
    public synchronized int registeredCount() { return registered.size(); }
}
