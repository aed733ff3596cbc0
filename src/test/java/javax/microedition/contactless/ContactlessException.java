/* Test stand-in: the JSR-257 class by which DeviceReporter judges a device's contactless support. */
package javax.microedition.contactless;

public class ContactlessException extends Exception {
}
