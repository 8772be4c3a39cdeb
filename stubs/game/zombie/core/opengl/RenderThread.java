// Stand-in for the host game's render thread: not the game's code, only what the agents reach.
// The thread starts when the class is first used and runs the queued tasks in order.
package zombie.core.opengl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class RenderThread {
    private static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();
    public static Thread renderThread = start();

    private RenderThread() {}

    public static void queueInvokeOnRenderContext(Runnable task) {
        TASKS.add(task);
    }

    private static Thread start() {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    TASKS.take().run();
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, "RenderThread");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
