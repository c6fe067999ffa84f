/* Stand-in for the host platform (kd.bos): creates thread pools on JDK executors with daemon threads. Not the platform's code. */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String poolName, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, poolName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }
}
