/*
 * Static helpers for device and app identification and for the event text format. They read
 * network, telephony, package, serial and ANDROID_ID values, returning null when a value is
 * missing or a permission is denied. A per-install UUID is persisted in SharedPreferences. escape
 * backslash-escapes the characters that would break tab-separated, quoted key=value columns. The
 * hashing helpers produce lowercase hex SHA-1 digests and Adler-32 checksums.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.Adler32;

/**
 * Static utilities.
 *
 */
final class Checksum {

  private static final boolean debugEnabled = Log.isLoggable("Utils", Log.DEBUG);

  private final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  static NetworkInfo getNetworkInfo(Context context) {

    if (context == null) {
      return null;
    }

    NetworkInfo networkInfo = null;
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing permission is caught below, so the method returns null instead of throwing.
      networkInfo = connectivityManager.getActiveNetworkInfo();
    } catch (SecurityException e) {
      if (debugEnabled) {
        Log.d("Utils", "No permission to get network info", e);
      }
    }
    return networkInfo;
  }

  static String getOperatorCode(Context context) {
    TelephonyManager telManager = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    // The result is the network operator's numeric code; context must be non-null here.
    return telManager.getNetworkOperator();
  }

  static PackageInfo getPackageInfo(Context context) {

    if (context == null) {
      return null;
    }

    String packageName = context.getPackageName();
    if (packageName == null) {
      return null;
    }

    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = null;

    try {
      // An unknown package is logged and yields null.
      packageInfo = pm.getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("Utils", packageName + " package info not found.");
    }

    return packageInfo;
  }

  static String getInstallationId(Context context) {

    if (context == null) {
      return null;
    }

    // The preferences file is named after this class and private to the app.
    SharedPreferences settings = context.getSharedPreferences(
        Checksum.class.getName(), Context.MODE_PRIVATE);
    String settingsKey = "uuidPrefsString";

    String uuid = settings.getString(settingsKey, null);
    // A UUID is generated only on first use and saved with a synchronous commit, so later calls
    // return the same value until the app data is cleared.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      SharedPreferences.Editor settingsEditor = settings.edit();
      settingsEditor.putString(settingsKey, uuid);
      settingsEditor.commit();
    }

    return uuid;
  }

  static String getSerialNumber() {
    try {
      // Reflection lets devices without the SERIAL field fall into the catch and return null.
      Field serialField = Build.class.getDeclaredField("SERIAL");
      String serialString = (String) serialField.get(Build.class);
      Field unknownField = Build.class.getDeclaredField("UNKNOWN");
      String unknownString = (String) unknownField.get(Build.class);
      // A serial equal to Build.UNKNOWN, ignoring case, is treated as absent.
      if (serialString != null && unknownString != null
          && serialString.equalsIgnoreCase(unknownString)) {
        return null;
      }
      return serialString;
    } catch (Exception e) {
      if (debugEnabled) {
        Log.d("Utils", "getSerialNumber failed: ", e);
      }
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  static String getTelephonyDeviceId(Context context) {
    String id = null;
    try {
      TelephonyManager mgr = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      // The telephony device id is returned as given, or null when permission is missing.
      id = mgr.getDeviceId();
    } catch (SecurityException e) {
      if (debugEnabled) {
        Log.d("Utils", "No permission to get telephony device id", e);
      }
    }
    return id;
  }

  static String getAndroidId(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    if (id != null) {
      // This one specific ANDROID_ID value is treated as absent and returned as null.
      if (id.equalsIgnoreCase("9774d56d682e549c")) {
        id = null;
      }
    }
    return id;
  }

  static String toHex(byte[] bytes) {

    if (bytes == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(2 * bytes.length);

    for (int i = 0; i < bytes.length; i++) {
      // Masking before the shift keeps a negative byte from sign-extending. For 0xFF (-1): msb =
      // 0xF0 >> 4 = 15 and lsb = 15, which gives "ff".
      int msb = (bytes[i] & 0xF0) >> 4;
      int lsb = bytes[i] & 0x0F;
      sb.append(HEX_DIGITS[msb]);
      sb.append(HEX_DIGITS[lsb]);
    }

    return sb.toString();
  }

  static byte[] getUtf8Bytes(String s) {
    try {
      // A null string gives null bytes, and sha1Hex then returns null.
      return (s == null) ? null : s.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * A builder is created only at the first character that needs escaping; if there is none, the
   * original string is returned. Example: "a=b" becomes a, backslash, '=', b; a tab becomes a
   * backslash followed by 't'.
   */
  static String escape(String content) {
    if (content == null) {
      return content;
    }
    StringBuilder result = null;
    final int N = content.length();
    for (int i = 0; i < N; i++) {
      char c = content.charAt(i);

      switch (c) {
        case '\\':
          result = appendEscaped(result, content, i, '\\');
          break;
        case '\n':
          result = appendEscaped(result, content, i, 'n');
          break;
        case '\t':
          result = appendEscaped(result, content, i, 't');
          break;
        case '\r':
          result = appendEscaped(result, content, i, 'r');
          break;
        case '"':
          result = appendEscaped(result, content, i, '"');
          break;
        case '=':
          result = appendEscaped(result, content, i, '=');
          break;
        default:
          // Ordinary characters are copied only once a builder exists; before that they are
          // covered by the prefix that appendEscaped copies.
          if (result != null)
            result.append(c);
      }
    }
    if (result != null)
      return result.toString();
    else
      return content;
  }

  private static StringBuilder appendEscaped(StringBuilder result,
      String value, int i, char ch) {
    int len = value.length();
    // At the first escape the builder gets the string length plus 32 of capacity and receives the
    // unescaped prefix [0, i).
    if (result == null) {
      result = new StringBuilder(len + 32);
      if (i > 0)
        result.append(value, 0, i);
    }
    result.append('\\');
    result.append(ch);
    return result;
  }

  private Checksum() {
    // prevent instantiation
  }

  private static String sha1Hex(String s) {
    String hexString = null;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] bytes = getUtf8Bytes(s);
      if (bytes != null) {
        digest.update(bytes);
        // The SHA-1 digest is 20 bytes, so the hex string has 40 characters. A missing algorithm
        // leaves the result null.
        hexString = toHex(digest.digest());
      }
    } catch (NoSuchAlgorithmException e) {}
    return hexString;
  }

  static String hashWithPrefix(String s) {
    // Inputs shorter than two characters give null.
    if (s == null || s.length() < 2)
      return null;
    int len = s.length();
    StringBuilder builder = new StringBuilder(len + 2);
    builder.append(s.charAt(0));
    builder.append(s.charAt(1));
    // The first two characters are prefixed before hashing. For example, "abc" is hashed as
    // "ababc".
    builder.append(s);
    return sha1Hex(builder.toString());
  }

  static long adler32Checksum(final byte[] bytes) {
    final Adler32 crc = new Adler32();
    crc.update(bytes);
    // The Adler-32 value of all bytes is returned as a long in 0 to 2^32 - 1.
    return crc.getValue();
  }
}
