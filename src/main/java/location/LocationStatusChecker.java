/*
 * Asks the system LocationManager, fetched once from the given context in the constructor, whether
 * the GPS provider and the network provider are each switched on. Both checks ask the manager
 * again on every call, so they follow the user's later switches.
 */
package location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the phone's location providers are on; BLE scans find nothing while both are off.
 */
public class LocationStatusChecker {

    private final LocationManager locationManager;

    public LocationStatusChecker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
