package util;

/**
 * Holds the worker thread of a BackgroundTask until the work has finished or is cancelled.
 */
abstract class ThreadHandle {
    abstract Thread getThread();
    abstract void clearThread();
}
