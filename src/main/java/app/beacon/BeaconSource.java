package app.beacon;

import java.util.List;

import org.altbeacon.beacon.c_2;

/**
 * Implementations decide how the returned list of c_2 values is gathered.
 */
public interface BeaconSource {
    List<c_2> getBeacons();
}
