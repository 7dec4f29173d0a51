package app.concurrent;

/**
 * Base of the app's executors.
 */
public abstract class TaskExecutor {
}
