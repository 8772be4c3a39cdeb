/*
 * Installs a Java agent with Byte Buddy that patches two game classes when they load, or
 * retransforms them if they are already loaded. After the Lua exposer's no-argument exposeAll
 * returns, it calls expose on three bridge classes. It also makes a static searchFolders(URI,
 * Path) method that returns a List skip its body when the Path does not exist, and return an empty
 * list instead. Install failures are only printed, so startup continues.
 */
package net.bridatia.media;

import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

public final class ChadMediaAgent {
    public static void premain(String arguments, Instrumentation instrumentation) {
        try {
            // Advice is inlined into existing methods without adding members, which is what allows
            // retransformation of classes that are already loaded.
            new AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
            .with(new AgentBuilder.Listener.Adapter() {
                public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                    System.out.println("[ChadMediaAgent] Failed to patch " + typeName + ": " + throwable);
                }

                public void onTransformation(TypeDescription description, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {
                    // Successful patches are printed only when the chad.media.verbose system
                    // property is set to any value.
                    if (System.getProperty("chad.media.verbose") != null) {
                        System.out.println("[ChadMediaAgent] Patched " + description.getName() + " (loaded=" + loaded + ")");
                    }
                }
            })
            .type(ElementMatchers.named("zombie.Lua.LuaManager$Exposer"))
            .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                builder.visit(Advice.to(MediaExposeAdvice.class)
                .on(ElementMatchers.named("exposeAll").and(ElementMatchers.takesArguments(0)))))
            .type(ElementMatchers.named("zombie.core.skinnedmodel.advancedanimation.AdvancedAnimator"))
            .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                builder.visit(Advice.to(SkipMissingFolderAdvice.class)
                .on(ElementMatchers.named("searchFolders")
                .and(ElementMatchers.isStatic())
                .and(ElementMatchers.takesArguments(URI.class, Path.class))
                .and(ElementMatchers.returns(List.class)))))
            .installOn(instrumentation);

            System.out.println("[ChadMediaAgent] Movie player exposure installed (+ missing anim folder skip).");

        } catch (Throwable throwable) {
            // Any Throwable here is caught and printed, so a failed install never stops the JVM
            // from starting.
            System.out.println("[ChadMediaAgent] not installed: " + throwable);
        }
    }

    public static final class MediaExposeAdvice {
        /**
         * With suppress set, an exception thrown by any bridge is swallowed, and exposeAll still
         * returns normally to its caller.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.This Object exposer) {
            // The bridges run in this order; the third still runs if the first two catch their own
            // failures.
            ChadMediaBridge.expose(exposer);
            ChadMusicBridge.expose(exposer);
            ChadCardsBridge.expose(exposer);
        }
    }

    public static final class SkipMissingFolderAdvice {
        /**
         * When enter returns true (the non-default value), the original method body is skipped and
         * the return slot holds null.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(1) Path path) {
            // A null path counts as present, so the original method runs unchanged.
            return path != null && !Files.exists(path);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter boolean absent, @Advice.Return(readOnly = false) List<String> result) {
            // readOnly=false lets this assignment replace the returned value; when the folder
            // exists, the original result passes through untouched.
            if (absent) result = new ArrayList<>();
        }
    }
}
