/*
 * Supplies one shared AppExecutor, created on the first getInstance() call; the constructor's type
 * decides whether lock is a plain Object (type 1) or a nested AppExecutor(1) (any other type).
 */
package app.executor;

import app.concurrent.TaskExecutor;

import java.util.concurrent.Executors;

public final class AppExecutor extends TaskExecutor {

    public static volatile AppExecutor instance;
    public final Object lock;

    public AppExecutor(int type) {
        switch (type) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new ExecutorThreadFactory());
                return;
            default:
                this.lock = new AppExecutor(1);
                return;
        }
    }

    public static AppExecutor getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppExecutor.class) {
            // Rechecked under the class lock so that two racing callers create only one instance.
            if (instance == null) {
                instance = new AppExecutor(0);
            }
        }
        return instance;
    }
}
