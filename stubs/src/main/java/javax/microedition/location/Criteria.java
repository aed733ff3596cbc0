/*
 * Stand-in for the JSR-179 class javax.microedition.location.Criteria of a phone's location API
 * (only the members the project calls). The stand-in has one provider, so criteria select nothing.
 */
package javax.microedition.location;

public class Criteria {

    private int horizontalAccuracy;

    public void setHorizontalAccuracy(int accuracy) {
        this.horizontalAccuracy = accuracy;
    }
}
