/*
 * Static entry points expose one lazily built ChadCards to the game's Lua environment. expose
 * finds the game's exposure function by reflection and binds each listed method under a
 * "ChadCards_" name, then starts the first catalogue load. Every entry point catches all
 * throwables and returns a fallback, so script callers see false, null or "error" instead of an
 * exception. GameTextures implements the Registrar by writing into the game's static texture
 * tables and restoring whatever a card displaced.
 */
package net.bridatia.media;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChadCardsBridge {
    /**
     * These are the only method names bound; each is exposed as ChadCards_ plus the name, for
     * example ChadCards_state.
     */
    private static final Set<String> EXPOSED = Set.of(
            "apiVersion", "has", "state", "request", "texture", "release",
            "lastError");
    /**
     * Built once by cards(); volatile because lastError and release read it without the lock.
     */
    private static volatile ChadCards instance;
    private static volatile String error = "";

    private ChadCardsBridge() {}

    @SuppressWarnings("unchecked")
    public static void expose(Object exposer) {
        try {
            Object env = Class.forName("zombie.Lua.LuaManager")
                    .getField("env").get(null);
            Method expose = null;
            // The expose function is matched by shape (four parameters, third a Method), not by
            // full signature.
            for (Method candidate : exposer.getClass().getMethods()) {
                // The first public method with this name, four parameters and a Method third
                // parameter is used.
                if (candidate.getName().equals("exposeGlobalClassFunction")
                        && candidate.getParameterCount() == 4
                        && candidate.getParameterTypes()[2] == Method.class) {
                    expose = candidate;
                    break;
                }
            }
            if (expose == null) {
                throw new IOException("Lua exposure API is unavailable");
            }
            // Declared methods include private ones, but only names in EXPOSED pass the filter.
            for (Method candidate : ChadCardsBridge.class.getDeclaredMethods()) {
                if (EXPOSED.contains(candidate.getName())) {
                    expose.invoke(exposer, env, ChadCardsBridge.class,
                            candidate, "ChadCards_" + candidate.getName());
                }
            }
            System.out.println("[ChadCards] client card API " + apiVersion()
                    + " exposed");
            // Building the instance here starts the first catalogue refresh at load time rather
            // than at the first script call.
            ChadCards cards = cards();
            if (cards != null) cards.startLoad();
        } catch (Throwable t) {
            Throwable u = t.getCause() == null ? t : t.getCause();
            error = u.getClass().getSimpleName() + ": " + u.getMessage();
            System.err.println("[ChadCards] " + error);
        }
    }

    public static int apiVersion() { return 1; }

    /**
     * The instance's message wins when non-empty; otherwise the bridge's own setup error is shown.
     */
    public static String lastError() {
        ChadCards c = instance;
        String local = c == null ? "" : c.lastError();
        return local.isEmpty() ? error : local;
    }

    /**
     * Megabytes of cache, defaulting to 1024 for a missing or unparsable value and clamped to 256
     * to 8192, so "100" gives 256 and "abc" gives 1024.
     */
    static long capMiB(String property) {
        long value = 1024;
        try { if (property != null) value = Long.parseLong(property.trim()); }
        catch (NumberFormatException ignored) {}
        return Math.max(256, Math.min(8192, value));
    }

    /**
     * On failure the instance stays null and the error is kept, so the next call tries again.
     */
    private static synchronized ChadCards cards() {
        if (instance != null) return instance;
        try {
            Path root;
            String forced = System.getProperty("chad.cards.root");
            // The system property overrides the game's cache folder, under which ChadMedia/cards
            // is used.
            if (forced != null) root = Paths.get(forced);
            else {
                Class<?> fs = Class.forName("zombie.ZomboidFileSystem");
                Object instance = fs.getField("instance").get(null);
                String cache = (String) fs.getMethod("getCacheDir").invoke(instance);
                root = Paths.get(cache, "ChadMedia", "cards");
            }
            long cap = capMiB(System.getProperty("chad.cards.cacheMiB"));
            // The RSA key uses the modulus shared with the music bridge and the public exponent
            // 65537.
            PublicKey key = KeyFactory
                    .getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.getDecoder()
                            .decode(ChadMusicBridge.MODULUS)),
                    BigInteger.valueOf(65537L)));
            // cap << 20 converts MiB to bytes, so 1024 becomes 1073741824.
            instance = new ChadCards(key, root, new GameTextures(),
                    new ChadMusicBridge.HttpNet(), cap << 20,
                    System::currentTimeMillis, ChadFetcher.shared());
        } catch (Throwable t) {
            Throwable u = t.getCause() == null ? t : t.getCause();
            error = u.getClass().getSimpleName() + ": " + u.getMessage();
            System.err.println("[ChadCards] " + error);
        }
        return instance;
    }

    public static boolean has(String id) {
        try { ChadCards c = cards(); return c != null && c.has(id); }
        catch (Throwable t) { return false; }
    }

    public static String state(String id) {
        try { ChadCards c = cards(); return c == null ? "error" : c.state(id); }
        catch (Throwable t) { return "error"; }
    }

    public static boolean request(String id) {
        try { ChadCards c = cards(); return c != null && c.request(id); }
        catch (Throwable t) { return false; }
    }

    public static Object texture(String id) {
        try { ChadCards c = cards(); return c == null ? null : c.texture(id); }
        catch (Throwable t) { return null; }
    }

    /** See ChadCards.release. */
    public static void release(String id) {
        // Reads the field directly, so a release never triggers construction.
        try { ChadCards c = instance; if (c != null) c.release(id); }
        catch (Throwable ignored) {}
    }

    /** Registers card textures in the game's texture tables via reflection. */
    static final class GameTextures implements ChadCards.Registrar {
        /**
         * The texture that held a name before a card took it (NONE when there was none), restored
         * on unregister. Only the first registration records it, so re-registering a card never
         * stores its own handle here.
         */
        private final Map<String, Object> displaced = new ConcurrentHashMap<>();
        /**
         * Marker for names that had no earlier texture, needed because ConcurrentHashMap refuses
         * null values.
         */
        private static final Object NONE = new Object();

        @SuppressWarnings("unchecked")
        @Override public Object register(String id, Path png) throws Exception {
            Class<?> texture = Class.forName("zombie.core.textures.Texture");
            Class<?> page = Class.forName("zombie.core.textures.TexturePackPage");
            Object handle = texture.getConstructor(String.class)
                    .newInstance(png.toString());
            // Name the texture after the card id.
            texture.getMethod("setName", String.class).invoke(handle, id);
            Map<Object, Object> subTextures = (Map<Object, Object>)
                    page.getField("subTextureMap").get(null);
            // put returns the texture the name held before; after recording it, the id is also
            // taken out of the game's nullTextures set.
            Object old = subTextures.put(id, handle);
            // Never orphan a previously registered texture.
            displaced.putIfAbsent(id, old == null ? NONE : old);
            ((Set<Object>) texture.getField("nullTextures").get(null)).remove(id);
            return handle;
        }

        @SuppressWarnings("unchecked")
        @Override public void unregister(String id) {
            try {
                Class<?> texture = Class.forName("zombie.core.textures.Texture");
                Map<Object, Object> subTextures = (Map<Object, Object>) Class
                        .forName("zombie.core.textures.TexturePackPage")
                        .getField("subTextureMap").get(null);
                // Removes the card's entry and calls forgetTexture, then puts back any displaced
                // texture; removing it from displaced lets the next registration record afresh.
                subTextures.remove(id);
                texture.getMethod("forgetTexture", String.class).invoke(null, id);
                Object old = displaced.remove(id);
                if (old != null && old != NONE) {
                    subTextures.put(id, old);
                }
            } catch (Throwable ignored) {}
        }
    }
}
