package util;

import javax.swing.SwingUtilities;

/**
 * Runs compute() once on its own thread; get() blocks until it finishes or is cancelled.
 */
public abstract class BackgroundTask {

  public abstract Object compute();
  public static void doNothing() {}
  private Object value;
  private ThreadHandle worker;


  public BackgroundTask() {
    // setup the thread runners.
    final Runnable done = new Runnable() {
      public final void run() {
        // just do nothing by default.
      }
    };
    Runnable doConstruct = new Runnable() {
      public final void run() {
        try {
          value = compute();
        } finally {
          // Cleared in finally so waiting get() calls return even if compute throws.
          worker.clearThread();
        }
        SwingUtilities.invokeLater(done);
      }
    };
    Thread newThread = new Thread(doConstruct);
    // A null thread handle means the work has finished or been cancelled. Both accessors lock so
    // all threads see the same state.
    worker = new ThreadHandle() {
       private Thread thread = newThread;
       synchronized Thread getThread() {
            return thread;
        }
       synchronized void clearThread() {
            thread = null;
      }
    };
  }


  /**
   * GUI calls this method to start the background job process.
   * This immediatly returns.
   */
  public final void start() {
    Thread thread;
    thread = worker.getThread();
    // Once the handle is cleared, start does nothing. Calling it twice while running throws
    // IllegalThreadStateException.
    if (thread != null) thread.start();
  }


  /**
   * Get the value produced by the background task, or null if the
   * waiting thread is interrupted. This call blocks until the
   * worker thread has finished.
   *
   * @return the value created by the <code>compute</code> method
   */
  public final Object get() {
    // The handle is re-read after each join, and the loop leaves only once it is cleared.
    while (true) {
        Thread thread = worker.getThread();
        if (thread == null) break;
        try {
          thread.join();
        } catch (InterruptedException e) {
          // Restores the interrupt flag for the caller.
          Thread.currentThread().interrupt();
          // propagate
          return null;
        }
    }
    return getValue();
  }


  /*
   * Sets the result value
   */
  private synchronized void setValue(Object x) {
    value = x;
  }


  /*
   * retrieve the result value
   */
  protected final synchronized Object getValue() {
    return value;
  }


  /**
   * Interrupts the worker thread, if any, and forgets it.
   */
  public final void cancel() {
    // Interrupting only requests a stop; compute keeps running unless it checks interruption.
    // Clearing the handle makes get() return the current value at once.
    Thread thread = worker.getThread();
    if (thread != null) thread.interrupt();
    worker.clearThread();
  }

}
