/*
 * Stand-in for the JSR-179 class javax.microedition.location.QualifiedCoordinates of a phone's
 * location API (only what the project needs: coordinates that a Location carries).
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
    }
}
