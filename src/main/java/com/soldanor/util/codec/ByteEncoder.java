package com.soldanor.util.codec;

import android.util.Base64;

/**
 * Base64 text of a byte array; flags are android.util.Base64's (2 is NO_WRAP).
 */
public final class ByteEncoder {
  
  private ByteEncoder() {
  }
  
  public static String encode(byte[] data, int flags) {
    return Base64.encodeToString(data, flags);
  }
}
