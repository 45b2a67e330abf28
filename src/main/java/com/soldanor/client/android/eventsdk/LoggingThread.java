/*
 * Runs event database work on one background HandlerThread. Callers post LogRequest messages
 * through enqueue, with an optional delay, and LogHandler handles them one at a time on that
 * thread. The handler opens the database lazily, using the context of the first request it
 * handles. A shared AtomicInteger passed to the constructor is set to the stored row count after
 * each open, insert and removal, so other threads can read the count without touching the
 * database. A quit message closes the database.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class LoggingThread {

  private static final boolean loggingEnabled = 
    Log.isLoggable("LoggingThread", Log.DEBUG);
  
  enum LogAction {
    LOGGING_REQUEST,
    LOGGING_QUIT,
  }
  
  private final HandlerThread handlerThread;
  private final Handler handler;
  
  LoggingThread(final AtomicInteger entries) {
    if (entries == null) {
      throw new IllegalArgumentException("numLogEntries cannot be null");
    }
    
    // start must come before getLooper, which waits until the started thread has created its
    // looper.
    handlerThread = new HandlerThread("LoggingThread", Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    
    handler = new LogHandler(handlerThread.getLooper(), entries);
  }
  
  /**
   * Post a message to the logging thread requesting it to shutdown
   */
  void quit() {
    Message msg = handler.obtainMessage(LogAction.LOGGING_QUIT.ordinal());
    handler.sendMessage(msg);
  }
  
  /**
   * Queues a logging request.
   * @param request is the requested operation.
   * @param delay delay in milliseconds; no delay if not positive.
   * @return true if the request was enqueued.
   */
  boolean enqueue(LogRequest request, int delay) {
    if (request == null) {
      return false;
    }
    
    boolean result = false;
    Message msg = handler.obtainMessage(LogAction.LOGGING_REQUEST.ordinal(), request);
    // The result is false when the handler's looper is exiting and the message was not queued.
    if (delay > 0) {
      result = handler.sendMessageDelayed(msg, delay);
    }
    else {
      result = handler.sendMessage(msg);
    }
    return result;
  }

  /**
   * Queues a logging request without delay.
   * @see #enqueue(LogRequest, int)
   */
  boolean enqueue(LogRequest request) {
    return enqueue(request, 0);
  }

  private class LogHandler extends Handler {
    
    private final AtomicInteger numLogEntries;
    private final EventDatabase database = new EventDatabase();

    LogHandler(Looper looper, AtomicInteger entries) {
      super(looper);
      numLogEntries = entries;
    }
    
    @Override
    public void handleMessage(Message msg) {
      // Check for a shutdown msg
      if (msg.what == LogAction.LOGGING_QUIT.ordinal()) {
        // The size is read before close so that the debug log can report how many events are still
        // stored at shutdown. Close failures are logged, not rethrown.
        long start = System.currentTimeMillis();
        int remaining = (int) database.getSize();
        try {
          database.close();
        } catch (Exception e) {
          Log.e("LoggingThread", "m_db.shutdown exception", e);
        }
        if (loggingEnabled) {
          Log.d("LoggingThread", "shutdown" + 
              " size: " +
              remaining +
              " elapsedMS: "+(System.currentTimeMillis() - start));
        }
      }
      else if (msg.what == LogAction.LOGGING_REQUEST.ordinal()) {
        // Messages without a LogRequest, and requests with no type or no context, are dropped
        // silently before the database is touched.
        if (!(msg.obj instanceof LogRequest)) {
          return;
        }
        LogRequest request = (LogRequest) msg.obj;
        if (request.getType() == null) {
          return;
        }
        Context context = request.getContext();
        if (context == null) {
          return;
        }
        
        // The database is opened on first use with the request's context. The shared counter is
        // then seeded from the rows already stored, so they are counted before any new insert.
        if (!database.isOpen()) {
          long start = System.currentTimeMillis();
          database.open(context);
          numLogEntries.set((int) database.getSize());
          if (loggingEnabled) {
            Log.d("LoggingThread", "DB init size: " +
                database.getSize() + 
                " elapsedMS: "+(System.currentTimeMillis() - start));
          }
        }
        
        long start = System.currentTimeMillis();
        switch (request.getType()) {
        case LOG_ENTRY:
          this.storeEntry(request.getEntry());
          break;
        case COLLECT_LOG_ENTRIES:
          // deliver receives the events read, up to the requested count, together with the total
          // number of stored rows.
          request.deliver(collectEntries(request.getCount()), database.getSize());
          break;
        case REMOVE_LOG_ENTRIES:
          removeEntries(request.getRemoveEntries());
          break;
        // Reads one entry and flushes only when its timestamp is more than 86,400,000 ms (24
        // hours) before now. With an empty database nothing happens. The flush runs synchronously
        // on this logging thread.
        case FLUSH_CHECK: {
          List<Event> oldest = collectEntries(1);
          // Check if the age of the oldest item is > 24hrs
          if (oldest != null && oldest.size() > 0) {
            Event e = oldest.get(0);
            if ((System.currentTimeMillis() - e.getTimestamp()) > 
                (24 * 60 * 60 * 1000)) {
              EventAPI.flush(EventAPI.FlushReason.FLUSH_CHECK);
            }
          }
          break;
        }
        }
        if (loggingEnabled) {
          Log.d("LoggingThread", "handled request: "+request+
              " elapsedMS: "+(System.currentTimeMillis() - start));
        }
      }
    }
    
    private void storeEntry(Event event) {
      if (event != null) {
        database.insert(event);
        numLogEntries.set((int) database.getSize());
      }
    }
    
    /*
     * Removes the entries in batches of 500
     */
    private void removeEntries(List<Event> entries) {
      if (entries == null) {
        return;
      }
      
      final int MAX_BATCH_SIZE = 500;

      int size = entries.size();
      // With 1,200 entries, loops is 3, and the passes remove 500, 500 and then 200 ids. With
      // 1,000 entries, loops is also 3, but the third pass is skipped because size has already
      // reached zero.
      int loops = (size / MAX_BATCH_SIZE) + 1;

      long[] ids = null;
      int index = 0;
      while (loops-- > 0 && size > 0) {
        if (size >= MAX_BATCH_SIZE) {
          // Full batches reuse one 500-slot array. The final short batch gets an array of exact
          // size, so removeEvents receives no unused slots.
          if (ids == null || ids.length != MAX_BATCH_SIZE) {
            ids = new long[MAX_BATCH_SIZE];
          }
        }
        else {
          // Create a perfectly sized array 
          ids = new long[size];
        }
        
        for (int bi = 0; bi < ids.length; bi++) {
          Event e = entries.get(index++);
          --size;
          if (e != null) {
            ids[bi] = e.getId();
          }
        }
        database.removeEvents(ids);
      }
      
      // The counter is refreshed once, after all batches, by reading the size from the database
      // rather than subtracting.
      numLogEntries.set((int) database.getSize());
    }
    
    private List<Event> collectEntries(int maxItems) {
      long start = System.currentTimeMillis();
      List<Event> events = database.readEvents(maxItems);
      if (loggingEnabled) {
        Log.d("LoggingThread", "collectLogEntries" + 
            " count: " +
            events.size() +
            " elapsedMS: "+(System.currentTimeMillis() - start));
      }
      return events;
    }
  }
}
