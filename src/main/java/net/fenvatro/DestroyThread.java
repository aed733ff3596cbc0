/*
 * Shuts the app down on its own thread by calling destroyApp(false) and then notifyDestroyed,
 * which still runs when destroyApp throws an Exception because that is only printed.
 */
package net.fenvatro;

public final class DestroyThread extends Thread {
    private final MapMain app;

    public DestroyThread(MapMain app) {
    	this.app = app;
    }

    public final void run(){
        try {
            app.destroyApp( false );
        } catch ( Exception ex )  {
        	ex.printStackTrace();
        }
        app.notifyDestroyed();
    }
}
