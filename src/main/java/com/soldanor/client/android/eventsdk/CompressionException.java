/*
 * Wraps any failure raised while compressing an event batch.
 */
package com.soldanor.client.android.eventsdk;

class CompressionException extends Exception {
  
  private static final long serialVersionUID = 5338004143204172160L;
  
  CompressionException(Throwable t) {
    super(t);
  }
}
