/*
 * Checks what a single exposeAll on a fresh Lua state leaves in LuaManager.env: the console table,
 * the version functions of the three media APIs, and the animation folder search. The @BeforeAll
 * step has to run before the tests because every test reads the environment that exposeAll filled
 * in. With no console manager installed, the console functions still exist, but each call that
 * needs the game runner fails with a fixed reason.
 */
package net.bridatia;

import static net.bridatia.GameHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.core.skinnedmodel.advancedanimation.AdvancedAnimator;

/** Both agent jars on this JVM's -javaagent, joined to the game stand-in by exposeAll. */
class AgentIT {
    @BeforeAll
    static void exposeAll() {
        // One Lua state serves the whole class, and later tests find the exposed tables only
        // because this step ran first.
        GameHarness.newLuaState().exposeAll();
    }

    @Test
    void consoleAgentExposesAnInertTableWhenAPropertyIsMissing() throws Exception {
        // The table is built even without a configured property file, each listed name maps to a
        // Method, and install is not exposed.
        KahluaTable table = assertInstanceOf(KahluaTable.class, LuaManager.env.rawget("ChadConsole"));
        for (String name : List.of("version", "isReady", "systems", "romPath", "start", "stop", "texture", "stats")) {
            assertInstanceOf(Method.class, table.rawget(name), name);
        }
        assertEquals(null, table.rawget("install"));
        assertEquals("0.5.0", call("ChadConsole.version"));
        assertEquals(false, call("ChadConsole.isReady"));
        assertEquals("The game runner is not set up", call("ChadConsole.lastError"));
        // Calls that cannot work return a failure value instead of throwing: start gives -1, and
        // lastError keeps the same reason as before.
        assertEquals(-1, call("ChadConsole.start", "nes", "/nowhere.nes"));
        assertEquals("The game runner is not set up", call("ChadConsole.lastError"));
    }

    @Test
    void mediaAgentExposesItsThreeApis() throws Exception {
        assertEquals(1, call("ChadMedia_apiVersion"));
        assertEquals(1, call("ChadMusic_apiVersion"));
        assertEquals(1, call("ChadCards_apiVersion"));
    }

    @Test
    void missingAnimFolderGivesAnEmptyList() throws Exception {
        Path missing = Path.of("target", "no-such-anims");
        // A folder that does not exist gives an empty list, not an exception, and a folder that
        // exists lists its file names, here only walk.xml.
        assertEquals(List.of(), AdvancedAnimator.searchFolders(missing.toUri(), missing));
        Path present = Files.createDirectories(Path.of("target", "it-anims"));
        Files.writeString(present.resolve("walk.xml"), "");
        assertEquals(List.of("walk.xml"), AdvancedAnimator.searchFolders(present.toUri(), present));
    }
}
