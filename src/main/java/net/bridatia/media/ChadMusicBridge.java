/*
 * Connects a Lua scripting environment to one lazily built ChadMusic instance, registering a fixed
 * set of static methods as Lua globals and supplying the FMOD audio and HTTPS network adapters
 * that instance uses. expose finds a four-argument registration method on the exposer by
 * reflection, registers each matching method under a ChadMusic_ prefix, then builds the instance
 * through music() and starts its load. music() builds and caches that instance under the class
 * lock, and the Lua-facing methods turn any throwable into a fallback value. Setup failures are
 * kept in error and reported by lastError.
 */
package net.bridatia.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Set;

public final class ChadMusicBridge {
    /**
     * Cache size in MiB used when chad.music.cacheMiB is absent or not a number; music() clamps
     * whatever value it gets before converting it to bytes.
     */
    static final long DEFAULT_CACHE_MIB = 4096L;
    /**
     * Base64 of the big-endian RSA modulus; music() pairs it with exponent 65537 to build the
     * public key handed to ChadMusic.
     */
    static final String MODULUS = "4LIUgR6t/WU+SpOpesuSmLsPTYscw4G8q4NPyzFJE1GIiYTtRdOeN4F2zt2YAhCpw+q71NIxqfYBugtFbppiZUUD8ENCJAeDTgXhkj/o3kIYWaxlBBdDJE/R1Oe/Pe/p3M/m5VJ+RLC1vluwiblOgVCxUkcGSAs1DMLGoH+Sdd3feguE/FkRZgZsgYNfH/EvIpUeWp5LibN0LdnJjbIZIfc4/3opWI2QxNF4Yltd3040My2ED2MbwB2YdwdPpcCmLuNsjWdoY8J0vZJKXbMYcEoAA8EUJwUScCMzgVL7xg5F54CtwRvg1L3qWs0B57V1AJ0Behg3yKy+wIwtEFaMFXUIhQJ5n8yKVK7Nk9j0R7AK5pCQTkYyuvbOj2Onnpab6eXHGt8cEVhzJxPU61AJ4si1BXhkfilsefTRBPOZz1pAtBb3BfEcqJ4EPvobJ398b17rXLTmjhk93y1A9Q/gTVsMtn3GvQz8BcKx4E0DsMslqteSwgrOxQPPhBlDU3f3";
    /**
     * Only declared methods whose names appear here become Lua globals, so music and expose stay
     * reachable from Java alone.
     */
    private static final Set<String> EXPOSED = Set.of("apiVersion", "state", "request", "open", "sync", "close", "closeAll", "lastError");
    /**
     * Assigned only inside music() while holding the class lock; volatile so close, closeAll and
     * lastError can read it without locking, and it stays null after a failed build.
     */
    private static volatile ChadMusic instance;
    /**
     * Text of the last setup failure from expose or music(); starts empty and is what lastError
     * falls back to.
     */
    private static volatile String error = "";

    private ChadMusicBridge() {
    }

    public static void expose(Object exposer) {
        try {
            // A static field read with get(null); the resulting Lua environment is passed as the
            // second argument of every registration call.
            Object env = Class.forName("zombie.Lua.LuaManager").getField("env").get(null);
            Method expose = null;
            // Matches by name, four parameters and a Method as the third, taking the first public
            // method that fits rather than one fixed signature.
            for (Method method : exposer.getClass().getMethods()) {
                if (method.getName().equals("exposeGlobalClassFunction")
                    && method.getParameterCount() == 4
                    && method.getParameterTypes()[2] == Method.class) {
                    expose = method;
                    break;
                }
            }
            // Thrown so the catch below records the reason in error like any other setup failure.
            if (expose == null) throw new IOException("Lua exposure API is unavailable");
            for (Method method : ChadMusicBridge.class.getDeclaredMethods()) {
                if (EXPOSED.contains(method.getName())) {
                    // Arguments are the exposer, env, the owning class, the Method and the global
                    // name, so state is registered as ChadMusic_state.
                    expose.invoke(exposer, env, ChadMusicBridge.class, method, "ChadMusic_" + method.getName());
                }
            }
            System.out.println("[ChadMusic] client music API 1 exposed");
            // Builds the instance right after registration; if building fails, music() has already
            // stored the error and returns null, so no load starts.
            ChadMusic started = music();
            if (started != null) started.startLoad();
        } catch (Throwable t) {
            // Unwraps one level, so an InvocationTargetException from the reflective calls reports
            // the exception behind it.
            if (t.getCause() != null) t = t.getCause();
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            System.err.println("[ChadMusic] " + error);
        }
    }

    public static int apiVersion() {
        return 1;
    }

    /**
     * Prefers the instance's own non-empty error and otherwise returns the bridge's setup error,
     * which stays empty when setup succeeded.
     */
    public static String lastError() {
        ChadMusic current = instance;
        String value = current == null ? "" : current.lastError();
        return value.isEmpty() ? error : value;
    }

    /**
     * Synchronized so concurrent first calls build a single ChadMusic; later calls return the
     * cached instance before reading any property.
     */
    private static synchronized ChadMusic music() {
        if (instance != null) return instance;
        try {
            // The chad.music.root system property replaces the default location and skips the
            // reflective file-system lookup.
            String override = System.getProperty("chad.music.root");
            Path root;
            if (override != null) {
                root = Paths.get(override);
            } else {
                Class<?> zFS = Class.forName("zombie.ZomboidFileSystem");
                Object zomboid = zFS.getField("instance").get(null);
                // Default root is the host cache directory plus ChadMedia/music, with the
                // directory taken from the file-system singleton's getCacheDir.
                root = Paths.get((String) zFS.getMethod("getCacheDir").invoke(zomboid), "ChadMedia", "music");
            }
            long bytes;
            try { bytes = Long.parseLong(System.getProperty("chad.music.cacheMiB", String.valueOf(DEFAULT_CACHE_MIB))); }
            catch (NumberFormatException ignored) { bytes = DEFAULT_CACHE_MIB; }
            // Clamps the MiB value to 512..10240 and shifts left by 20 to get bytes: the default
            // 4096 gives 4,294,967,296, and a setting of 100 or a negative one is raised to 512
            // MiB, 536,870,912 bytes.
            long cacheBytes = Math.max(512L, Math.min(10240L, bytes)) << 20;
            // Signum 1 reads the decoded bytes as an unsigned magnitude, so a modulus whose first
            // bit is set does not become negative.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getDecoder().decode(MODULUS)), BigInteger.valueOf(65537)));
            // Reached only when every step above succeeded; on any throwable instance stays null,
            // error is set, and the next call tries again.
            instance = new ChadMusic(key, root, new FmodAudio(), new HttpNet(), cacheBytes,
                System::currentTimeMillis, ChadFetcher.shared());
        } catch (Throwable t) {
            if (t.getCause() != null) t = t.getCause();
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            System.err.println("[ChadMusic] " + error);
        }
        return instance;
    }

    public static String state(String album, double rev, String file) {
        // Returns "error" both when no instance could be built and when the instance itself
        // throws.
        try { ChadMusic music = music(); return music == null ? "error" : music.state(album, rev, file); }
        catch (Throwable t) { return "error"; }
    }

    /**
     * Lua numbers arrive as double, which is why rev is a double.
     */
    public static boolean request(String album, double rev, String file) {
        // False covers a missing instance, a refused request and any exception alike.
        try { ChadMusic music = music(); return music != null && music.request(album, rev, file); }
        catch (Throwable t) { return false; }
    }

    public static boolean open(
        String key, String album, double rev, String file,
        double ms, boolean playing, double x, double y, double z, double volume
    ) {
        // Lua supplies every number as a double; they are passed through unchanged, and any
        // failure yields false.
        try {
            ChadMusic music = music();
            return music != null
                && music.open(key, album, rev, file, ms, playing, x, y, z, volume);
        } catch (Throwable t) { return false; }
    }

    public static boolean sync(String key, double ms, boolean playing, double x, double y, double z, double volume) {
        // Same contract as open: false when there is no instance or the call throws.
        try { ChadMusic music = music(); return music != null && music.sync(key, ms, playing, x, y, z, volume); }
        catch (Throwable t) { return false; }
    }

    public static void close(String key) {
        // Reads the field instead of calling music(), so closing never triggers a build; with no
        // instance it does nothing.
        try { ChadMusic music = instance; if (music != null) music.close(key); }
        catch (Throwable ignored) {}
    }

    public static void closeAll() {
        // Like close, it never builds an instance and swallows any exception.
        try { ChadMusic music = instance; if (music != null) music.closeAll(); }
        catch (Throwable ignored) {}
    }

    /**
     * Maps ChadMusic.Audio onto static methods of fmod.javafmod, looked up by reflection on every
     * call, with numeric results unboxed through Number.
     */
    static final class FmodAudio implements ChadMusic.Audio {
        private static Number invoke(String name, Class<?>[] types, Object... args) throws Exception {
            return (Number) Class.forName("fmod.javafmod").getMethod(name, types).invoke(null, args);
        }

        @Override
        public long createSound(String path) throws Exception {
            return invoke("FMOD_System_CreateSound", new Class<?>[] {String.class, long.class}, path, 0x92L).longValue();
        }

        @Override
        public long playPaused(long sound) throws Exception {
            // Passing true starts the sound paused; setPaused is the call that later resumes it.
            return invoke("FMOD_System_PlaySound", new Class<?>[] {long.class, boolean.class}, sound, true).longValue();
        }

        @Override
        public boolean isPlaying(long channel) throws Exception {
            // Invoked directly instead of through invoke because this result is a Boolean, not a
            // Number.
            return (Boolean) Class.forName("fmod.javafmod")
                .getMethod("FMOD_Channel_IsPlaying", long.class)
                .invoke(null, channel);
        }

        @Override
        public long position(long channel) throws Exception {
            return invoke("FMOD_Channel_GetPosition", new Class<?>[] {long.class, int.class}, channel, 1).longValue();
        }

        @Override
        public void setPosition(long channel, long position) throws Exception {
            invoke("FMOD_Channel_SetPosition", new Class<?>[] {long.class, long.class}, channel, position);
        }

        @Override
        public void setPaused(long channel, boolean paused) throws Exception {
            invoke("FMOD_Channel_SetPaused", new Class<?>[] {long.class, boolean.class}, channel, paused);
        }

        @Override
        public void setVolume(long channel, float volume) throws Exception {
            invoke("FMOD_Channel_SetVolume", new Class<?>[] {long.class, float.class}, channel, volume);
        }

        @Override
        public void set3D(long channel, float x, float y, float z, float min, float max) throws Exception {
            // Position comes from x, y, z while the last three float arguments are fixed at zero;
            // the min and max distances are applied by the second call.
            invoke("FMOD_Channel_Set3DAttributes", new Class<?>[] {
                long.class, float.class, float.class, float.class, float.class, float.class, float.class
            }, channel, x, y, z, 0f, 0f, 0f);
            invoke("FMOD_Channel_Set3DMinMaxDistance", new Class<?>[] {long.class, float.class, float.class}, channel, min, max);
        }

        @Override
        public void stop(long channel) {
            // Errors are swallowed here and in release, which declare no checked exception, unlike
            // the other adapter methods.
            try { invoke("FMOD_Channel_Stop", new Class<?>[] {long.class}, channel); }
            catch (Exception ignored) {}
        }

        @Override
        public void release(long sound) {
            try { invoke("FMOD_Sound_Release", new Class<?>[] {long.class}, sound); }
            catch (Exception ignored) {}
        }
    }

    /**
     * HTTPS adapter for ChadMusic.Net limited to two URL prefixes, with no redirects, 15 s connect
     * and 60 s read timeouts, and every body capped at maxBytes both by the declared length and
     * while reading.
     */
    static final class HttpNet implements ChadMusic.Net {
        private HttpURLConnection open(String url, long maxBytes) throws IOException {
            // Rejects any URL outside the two allowed prefixes before a connection is opened.
            if (!url.startsWith("https://mediahost.example/media/music/") && !url.startsWith("https://mediahost.example/media/cards/")) {
                throw new IOException("Refusing URL");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Because redirects are not followed, a 3xx response never leaves the checked prefix
            // and fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("User-Agent", "ChadMediaAgent/1");
            // getResponseCode sends the request; any status other than 200 becomes an IOException.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            // An unknown length reads as -1 and passes this check, leaving the read loop to
            // enforce the limit.
            if (connection.getContentLengthLong() > maxBytes) throw new IOException("Response too large");
            return connection;
        }

        @Override
        public byte[] getBytes(String url, long maxBytes) throws IOException {
            try (InputStream input = open(url, maxBytes).getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                // After each chunk the running size is checked, so reading aborts once more than
                // maxBytes have arrived, holding at most one 16 KiB buffer beyond the limit.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    if (output.size() > maxBytes) throw new IOException("Response too large");
                }
                return output.toByteArray();
            }
        }

        /**
         * Conditional GET: validators carries the stored ETag and Last-Modified, newValidators
         * receives the server's on a 200, and null means the server reported no change.
         */
        @Override
        public byte[] getConditional(
            String url, long maxBytes, String[] validators, String[] newValidators
        ) throws IOException {
            if (!url.startsWith("https://mediahost.example/media/music/")
                && !url.startsWith("https://mediahost.example/media/cards/")) {
                throw new IOException("Refusing URL");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("User-Agent", "ChadMediaAgent/1");
            // Both values go through clean, so empty, overlong or non-printable validators are
            // never sent as headers.
            String etag = ChadStore.clean(validators[0]);
            String lastModified = ChadStore.clean(validators[1]);
            if (etag != null) connection.setRequestProperty("If-None-Match", etag);
            if (lastModified != null) connection.setRequestProperty("If-Modified-Since", lastModified);
            int status = connection.getResponseCode();
            // A 304 counts as unchanged only when a validator was actually sent; otherwise it
            // falls through to the status error.
            if (status == 304 && (etag != null || lastModified != null)) return null;
            if (status != 200) throw new IOException("HTTP " + status);
            if (connection.getContentLengthLong() > maxBytes) throw new IOException("Response too large");
            // Filled only on a 200 that passed the length check; each is null when the header is
            // absent.
            newValidators[0] = connection.getHeaderField("ETag");
            newValidators[1] = connection.getHeaderField("Last-Modified");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    if (output.size() > maxBytes) throw new IOException("Response too large");
                }
                return output.toByteArray();
            }
        }

        @Override
        public void download(String url, OutputStream output, long maxBytes) throws IOException {
            try (InputStream input = open(url, maxBytes).getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                // Counted before writing, so a chunk that crosses maxBytes never reaches output.
                long written = 0;
                int read;
                while ((read = input.read(buffer)) > 0) {
                    written += read;
                    if (written > maxBytes) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
            }
        }
    }
}
