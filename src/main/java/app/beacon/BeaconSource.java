package app.beacon;

import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Implementations decide how the returned list of Beacon values is gathered.
 */
public interface BeaconSource {
    List<Beacon> getBeacons();
}
