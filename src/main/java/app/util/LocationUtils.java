/*
 * Reads the device's last cached position from the best enabled fine-accuracy provider, and
 * formats a position as latitude and longitude text.
 */
package app.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.melrinia.cashdesk.mobile.application.App;

public abstract class LocationUtils {

  public static String formatLocation(final Location location) {
    // For example, latitude 1.5 and longitude -2.25 give "1.5, -2.25"; a null location gives null.
    return location != null ? location.getLatitude() + ", " + location.getLongitude() : null;
  }

  public static Location getLastKnownLocation() {
    Location result = null;
    try {
      if (AndroidUtils.hasLocationPermission()) {
        LocationManager locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Passing true limits the choice to enabled providers; a null or blank answer skips the
        // lookup.
        String provider = locationManager.getBestProvider(criteria, true);
        if (!CommonUtils.isBlank(provider)) {
          // This is a cached fix that may be old or null; no new fix is requested.
          result = locationManager.getLastKnownLocation(provider);
        }
      }
    } catch (Exception e) {
      // nothing to do here
    }
    // Null when permission is missing, no provider fits, or any exception was thrown.
    return result;
  }
}
