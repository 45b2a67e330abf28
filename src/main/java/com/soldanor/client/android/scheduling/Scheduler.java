package com.soldanor.client.android.scheduling;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Runs jobs on one background thread of its own, in the order they are posted, so disk and
 * network work stays off the main thread.
 */
public final class Scheduler {
  
  private static Handler handler;
  
  private Scheduler() {
  }
  
  private static synchronized Handler handler() {
    if (handler == null) {
      HandlerThread thread = new HandlerThread("Scheduler", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      handler = new Handler(thread.getLooper());
    }
    return handler;
  }
  
  public static void post(Runnable job) {
    handler().post(job);
  }
  
  /**
   * @param delay delay in milliseconds.
   */
  public static void schedule(Runnable job, long delay) {
    handler().postDelayed(job, delay);
  }
  
  public static void cancel(Runnable job) {
    handler().removeCallbacks(job);
  }
}
