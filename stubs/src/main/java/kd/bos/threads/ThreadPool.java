/* Stand-in for the host platform (kd.bos): a named pool of worker threads, backed by a JDK executor. Not the platform's code. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
