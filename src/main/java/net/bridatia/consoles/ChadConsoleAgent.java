package net.bridatia.consoles;

import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Java agent that puts the {@code ChadConsole} global into the game's Kahlua
 * {@code env}, exposing the {@link ChadConsole} {@code public static} API.
 *
 * <p>The agent argument is the path to {@code ChadConsole.properties}. It
 * advises the exit of {@code zombie.Lua.LuaManager$Exposer.exposeAll()}; the
 * advice reflectively calls the Exposer's {@code exposeGlobalClassFunction}
 * for each public static method of {@link ChadConsole} and stores the
 * resulting table as {@code ChadConsole} in {@code LuaManager.env}.
 *
 * <p>The transformation uses {@code RETRANSFORMATION} with class format
 * changes disabled, so an already-loaded {@code Exposer} can be advised too.
 */
public final class ChadConsoleAgent {

    /** Agent log output (stderr). */
    static final PrintStream LOG = System.err;

    /**
     * This is set only after a SessionManager was built and installed. It stays null when
     * configure failed, and then no FMOD loader is attached.
     */
    private static volatile SessionManager.Options pendingOptions;
    /**
     * This is captured on each expose and used by newTable; it is null until the first exposeAll
     * exit runs.
     */
    private static volatile Object platform;

    public static void premain(String args, Instrumentation inst) {
        // Configuration runs before the transformer is installed, so the manager and options
        // already exist when exposeAll first exits.
        configure(args);

        // Retransformation cannot add fields or methods, so class format changes are disabled. An
        // already-loaded Exposer is then advised with inline code only.
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.named("zombie.Lua.LuaManager$Exposer"))
                .transform((b, td, cl, module, pd) -> b.visit(Advice.to(ExposeAdvice.class)
                        .on(ElementMatchers.named("exposeAll"))))
                .installOn(inst);
        LOG.println("[ChadConsole] agent installed");
    }

    /** Installs the session manager; on failure it stays unset and the reason is recorded. */
    private static void configure(String args) {
        try {
            if (args == null || args.isBlank()) {
                throw new IllegalArgumentException("agent argument (ChadConsole.properties) missing");
            }
            Config config = Config.load(Path.of(args.trim()));
            SessionManager.Options options = new SessionManager.Options();
            // The manager is installed before pendingOptions is set. If the SessionManager
            // constructor throws, both stay unset.
            ChadConsole.install(new SessionManager(config, options));
            pendingOptions = options;
        } catch (Throwable t) {
            LOG.println("[ChadConsole] not configured: " + t);
            // This is the text ChadConsole.lastError reports while there is no manager.
            ChadConsole.installFailed("The game runner is not set up");
        }
    }

    /**
     * Builds a 1-based Kahlua array table from a list, via reflection on the
     * Kahlua classes and the platform captured at expose time. Returns null on
     * failure.
     */
    static Object newTable(List<String> values) {
        try {
            Object table = Class.forName("se.krka.kahlua.vm.Platform").getMethod("newTable").invoke(platform);
            Method rawset = Class.forName("se.krka.kahlua.vm.KahluaTable")
                    .getMethod("rawset", Object.class, Object.class);
            for (int i = 0; i < values.size(); i++) {
                // Keys are boxed doubles so Lua sees a 1-based array: ["nes", "gb"] becomes {1.0
                // -> "nes", 2.0 -> "gb"}.
                rawset.invoke(table, (double) (i + 1), values.get(i));
            }
            return table;
        } catch (Throwable t) {
            LOG.println("[ChadConsole] table failed: " + t);
            return null;
        }
    }

    /**
     * Body of the {@code exposeAll} advice: expose {@link ChadConsole}'s public
     * static methods as a global on the game's env. Never throws.
     */
    public static void expose(Object target) {
        // Throwables are caught so a failure here never escapes exposeAll and the game's own Lua
        // setup still completes.
        try {
            exposeUnchecked(target);
        } catch (Throwable t) {
            LOG.println("[ChadConsole] expose failed: " + t);
            t.printStackTrace(LOG);
        }
    }

    private static void exposeUnchecked(Object target) throws Exception {
        // A new Lua state is being built; stop sessions left over from the previous one.
        ChadConsole.stopAllSessions();
        // Game classes are resolved through the Exposer's own classloader.
        ClassLoader gameLoader = target.getClass().getClassLoader();
        // Resolve the game's texture classes through the game's classloader.
        FrameTexture.init(gameLoader);
        // Hand the settings a loader that pulls FMOD from the game's classloader.
        SessionManager.Options options = pendingOptions;
        if (options != null) {
            // FMOD is not loaded here; the supplier defers it until the session settings call it.
            options.fmodLoader = () -> WorldAudio.GameFmod.load(gameLoader);
        }

        Class<?> kahluaTable = Class.forName("se.krka.kahlua.vm.KahluaTable");
        Class<?> luaManager = Class.forName("zombie.Lua.LuaManager");
        Object env = luaManager.getField("env").get(null);
        platform = luaManager.getField("platform").get(null);

        Object table = Class.forName("se.krka.kahlua.vm.Platform").getMethod("newTable").invoke(platform);
        Method exposeFn = target.getClass().getMethod(
                "exposeGlobalClassFunction", kahluaTable, Class.class, Method.class, String.class);
        // getDeclaredMethods also returns the package-private wiring methods. The public-static
        // filter keeps install and stopAllSessions out of Lua. The method name becomes the Lua
        // key.
        for (Method m : ChadConsole.class.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
                exposeFn.invoke(target, table, ChadConsole.class, m, m.getName());
            }
        }
        kahluaTable.getMethod("rawset", Object.class, Object.class).invoke(env, "ChadConsole", table);
        LOG.println("[ChadConsole] Lua global ChadConsole exposed");
    }

    /**
     * Advice on {@code exposeAll}: after the exposers run, put the {@code ChadConsole}
     * global on the env. {@code @Advice.This} passes the {@code Exposer}.
     */
    public static final class ExposeAdvice {
        /**
         * This runs after exposeAll's body, on every call, so the ChadConsole global is set after
         * the game's own globals each time.
         */
        @Advice.OnMethodExit
        public static void exit(@Advice.This Object target) {
            expose(target);
        }
    }
}
