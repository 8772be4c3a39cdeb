package net.bridatia;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.Platform;
import zombie.Lua.LuaManager;

/** Calls exposed functions the way the game's Lua does, through the env the game stand-in holds. */
public final class GameHarness {
    private GameHarness() {}

    /** A new Lua state, as the game builds one before {@code exposeAll}. */
    public static LuaManager.Exposer newLuaState() {
        LuaManager.platform = new Platform();
        LuaManager.env = LuaManager.platform.newTable();
        return new LuaManager.Exposer();
    }

    /** Calls {@code Table.function} or a global {@code function}. */
    public static Object call(String name, Object... args) throws Exception {
        KahluaTable table = LuaManager.env;
        int dot = name.indexOf('.');
        if (dot > 0) {
            table = (KahluaTable) table.rawget(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        Object function = table.rawget(name);
        if (!(function instanceof Method method)) {
            throw new AssertionError("not exposed: " + name);
        }
        return method.invoke(null, args);
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
