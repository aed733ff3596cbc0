/*
 * Stand-in for the JSR-179 interface javax.microedition.location.LocationListener of a phone's
 * location API.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
