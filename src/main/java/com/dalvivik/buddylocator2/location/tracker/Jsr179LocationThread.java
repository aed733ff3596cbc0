/*
 * Gets positions from the platform JSR-179 location API. run picks a provider and registers this
 * object as its listener; after that the platform calls locationUpdated and providerStateChanged.
 * Each valid fix becomes a LocationEvent, and speed and course are derived from the previous fix
 * when the provider gives NaN. Stopping is delegated to ProviderStopThread, which reads and clears
 * the provider field.
 */
package com.dalvivik.buddylocator2.location.tracker;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;
import com.dalvivik.buddylocator2.location2.Tracker;
import com.dalvivik.log.Logger;

/**
 * Makes call to a JSR179 location API and notifies the listeners accordingly.
 */
public class Jsr179LocationThread extends Thread implements Tracker, LocationListener {

	/** Log as this class */
	private static final Logger log = new Logger("Jsr179LocationThread", 0);
	
	private LocationService[] listeners;
	private Coordinates lastCoordinates;
	/**
	 * Paired with lastCoordinates; run resets both.
	 */
	private long lastFixTime; // System time of the last fix
	/**
	 * Protected so that ProviderStopThread in the same package can release it and set it to null.
	 */
	protected LocationProvider provider;
	
	/**
	 * Creates a new instance of Jsr179LocationThread.
	 */
	public Jsr179LocationThread(){
		listeners = new LocationService[0]; // Dynamic
	}
	
	
	/**
	 * Register all event listeners to receive location API events.
	 * @param listeners All listeners.
	 */
	public final void setListeners(final LocationService[] listeners){
		this.listeners = listeners;
	}

	/**
	 * Sets a <code>javax.microedition.location.LocationListener</code>
	 * to listen for changes in the location.
	 */
	public void run() {
		this.lastFixTime = 0;
		this.lastCoordinates = null;
		
		log.debug("LocalLocationThread.run()");	

		try {
			Criteria criteria = new Criteria();
			// Asks for 50 metres horizontal accuracy. If getInstance throws or returns null
			// because no provider matches, the code ends in the catch with status 12.
			criteria.setHorizontalAccuracy(50);

			this.provider = LocationProvider.getInstance(criteria);
			// Requests an update every 5 seconds, and -1 for timeout and max age selects the
			// provider defaults. run returns right after this; updates then arrive on the
			// provider's thread.
			this.provider.setLocationListener(this, 5, -1, -1);
			
			// Status 10 is sent only after registration succeeded.
			notifyStatus(10);

		}catch(Exception e){
	    	notifyStatus(12);			
			log.logException(
					new StringBuffer().append("Exception in Jsr179LocationThread.run():").append(e.toString()).toString(), e);			
		}
	}
	
	/**
	 * Stops location tracking. The listener is removed from the
	 * provider in a separate thread.
	 */
	public final void stopLocating() {
		new ProviderStopThread(this).start();
	}

	/**
	 * Response for when the position has changed.
	 * A <code>LocationEvent</code> is created and distributed to all listeners.
	 */
	public void locationUpdated(final LocationProvider provider,
			final Location location) {
		// Invalid fixes are dropped without notifying anyone.
		if(location.isValid()){
			QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
			
			long fixTime = System.currentTimeMillis();
			
			float speed = location.getSpeed();
			float course = location.getCourse();
			
			// The values may be calculated if they are not provided
			if(Float.isNaN(speed) && lastCoordinates != null){
				// The interval is taken in seconds with its fraction: 30 m over 3500 ms gives
				// 30 / 3.5, about 8.57 m/s. On the first fix there is no previous point, so speed
				// stays NaN.
				speed = coordinates.distance(lastCoordinates) / ((fixTime - this.lastFixTime)/1000f);
			}
			
			if(Float.isNaN(course)){
				fixTime = System.currentTimeMillis();
				if(lastCoordinates != null){
					// Bearing in degrees from the previous point to this one; on the first fix
					// course stays NaN.
					course = lastCoordinates.azimuthTo(coordinates);
				}
			}
			
			// Stored only after both values are derived, so the derivations use the previous fix.
			lastCoordinates = coordinates;
			lastFixTime = fixTime;
				
			LocationEvent event = new LocationEvent(coordinates.getLatitude(), coordinates.getLongitude(), speed, course);
			
			// update listeners
			for(int i = 0; i < listeners.length; i++){
				if(listeners[i] != null){
					listeners[i].onPosition(event);
				}
			}

		}
	}
	
	/**
	 * Response for a change in the provider status. Notifies all
	 * listeners of the new state.
	 * 
	 * @param provider
	 * @param newState
	 */
	public void providerStateChanged(final LocationProvider provider, final int newState) {
		// Passes the provider's state code through unchanged.
		notifyStatus(newState);
	}
	
	protected final void notifyStatus(final int newState){
		// update listeners
		for(int i = 0; i < listeners.length; i++){
			if(listeners[i] != null){
				listeners[i].onStatus(newState);
			}
		}		
	}

	public final Object command(final Object o){
		// This tracker takes no commands.
		return null;
	}

	/**
	 * Lets ProviderStopThread log through this class's logger.
	 */
	static Logger getLog(){
		return log;
	}
}
