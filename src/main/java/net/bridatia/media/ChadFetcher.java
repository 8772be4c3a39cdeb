package net.bridatia.media;

import java.util.ArrayDeque;

/** One worker, two lanes: urgent jobs run before low-priority ones. */
public final class ChadFetcher {
    private final ArrayDeque<Runnable> high = new ArrayDeque<>();
    private final ArrayDeque<Runnable> low = new ArrayDeque<>();
    /**
     * Created lazily on the first submit and run as a daemon, so it never keeps the JVM alive.
     */
    private Thread worker;
    private boolean auto = true;
    private volatile String error = "";

    private static final ChadFetcher SHARED = new ChadFetcher();

    public static ChadFetcher shared() { return SHARED; }

    /** Stop spawning a worker; jobs run only via runJobs(). */
    public void manual() { synchronized (this) { auto = false; } }

    public String lastError() { return error; }
    /**
     * False until a worker exists, and always false in manual mode.
     */
    public boolean onWorkerThread() { return Thread.currentThread() == worker; }

    public synchronized void submit(boolean urgent, Runnable job) {
        (urgent ? high : low).add(job);
        if (auto && worker == null) {
            worker = new Thread(this::loop, "ChadMedia-fetch");
            worker.setDaemon(true);
            worker.start();
        }
        // Wakes take() when it is waiting on an empty queue.
        notifyAll();
    }

    private synchronized Runnable poll() {
        Runnable job = high.poll();
        return job != null ? job : low.poll();
    }

    public int runJobs() {
        // Runs on the caller until both lanes are empty, including jobs submitted meanwhile.
        // Exceptions propagate here, unlike in loop().
        int done = 0;
        Runnable job;
        while ((job = poll()) != null) {
            job.run();
            done++;
        }
        return done;
    }

    private synchronized Runnable take() throws InterruptedException {
        Runnable job;
        // The urgent lane drains completely before any low job runs. In manual mode the worker
        // takes nothing more; runJobs does.
        while (!auto || (job = high.isEmpty() ? low.poll() : high.poll()) == null) {
            wait();
        }
        return job;
    }

    private void loop() {
        for (;;) {
            try {
                take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                error = "worker: " + t;
            }
        }
    }
}
