package com.soldanor.client.android.eventsdk;

import com.soldanor.client.android.scheduling.Scheduler;

/**
 * Timer that flushes the logged events after a delay.
 */
class FlushTimer implements Runnable {
    
  /**
   * Cleared only after run completes, so schedule calls made during a flush are ignored.
   */
  private volatile boolean scheduled = false;
  
  @Override
  public synchronized void run() {
    // Runs while holding this timer's monitor, and flush then takes the EventAPI lock.
    EventAPI.flush(EventAPI.FlushReason.TIME);
    scheduled = false;
  }
  
  /**
   * Schedules the flush if it is not already scheduled.
   * @param timeout timer interval in milliseconds.
   * @return true if the flush was scheduled.
   */
  synchronized boolean schedule(int timeout) {
    if (scheduled) {
      return false;
    }
    
    scheduled = true;
    // Timeout is in milliseconds.
    Scheduler.schedule(this, timeout);
    return true;
  }
  
  /**
   * Cancels an existing scheduled flush if it exists.
   */
  synchronized void cancel() {
    Scheduler.cancel(this);
    scheduled = false;
  }
}
