/*
 * Uploads stored events to an HTTP endpoint in batches. flush posts a Scheduler job that opens the
 * EventStore and asks it for up to 2000 entries, with this object as the callback.
 * onEntriesCollected then gzips the batch as tab-separated lines, builds the request headers
 * including one header per EventField, and posts it. On a success status it removes the sent
 * entries from the store and asks for another flush while more than 20 remain. The flushing flag
 * links the two steps: it is set when a collection is requested and cleared only when the
 * callback's job ends.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

import com.soldanor.client.android.scheduling.Scheduler;

final class EventSender implements EntryCallback {
  
  /**
   * Read once when the class loads, so changing the "EventApiSender" log level later has no effect
   * on this process.
   */
  private static final boolean debugEnabled = Log.isLoggable("EventApiSender",
      Log.DEBUG);
  
  private final Context context;
  
  // configuration
  private final String bulkUrl;
  private final String appendUrl;
  private final String username;
  private final String password;
  /**
   * Read each time an upload job runs and sent as x-avalanche-api-key only when non-null, so a key
   * set before a job applies to that job's request.
   */
  private String apiKey;
  
  private final EventStore loggingApi;
  
  /**
   * Holds one entry per EventField, named with the x-avalanche-field- prefix; the constructor
   * fills every entry with the ";" placeholder, so all field headers are always sent.
   */
  private final ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();
  
  /**
   * Set by the flush job and cleared in the finally block of the callback job; while it is true,
   * further flush calls are logged and dropped, not queued.
   */
  private boolean flushing;
  /**
   * The batch being uploaded; releaseEntries asks the store to delete exactly these entries.
   */
  private List<Event> entries;
  /**
   * Formats x-avalanche-date; the constructor sets its time zone to GMT so the literal 'GMT'
   * suffix is correct.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat(
      "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
  
  /**
   * Each constant becomes the header name "x-avalanche-field-" plus its name(), for example
   * x-avalanche-field-DEVICE_ID.
   */
  enum EventField {
    
    ANON_ID, SDK_VERSION, DEVICE_ID, DEVICE_NAME, LOCALE, OPERATOR_CODE, OS_VERSION,
    PRODUCT_NAME, PRODUCT_VERSION, PRODUCT_VERSION_CODE, ROAMING_ON,
    DATA_NETWORK, PARTNER_ID, PLATFORM
  }
  
  // constructor
  EventSender(String url, String user, String pass, String id,
      Context context, EventStore loggingApi) throws IllegalArgumentException {
    
    // The URL must be non-empty, start with "http" (which also admits https) and parse as
    // absolute, or an IllegalArgumentException is thrown.
    if (url == null || url.length() == 0 || !url.startsWith("http")
        || !Uri.parse(url).isAbsolute()) {
      throw new IllegalArgumentException("invalid url: " + url);
    }
    
    if (!isValidApplicationId(id)) {
      throw new IllegalArgumentException("invalid applicationId: " + id);
    }
    
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    
    if (loggingApi == null) {
      throw new IllegalArgumentException("loggingApi cannot be null");
    }
    
    this.context = context;
    
    // append application identifier to base url
    final StringBuilder builder = new StringBuilder(url);
    if (!url.endsWith("/")) {
      builder.append('/');
    }
    builder.append(id);
    url = builder.toString();
    
    this.bulkUrl = url + "/bulkappend";
    this.appendUrl = url + "/append";
    
    this.username = user;
    this.password = pass;
    
    this.loggingApi = loggingApi;
    
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    // add empty headers
    for (EventField field : EventField.values()) {
      // Every field header gets the ";" placeholder, so the header set is complete before any
      // setHeader call.
      setHeader(field, null);
    }
  }
  
  void setApiKey(String key) {
    this.apiKey = key;
  }
  
  void setHeader(EventField key, String value) {
    
    if (key == null)
      return;
    
    String name = "x-avalanche-field-" + key.name();
    if (value != null) {
      // The value's bytes in the platform default charset are Base64-encoded on one line. A null
      // value stores the ";" placeholder again, so the header is never removed.
      String enc = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
      this.headers.put(name, enc);
    } else {
      this.headers.put(name, ";");
    }
  }
  
  void flush() {
    
    Scheduler.post(new Runnable() {
      
      @Override
      public void run() {
        
        // A flush that arrives while another is running is dropped; it is not deferred.
        if (flushing == false) {
          
          flushing = true;
          
          // collectEntries only queues the request and returns; the batch arrives later through
          // onEntriesCollected. The open/close pair brackets that queueing.
          loggingApi.open();
          loggingApi.collectEntries(context, EventSender.this, 2000);
          loggingApi.close();
          
        } else if (debugEnabled) {
          Log.d("EventApiSender", "Busy - ignoring flush");
        }
      }
    });
  }
  
  @Override
  public void onEntriesCollected(final List<Event> entries,
      final long logsInDb) {
    
    // The upload runs in a job posted to Scheduler, not directly in the code that delivers the
    // callback.
    Scheduler.post(new Runnable() {
      
      @Override
      public void run() {
        try {
          if (debugEnabled)
            Log.d("EventApiSender", "+++collectedLogEntries callback");
          
          EventSender.this.entries = entries;
          
          // With a null or empty batch the job only clears the field and returns; the finally
          // block still resets flushing.
          if (EventSender.this.entries == null
              || EventSender.this.entries.isEmpty()) {
            EventSender.this.entries = null;
            return;
          }
          
          // make compressed data buffer
          final byte bytes[] = compress(EventSender.this.entries);
          
          // If compression yields no bytes, nothing is posted and the entries stay in the store.
          if (bytes == null || bytes.length == 0) {
            // no data - nothing to do
            return;
          }
          
          String reqUrl = appendUrl;
          
          // The threshold is 1,048,576 compressed bytes. A 1,500,000-byte body goes to bulkUrl; a
          // 500,000-byte body goes to appendUrl.
          if (bytes.length > 1024 * 1024) {
            reqUrl = bulkUrl;
          }
          
          final HashMap<String, String> headers = new HashMap<String, String>();
          
          // add headers
          headers.put("Content-Type", "text/tsv");
          // The length is that of the gzip body, which matches the Content-Encoding header; the
          // decompressed content is the text/tsv lines.
          headers.put("Content-Length", Integer.toString(bytes.length));
          headers.put("Connection", "close");
          headers.put("Content-Encoding", "gzip");
          headers.put("x-avalanche-schemas", "*=mevent_sdk_v4");
          
          if (apiKey != null) {
            headers.put("x-avalanche-api-key", apiKey);
          }
          
          headers.put("x-avalanche-date", dateFormat.format(new Date()));
          
          if (EventSender.this.headers != null) {
            // The field headers are copied last; their prefixed names do not clash with the fixed
            // headers above.
            headers.putAll(EventSender.this.headers);
          }
          
          if (debugEnabled && bytes != null && EventSender.this.entries != null) {
            Log.d("EventApiSender", "Posting events");
            Log.d("EventApiSender", "gzip bytes: " + bytes.length + " log count: "
                + EventSender.this.entries.size());
          }
                           
          // A null response counts as a failed post, and the entries stay in the store for a later
          // flush.
          HttpResponse response = HttpRequestHelper.postRequest(reqUrl, username,
              password, headers, bytes);
          
          if (response != null) {
            // check response
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            
            if (debugEnabled) {
              Log.d("EventApiSender", "Event API statusCode: " + statusCode);
            }
            
            // Only 200, 202 and 204 count as success. Any other status is logged and the events
            // are kept for the next flush.
            if (statusCode == HttpStatus.SC_OK
                || statusCode == HttpStatus.SC_NO_CONTENT
                || statusCode == HttpStatus.SC_ACCEPTED) {
              
              // Example: logsInDb 150 and a batch of 100 leave 50, which is more than 20, so
              // another flush is requested. With logsInDb 110 only 10 remain and the loop stops.
              long logsLeft = logsInDb - EventSender.this.entries.size();
              // The removal of the sent batch is queued before the follow-up flush is posted.
              releaseEntries();
              
              // flush another batch if more than 20 events remain
              if (logsLeft > 20) {
                if (debugEnabled) {
                  Log.d("EventApiSender", "flush remaining events: " + logsLeft);
                }
                flush();
              }
              
            } else {
              // just keep the events
              Log.e("EventApiSender",
                  "Event API error. statusCode: " + statusCode + " reason: "
                      + statusLine.getReasonPhrase());
            }
          } else {
            Log.e("EventApiSender", "Event API post failed");
          }
        } catch (CompressionException e) {
          Log.e("EventApiSender", "compress failed: ", e);
          // A batch that cannot be compressed is removed from the store, not retried.
          releaseEntries();
        } finally {
          // This runs on every path, including the early returns and runtime exceptions, so a
          // later flush is not blocked.
          flushing = false;
          
          if (debugEnabled)
            Log.d("EventApiSender", "---collectedLogEntries callback");
        }
      }
    });
  }
  
  /**
   * Queues deletion of the current batch through its own open/close pair, then drops the
   * reference.
   */
  private void releaseEntries() {
    if (entries != null && !entries.isEmpty()) {
      loggingApi.open();
      loggingApi.removeEntries(context, entries);
      loggingApi.close();
    }
    entries = null;
    System.gc();
  }
  
  private static byte[] compress(List<Event> entries)
      throws CompressionException {
    
    GZIPOutputStream gzipStream = null;
    ByteArrayOutputStream bufferStream = null;
    
    try {
      // The initial capacity is 10 bytes per event; the buffer grows as needed.
      final int len = entries.size() * 10;
      bufferStream = new ByteArrayOutputStream(len);
      gzipStream = new GZIPOutputStream(bufferStream);
      
      for (Event entry : entries) {
        if (entry != null) {
          // Each non-null event is written as its toString line in UTF-8, followed by '\n'. Null
          // events and null strings are skipped.
          String data = entry.toString();
          if (data != null) {
            byte[] bytes = data.getBytes("UTF8");
            gzipStream.write(bytes);
            gzipStream.write('\n');
          }
        }
      }
      // finish writes the gzip trailer; without it toByteArray would return an incomplete stream.
      gzipStream.finish();
      return bufferStream.toByteArray();
    } catch (Exception e) {
      // Any failure, including an unsupported encoding, is wrapped so the caller handles a single
      // exception type.
      throw new CompressionException(e);
    } finally {
      // Close errors are ignored, because the result has already been produced or the failure
      // already wrapped.
      try {
        if (gzipStream != null) {
          gzipStream.close();
        }
        if (bufferStream != null) {
          bufferStream.close();
        }
      } catch (IOException e) {
        // NOP
      }
    }
  }
  
  private static boolean isValidApplicationId(String id) {
    if (id == null) {
      return false;
    }
    
    // split drops trailing empty strings. "app/" gives one segment and "a/b/c" gives three, and
    // both are rejected; "/app" gives an empty first segment, which is rejected below.
    String segments[] = id.split("/");
    if (segments.length != 2) {
      return false;
    }
    
    // Each segment must be 1 to 32 characters, start with a lowercase letter and contain only
    // lowercase letters, digits, '.', '_' or '-'. "myapp/prod" passes; "MyApp/prod" fails.
    final Pattern idPattern = Pattern.compile("^[a-z][a-z0-9._-]*$");
    
    String s = segments[0];
    if (s == null || s.length() == 0 || s.length() > 32) {
      return false;
    }
    
    if (!idPattern.matcher(s).matches()) {
      return false;
    }
    
    s = segments[1];
    if (s == null || s.length() == 0 || s.length() > 32) {
      return false;
    }
    
    if (!idPattern.matcher(s).matches()) {
      return false;
    }
    
    return true;
  }
}
