package com.dalvivik.buddylocator2.location2;

/**
 * <code>LocationService</code> is a simple interface for 
 * the devices location. It can be used to notify when
 * the devices position has changed, and when a status 
 * (<code>javax.microedition.location.LocationProvider</code>)
 * has changed.
 */
public interface LocationService {
	
    /**
     * Callback method for position changes.
     * 
     * @param location 
     * 			The location has changed.
     */
    public void onPosition(LocationEvent location);
    
    /**
     * Callback method for a change in the LocationProivder.
     * 
     * @param code 
     * 			The status has changed.
     */
    public void onStatus(int code);
}
