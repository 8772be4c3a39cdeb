// Stand-in for the host game's Lua manager: not the game's code, only what the agents reach.
package zombie.Lua;

import java.lang.reflect.Method;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.Platform;

public final class LuaManager {
    public static KahluaTable env;
    public static Platform platform;

    private LuaManager() {}

    public static class Exposer {
        /** The game exposes its own classes here; the agents add theirs when it returns. */
        public void exposeAll() {
        }

        /** Stores the static method as a Lua function under {@code name}. */
        public void exposeGlobalClassFunction(KahluaTable table, Class<?> owner, Method method, String name) {
            table.rawset(name, method);
        }
    }
}
