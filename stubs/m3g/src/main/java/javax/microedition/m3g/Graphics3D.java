/*
 * Stand-in: compile-only JSR-184 Graphics3D (a renderer, not served). DeviceReporter checks
 * Class.forName first, so this class stays off every run classpath.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

public class Graphics3D {
    public static Hashtable getProperties() {
        throw new UnsupportedOperationException("JSR-184 stand-in: compile only");
    }
}
