package net.bridatia.consoles;

import java.util.List;

/**
 * The Lua-exposed handle, injected into the game's Kahlua {@code env} as the global
 * {@code ChadConsole}. {@link ChadConsoleAgent} exposes the {@code public static}
 * methods below to every new Lua state.
 *
 * <p>The methods dispatch to a {@link SessionManager} that the agent installs;
 * before that (config missing, init failed) every call degrades to an inert
 * result — {@link #start} returns {@code -1} and {@link #texture} returns
 * {@code null} — so a broken install never breaks game start.
 */
public final class ChadConsole {
    public static final String VERSION = "0.5.0";

    /**
     * Each method reads this field once into a local, so the null check and the call that follows
     * both use the same manager even if install runs in between.
     */
    private static volatile SessionManager manager;
    /** Why {@link #manager} is null, when known. */
    private static volatile String initError = "";

    private ChadConsole() {}

    // ---- agent-side wiring --------------------------------------------------

    /** Installs the live manager (called by {@link ChadConsoleAgent}). */
    static void install(SessionManager live) {
        manager = live;
    }

    /** Stops every running session. Called before the Lua global is exposed again. */
    static void stopAllSessions() {
        SessionManager live = manager;
        if (live != null) {
            live.stopAll();
        }
    }

    /** Records an initialisation failure so the mod can surface it via {@link #lastError}. */
    static void installFailed(String reason) {
        initError = reason;
    }

    // ---- Lua surface --------------------------------------------------------

    /** True once the agent completed initialisation. */
    public static boolean isReady() {
        SessionManager live = manager;
        return live != null && live.isReady();
    }

    public static String version() {
        return VERSION;
    }

    /** The {@code system} values sessions accept, as a Lua table. */
    public static Object systems() {
        SessionManager live = manager;
        // With no manager, Lua still gets a table, but an empty one. It gets nil instead if the
        // table cannot be built.
        return ChadConsoleAgent.newTable(live == null ? List.of() : live.systems());
    }

    /** Starts a session; returns its id, or {@code -1} on failure (see {@link #lastError}). */
    public static int start(String system, String rom) {
        SessionManager live = manager;
        if (live == null) {
            // A reason already recorded by installFailed is kept; the generic text is used only
            // when none was recorded.
            if (initError.isEmpty()) {
                initError = "The game runner is not ready";
            }
            return -1;
        }
        return live.start(system, rom);
    }

    /** Absolute path of a ROM file in the host ROM pack, or "" if not installed. */
    public static String romPath(String ext, String slug) {
        try {
            SessionManager live = manager;
            return live == null ? "" : live.roms().pathFor(ext, slug);
        } catch (Throwable e) {
            return "";
        }
    }

    /** Whether a ROM is installed in the host ROM pack. */
    public static boolean romInstalled(String ext, String slug) {
        // This relies on romPath returning "" on every failure path, including when there is no
        // manager.
        return !romPath(ext, slug).isEmpty();
    }

    /**
     * Forces the ROM index to rescan on the next lookup, so a ROM installed
     * mid-session is found without waiting out the index's 2s TTL.
     */
    public static void refreshRoms() {
        try {
            SessionManager live = manager;
            if (live != null) {
                live.roms().refresh();
            }
        } catch (Throwable ignored) {
        }
    }

    /** The reason the most recent operation failed, as reported by the manager. */
    public static String lastError() {
        SessionManager live = manager;
        if (live != null) {
            return live.lastError();
        }
        // Without a manager, this reports the recorded init failure, or the generic text when
        // nothing was recorded.
        return initError.isEmpty() ? "The game runner is not ready" : initError;
    }

    /** The most recent failure reason recorded against session {@code id}, or "" if none. */
    public static String sessionError(int id) {
        SessionManager live = manager;
        // An id is only meaningful to a live manager, so without one every id reads as "no error".
        return live == null ? "" : live.errorOf(id);
    }

    public static void stop(int id) {
        SessionManager live = manager;
        if (live != null) {
            live.stop(id);
        }
    }

    public static void pause(int id, boolean paused) {
        SessionManager live = manager;
        if (live != null) {
            live.pause(id, paused);
        }
    }

    public static boolean isRunning(int id) {
        SessionManager live = manager;
        return live != null && live.isRunning(id);
    }

    /** Forwards an input value to the manager. */
    public static void input(int player, int bit) {
        SessionManager live = manager;
        if (live != null) {
            live.input(player, bit);
        }
    }

    /** The session's texture, or {@code null} when unavailable. */
    public static Object texture(int id) {
        SessionManager live = manager;
        return live == null ? null : live.texture(id);
    }

    public static int width(int id) {
        SessionManager live = manager;
        // Without a manager, width and height read 0 while aspect still returns a nonzero ratio.
        return live == null ? 0 : live.width(id);
    }

    public static int height(int id) {
        SessionManager live = manager;
        return live == null ? 0 : live.height(id);
    }

    public static double aspect(int id) {
        SessionManager live = manager;
        // The fallback is 4:3 (about 1.333), so callers never get a zero aspect before the manager
        // exists.
        return live == null ? 4.0 / 3.0 : live.aspect(id);
    }

    public static void setVolume(int id, double volume) {
        SessionManager live = manager;
        if (live != null) {
            live.setVolume(id, volume);
        }
    }

    public static void setWorldPosition(int id, double x, double y, double z) {
        SessionManager live = manager;
        if (live != null) {
            live.setWorldPosition(id, x, y, z);
        }
    }

    public static void setPositional(int id, boolean positional) {
        SessionManager live = manager;
        if (live != null) {
            live.setPositional(id, positional);
        }
    }

    /** Forces an immediate save for session {@code id}. */
    public static void saveNow(int id) {
        SessionManager live = manager;
        if (live != null) {
            live.saveNow(id);
        }
    }

    /** A diagnostics snapshot for session {@code id}, "none" without a manager. */
    public static String stats(int id) {
        SessionManager live = manager;
        return live == null ? "none" : live.stats(id);
    }
}
