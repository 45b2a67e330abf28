/*
 * Reference-counts access to the background LoggingThread and turns each operation into a
 * LogRequest queued to it. The first open creates the worker and resets the entry counter shared
 * with it; the last close has the worker close its database, which it opens again on the next
 * request. Every operation is accepted only between open and close and is performed later by the
 * worker.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.soldanor.client.android.eventsdk.LogRequest.RequestType;

/**
 * Provides a service for storing log entries to persistent storage. Delegates
 * to {@code LoggingThread} for the actual work.
 * 
 */
class EventStore {
  
  private static final boolean debugEnabled = Log.isLoggable("LoggingAPI",
      Log.DEBUG);
  
  /**
   * This counter is handed to the worker; getEntryCount reads it without locking.
   */
  private final AtomicInteger entryCount = new AtomicInteger(0);
  
  private LoggingThread worker = null;
  private int useCount = 0;
  private boolean initialized;
  
  synchronized void open() {
    
    if (debugEnabled) {
      Log.d("LoggingAPI", "+++open m_useCount: " + useCount);
    }
    
    // The guard refuses Integer.MAX_VALUE, so the increment below cannot overflow.
    if (useCount == Integer.MAX_VALUE || useCount < 0) {
      throw new IllegalStateException("m_useCount invalid: " + useCount);
    }
    
    if (!initialized && useCount == 0) {
      
      if (debugEnabled) {
        Log.d("LoggingAPI", "First open - initializing");
      }
      
      entryCount.set(0);
      worker = new LoggingThread(entryCount);
      initialized = true;
    }
    
    ++useCount;
    
    if (debugEnabled) {
      Log.d("LoggingAPI", "---open m_useCount: " + useCount);
    }
  }
  
  synchronized void close() {
    
    if (debugEnabled) {
      Log.d("LoggingAPI", "+++close m_useCount: " + useCount);
    }
    
    // Extra close calls at zero are ignored, so the count never goes negative.
    if (useCount > 0) {
      --useCount;
      if (useCount == 0) {
        if (debugEnabled) {
          Log.d("LoggingAPI", "Last close - shutting down DB");
        }
        if (worker != null) {
          worker.quit();
        }
      }
    }
    
    if (debugEnabled) {
      Log.d("LoggingAPI", "---close m_useCount: " + useCount);
    }
  }
  
  synchronized boolean isOpen() {
    return (useCount > 0);
  }
  
  private synchronized void enqueue(final LogRequest r) {
    // A request is silently dropped when the store is not open or has no worker.
    if (isOpen() && (worker != null) && (r != null)) {
      worker.enqueue(r);
    }
  }
  
  /**
   * Put a new event entry to storage. The operation will not happen
   * immediately.
   * 
   * @param context Context application context
   * @param entry Entry log entry (ignored if null)
   */
  void log(final Context context, Event entry) {
    if (entry != null) {
      // The timestamp is stamped with the current time in milliseconds just before queueing, so it
      // reflects when the event was logged here.
      entry.setTimestamp(System.currentTimeMillis());
      enqueue(new LogRequest(context, RequestType.LOG_ENTRY, entry, null, null,
          0));
    }
  }
  
  void removeEntries(final Context context, final List<Event> entries) {
    
    if (entries == null || entries.isEmpty()) {
      return;
    }
    
    enqueue(new LogRequest(context, RequestType.REMOVE_LOG_ENTRIES, null,
        entries, null, 0));
  }
  
  /**
   * n limits how many entries are collected; results come back asynchronously through
   * cb.onEntriesCollected.
   */
  void collectEntries(final Context context, EntryCallback cb, int n) {
    
    if (cb == null) {
      return;
    }
    
    enqueue(new LogRequest(context, RequestType.COLLECT_LOG_ENTRIES, null,
        null, cb, n));
  }
  
  void requestFlushCheck(Context context) {
    enqueue(new LogRequest(context, RequestType.FLUSH_CHECK, null, null, null,
        1));
  }
  
  int getEntryCount() {
    return this.entryCount.get();
  }
}
