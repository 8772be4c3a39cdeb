// Stand-in for the host game's start: not the game's code. It does the host's part for the agents
// (render thread, Lua env, exposeAll, the anim folder search), then calls one exposed Lua function
// per line of standard input and prints one result line for each.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.Platform;
import zombie.Lua.LuaManager;
import zombie.core.opengl.RenderThread;
import zombie.core.skinnedmodel.advancedanimation.AdvancedAnimator;

public final class GameStart {
    public static void main(String[] args) throws Exception {
        System.out.println("[game] render thread " + RenderThread.renderThread.getName() + " started");
        LuaManager.platform = new Platform();
        LuaManager.env = LuaManager.platform.newTable();
        LuaManager.Exposer exposer = new LuaManager.Exposer();
        exposer.exposeAll();
        Path anims = Path.of("target", "game", "media", "anims");
        try {
            System.out.println("[game] anims " + AdvancedAnimator.searchFolders(anims.toUri(), anims));
        } catch (Exception e) {
            System.out.println("[game] anims failed: " + e);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.equals("exposeAll")) {
                    exposer.exposeAll();
                    System.out.println("= nil");
                } else {
                    Object result = call(line.split(" +"));
                    System.out.println("= " + (result == null ? "nil" : result));
                }
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    /** {@code Table.function args...} or {@code function args...}, as Lua would call it. */
    private static Object call(String[] words) throws Exception {
        String name = words[0];
        KahluaTable table = LuaManager.env;
        int dot = name.indexOf('.');
        if (dot > 0) {
            if (!(table.rawget(name.substring(0, dot)) instanceof KahluaTable inner)) {
                throw new IllegalArgumentException("no table " + name.substring(0, dot));
            }
            table = inner;
            name = name.substring(dot + 1);
        }
        if (!(table.rawget(name) instanceof Method function)) {
            throw new IllegalArgumentException("no function " + words[0]);
        }
        Class<?>[] types = function.getParameterTypes();
        if (types.length != words.length - 1) {
            throw new IllegalArgumentException(words[0] + " takes " + types.length + " arguments");
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(words[i + 1], types[i]);
        }
        return function.invoke(null, values);
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class) {
            return Integer.parseInt(word);
        }
        if (type == double.class) {
            return Double.parseDouble(word);
        }
        if (type == boolean.class) {
            if (!word.equals("true") && !word.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + word);
            }
            return Boolean.valueOf(word);
        }
        return word.equals("\"\"") ? "" : word;
    }
}
