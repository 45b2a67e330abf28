package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.soldanor.client.android.eventsdk.EventSender.EventField;
import com.soldanor.client.common.api.keys.ApiKey;

public final class EventAPI {
  /**
   * Sent as the "f" parameter of the flushEvents event to record what triggered the upload.
   */
  static enum FlushReason {
    MANUAL,
    TIME,
    FLUSH_CHECK,
    LAST_SCLOSE,
  }
  
  private static final boolean debug = Log.isLoggable("EventAPI", Log.DEBUG);
  
  /**
   * Process-wide singleton; its monitor guards all mutable state below.
   */
  private static final EventAPI instance = new EventAPI();
  
  /**
   * Event names start with a letter, followed by letters, digits, '.', '_' or '-'; length is
   * checked separately as 1 to 64.
   */
  private static final Pattern eventNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9._-]*$");

  private Context applicationContext;
  private EventStore eventStore;
  private EventSender eventSender;
  
  private String userId;
  private SessionManager sessionManager;
  private LocationTracker locationTracker;
  private boolean logLocation = false;
  
  /**
   * Delay in seconds before an automatic flush after an event is logged; 180 gives 180000 ms
   * passed to FlushTimer.
   */
  private int flushIntervalSeconds = 180;
  private boolean automaticFlushing = true;
  private final FlushTimer flushTimer = new FlushTimer();
  
  private boolean configured;
  /**
   * Counts events logged with location so updates can be restarted every 100 events.
   */
  private int locationEventCount = 0;
  private final LinkedHashMap<String, String> commonPairs = new LinkedHashMap<String, String>();

  private String configKey;
  
  /**
   * Set by every stored event and cleared only after a send, so a flush still happens when the
   * store size reads zero.
   */
  private boolean pendingFlush;
  
  private EventAPI() {
  }

  /**
   * Only the first successful call takes effect; later calls return without changing any settings.
   */
  public static void configure(Context context, String serverUrl, String username,
          String password, String appId) throws IllegalArgumentException {
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    
    synchronized(instance) {
      if (instance.configured) {
        return;
      }
      
      instance.applicationContext = context.getApplicationContext();
      instance.sessionManager = new SessionManager();
      instance.locationTracker = new LocationTracker(instance.applicationContext);
      instance.eventStore = new EventStore();
      instance.eventSender = new EventSender(serverUrl, username, password, 
               appId, context, instance.eventStore);
      // Set by the key-based overload before it delegates here, so the sender receives
      // the raw key.
      if (instance.configKey != null) {
        instance.eventSender.setApiKey(instance.configKey);
      }
      
      String anonId = Checksum.getInstallationId(context);
      instance.eventSender.setHeader(EventField.ANON_ID, anonId);
      
      String deviceId = Checksum.getSerialNumber();
      // Fallback chain for a device identifier; whichever source answers first is hashed before
      // use.
      if (deviceId == null) {
        deviceId = Checksum.getAndroidId(instance.applicationContext);
        if (deviceId == null) {
          deviceId = Checksum.getTelephonyDeviceId(instance.applicationContext);
        }
      }
      if (deviceId != null) {
        deviceId = Checksum.hashWithPrefix(deviceId);
      }
      if (deviceId == null) {
        // When no device source gives an id, the anonymous id stands in, with a prefix to tell the
        // two kinds apart.
        deviceId = "medio-anon-" + anonId;
      }
      instance.eventSender.setHeader(EventField.DEVICE_ID, deviceId);
      instance.eventSender.setHeader(EventField.DEVICE_NAME, Build.MODEL);
      instance.eventSender.setHeader(EventField.OS_VERSION, Build.VERSION.RELEASE);
      
      PackageInfo pkgInfo = Checksum.getPackageInfo(context);
      if (pkgInfo != null) {
        instance.eventSender.setHeader(EventField.PRODUCT_NAME, pkgInfo.packageName);
        instance.eventSender.setHeader(EventField.PRODUCT_VERSION, pkgInfo.versionName);
        instance.eventSender.setHeader(EventField.PRODUCT_VERSION_CODE, Integer.toString(pkgInfo.versionCode));
      }
      
      instance.eventSender.setHeader(EventField.SDK_VERSION, "3.0.3.86316.11");
      instance.eventSender.setHeader(EventField.PLATFORM, "android");
      
      String userAgent = "MedioEvent 3.0.3.86316.11 android";
      HttpRequestHelper.setUserAgent(userAgent);
      
      instance.configured = true;
      
      // If location is enabled, start location updates.
      if (instance.logLocation) {
        instance.locationTracker.requestLocation();
      }
    }
    // Logged outside the configure lock; logEventSynchronized opens the store, so no session is
    // needed.
    logEventSynchronized("com.soldanor.client.event.configure", null);

    // When automatic flushing is enabled, the worker opens the database and flushes if the oldest
    // stored event is more than 24 hours old.
    if (instance.automaticFlushing) {
      // Open and close bracket the request so the store is not left held by configure.
      instance.eventStore.open();
      instance.eventStore.requestFlushCheck(instance.applicationContext);
      instance.eventStore.close();
    }
  }

  /**
   * Call EventAPI.configure before using other methods.
   * 
   * @param context
   * the Context of the Activity.
   * @param serverUrl
   * the server URL.
   * @param key
   * the API Key.
   * 
   * @exception IllegalArgumentException if context is null or
   * key is null or empty.
   */
  public static void configure(Context context, String serverUrl, String key)
      throws IllegalArgumentException {
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    if (key == null || key.length() == 0) {
      throw new IllegalArgumentException("key cannot be null or empty");
    }
    //save the configKey
    instance.configKey = key;
    ApiKey k = ApiKey.parse(key);
    // The app id is formed as customer id and app id joined by "/".
    String appId = k.customerId() + "/" + k.appId();
    configure(context, serverUrl, k.username(), k.password(), appId);
  }

  public static String getAnonymousId(Context context) {
    synchronized (instance) {
      return Checksum.getInstallationId(context);
    }
  }
  
  /**
   * Sets a user provided id to uniquely identify the user
   * @param id
   */
  public static void setUserId(String id) {
    synchronized (instance) {
      instance.userId = id;
    }
  }
  
  public static void setPartnerId(String partnerId) throws IllegalStateException {
    synchronized (instance) {
      if (!instance.configured) {
        throw new IllegalStateException("EventAPI.configure was not called");
      }
      instance.eventSender.setHeader(EventField.PARTNER_ID, partnerId);
    }
  }
  
  /**
   * Sets a key-value pair that will be attached to each logged event.
   * A null value is stored as an empty string.
   * 
   * @param key Key identifying the value
   * @param value Value to assign
   */
  public static void setCommonKeyValuePair(String key, String value) {
    synchronized(instance) {
      if (key != null) {
        if (value == null) {
          instance.commonPairs.put(key, "");
        }
        else {
          instance.commonPairs.put(key, value);
        }
      }
    }
  }
  
  /**
   * Removes the key-value pair identified by key from the common data.
   * @param key Key identifying value to remove.
   */
  public static void removeCommonKeyValuePair(String key) {
    synchronized(instance) {
      if (key != null) {
        instance.commonPairs.remove(key);
      }
    }
  }
  
  /**
   * Opens a session and logs the open session event.
   * Throws IllegalStateException if configure was not called.
   * @param context
   * the Context of the calling Activity.
   */
  public static void openSession(Context context) throws IllegalStateException {
    if (EventAPI.debug) {
      Log.d("EventAPI", "+++openSession");
    }
    synchronized (instance) {
      if (!instance.configured) {
        throw new IllegalStateException("EventAPI.configure was not called");
      }
      instance.eventStore.open();
      // The store is acquired for the whole session; closeSession releases it.
      instance.sessionManager.open();
    }
    EventAPI.logEvent("com.soldanor.client.event.openSession", null);
    if (EventAPI.debug) {
      Log.d("EventAPI", "---openSession");
    }
  }

  /**
   * Sends locally stored events to the server. Throws
   * IllegalStateException if configure was not called.
   */
  public static void flushEvents() throws IllegalStateException {
    flush(FlushReason.MANUAL);
  }
  
  static void flush(FlushReason reason) throws IllegalStateException {
    if (EventAPI.debug) {
      Log.d("EventAPI", "+++flushEvents");
    }
    try {
      synchronized (instance) {
        if (!instance.configured) {
          throw new IllegalStateException("EventAPI.configure was not called");
        }
  
        NetworkInfo networkInfo = Checksum.getNetworkInfo(instance.applicationContext);
        // A null NetworkInfo does not skip the flush; only a known, disconnected network does.
        if (networkInfo != null && !networkInfo.isConnected()) {
          if (EventAPI.debug) {
            Log.d("EventAPI", "active network not connected");
          }
          return;
        }
        
        // Only flush events if there are pending events
        if (instance.eventStore.getEntryCount() <= 0 && !instance.pendingFlush) {
          return;
        }
        
        // The flush marker event is itself stored, so it goes out in this same upload.
        logEventSynchronized("com.soldanor.client.event.flushEvents", instance.buildFlushParams(reason));
        
        Locale locale = Locale.getDefault();
        String localeString = null;
        if (locale != null) {
          localeString = locale.toString();
        }
        // Locale and network fields are refreshed on every flush, since they can change between
        // uploads.
        instance.eventSender.setHeader(EventField.LOCALE, localeString);
        
        if (networkInfo != null) {
          instance.eventSender.setHeader(EventField.ROAMING_ON, Boolean.toString(networkInfo.isRoaming()));
          instance.eventSender.setHeader(EventField.DATA_NETWORK, networkInfo.getTypeName());
          instance.eventSender.setHeader(EventField.OPERATOR_CODE, Checksum.getOperatorCode(instance.applicationContext));
        }
        
        instance.eventSender.flush();
        // Cleared only after flush returns; if flush throws, pendingFlush stays set.
        instance.pendingFlush = false;
      }
    } finally {
      if (EventAPI.debug) {
        Log.d("EventAPI", "---flushEvents");
      }
    }
  }
  
  /**
   * Logs an event while holding the lock on the instance, acquiring the
   * event store for the duration of the call.
   * @param type The event type to log.
   * @param map A map containing key values pair to be attached to the logged event
   * @see #logEvent(String, Map)
   * @return True if the event was logged, false if not.
   */
  static boolean logEventSynchronized(String type, Map<String, String> map) {
    boolean result = false;
    
    synchronized(instance) {
      // Acquiring the store lets internal events be logged outside an open session pairing, so no
      // session needs to be open.
      instance.eventStore.open();
      result = logEvent(type, map);
      instance.eventStore.close();
    }
    return result;
  }

  /**
   * Logs an event and optionally associates it with key-value pairs.
   * 
   * Throws IllegalStateException if configure was not called or a
   * session is not open.
   * 
   * @param type
   * a user provided value that identifies the event. Must be 1 to 64
   * characters, start with a letter and contain only letters, digits,
   * '.', '_' or '-'.
   * @param map
   * map containing the key-value pairs of parameters.
   * @return
   * true when successful and false if the event was not recorded.
   */
  public static boolean logEvent(String type, Map<String, String> map)
  throws IllegalStateException {
    if (EventAPI.debug) {
      Log.d("EventAPI", "+++logEvent type:"+type);
    }
    // Names longer than 64 characters or empty are rejected with false, not an exception.
    if (type == null || type.length() > 64 || type.length() == 0) {
      return false;
    }
    
    // Validate the event name
    if ((eventNamePattern.matcher(type)).matches() == false) {
      return false;
    }
    
    Event event = new Event();
    event.setEventType(type);
    event.replaceAttributes(map);
    
    synchronized(instance) {
      if (!instance.configured) {
        throw new IllegalStateException("EventAPI.configure was not called");
      }
      
      // The open-session check is done by the event store, not the session manager.
      if (!instance.eventStore.isOpen()) {
        throw new IllegalStateException("EventAPI.openSession was not called");
      }
      event.setSessionId(instance.sessionManager.getSessionId());
      event.setUserId(instance.userId);
      
      // If location logging is enabled, add last known location to event.
      if (instance.logLocation) {
        Location location = instance.locationTracker.getLastLocation();
        if (location != null) {
          event.setLocation(location.getLatitude(), location.getLongitude());
        }
        ++instance.locationEventCount;
        // Restart location updates every 100 events
        if (instance.locationEventCount == 100) {
          instance.locationTracker.requestLocation();
          instance.locationEventCount = 0;
        }
      }
      event.addAttributes(instance.commonPairs);
      instance.eventStore.log(instance.applicationContext, event);
      instance.pendingFlush = true;
      if (instance.automaticFlushing) {
        // Has no effect while a flush is already scheduled, so the delay runs from the first
        // unflushed event, not the latest.
        instance.flushTimer.schedule(instance.flushIntervalSeconds * 1000);
      }
    }
    
    if (EventAPI.debug) {
      Log.d("EventAPI", "---logEvent type:"+type);
    }
    return true;
  }

  /**
   * Closes the session, logging the close session event and
   * releasing the event store.
   * 
   * @param context
   * the Context of the calling Activity.
   * 
   * @exception IllegalStateException if configure was not called.
   */
  public static void closeSession(Context context) throws IllegalStateException {
    if (EventAPI.debug) {
      Log.d("EventAPI", "+++closeSession");
    }
    synchronized(instance) {
      if (!instance.configured) {
        throw new IllegalStateException("EventAPI.configure was not called");
      }
      
      // Logged before the session closes, since logEvent requires an open session.
      EventAPI.logEventSynchronized("com.soldanor.client.event.closeSession", null);
      instance.sessionManager.close();
      // Balances the acquire made in openSession.
      instance.eventStore.close();
    }
    
    if (EventAPI.debug) {
      Log.d("EventAPI", "---closeSession");
    }
  }

  /**
   * Disables the recurring timer to upload locally cached events to
   * the server. Use EventAPI#flushEvents to upload events when
   * flushing is disabled.
   */
  public static void disableAutomaticFlushing() {
    synchronized (instance) {
      if (instance.automaticFlushing) {
        instance.automaticFlushing = false;
        instance.flushTimer.cancel();
      }
    }
  }

  /**
   * Enables the recurring timer to uploading local cached events to the
   * server at regular intervals. This is enabled by default with a
   * timer interval of 3mins. 
   * The default timeout is scheduled by this method.
   */
  public static void enableAutomaticFlushing() {
    synchronized (instance) {
      if (!instance.automaticFlushing) {
        instance.automaticFlushing = true;
        // Cancelling first clears any stale scheduled flag so the new schedule is not skipped.
        instance.flushTimer.cancel();
        instance.flushTimer.schedule(instance.flushIntervalSeconds * 1000);
      }
    }
  }
  
  /**
   * Enables or disables logging the last known location with events.
   * Location updates are restarted every 100 logged events.
   * 
   * @param value: true to enable location logging and false
   * otherwise (default).
   */
  public static void logLocationWithEvents(boolean value) {
    synchronized (instance) {
      instance.logLocation = value;
      // If location logging is already configured, restart location updates.
      if (instance.logLocation && instance.locationTracker != null) {
        instance.locationTracker.requestLocation();
      }
    }
  }
  
  /**
   * Returns whether automatic flushing is enabled.
   */
  static boolean isAutomaticFlushing() {
    synchronized(instance) {
      return instance.automaticFlushing;
    }
  }
  
  private Map<String, String> buildFlushParams(FlushReason reason) {
    // "f" holds the flush reason or "na" when none is given, and "p" holds the flush interval in
    // seconds, e.g. "180".
    Map<String, String> result = new HashMap<String, String>();
    result.put("f", 
            reason != null ? reason.name() : "na");
    result.put("p",
            Integer.toString(instance.flushIntervalSeconds));
    return result;
  }
}
