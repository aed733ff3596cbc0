/*
 * Stand-in for the JSR-179 class javax.microedition.location.Location of a phone's location API
 * (only the members the project calls): one fix of the stand-in's LocationProvider. Speed (m/s) and
 * course (degrees) are NaN when the fix has none; a fix without coordinates is not valid.
 */
package javax.microedition.location;

public class Location {

    QualifiedCoordinates coordinates;
    float speed = Float.NaN;
    float course = Float.NaN;

    protected Location() {
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }
}
