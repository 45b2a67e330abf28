/*
 * Receives either a location fix or notice that none is available.
 */
package com.soldanor.client.android.location;

import android.location.Location;

public interface LocationCallback {
  public void onLocation(Location location);
  public void onLocationUnavailable();
}
