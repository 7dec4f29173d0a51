/*
 * Gives each new pool thread a distinct numbered name, starting at 0; the counter is atomic, so
 * threads created at the same time still get different numbers.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of AppExecutor's pool app_executor_0, app_executor_1, ...
 */
public final class ExecutorThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("app_executor_" + count.getAndIncrement());
        return thread;
    }
}
