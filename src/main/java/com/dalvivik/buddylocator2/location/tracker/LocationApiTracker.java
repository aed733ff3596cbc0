/*
 * Simulates a receiver by interpolating along one of the fixed routes below and sending one fix a
 * second to the listeners. Each leg between two waypoints is split into 60 steps, so a leg takes
 * about a minute. Speed and course stay fixed for a leg and come from the waypoint being left.
 * After the last waypoint the route continues to the first, so it loops until stopLocating clears
 * running.
 */
package com.dalvivik.buddylocator2.location.tracker;

import java.util.Random;

import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;
import com.dalvivik.buddylocator2.location2.Tracker;
import com.dalvivik.log.Logger;

/**
 * Simulates a GPS receiver delivering location information every second.
 * 
 * <li>Several routes are available. One is chosen at random.
 */
public class LocationApiTracker extends Thread implements Tracker {

    private static final Logger log = new Logger(LocationApiTracker.class.getName(), 0);

	/** Latitude points (x value) */
	private static double[][] latitudes = 
		{{60.395434,60.394332,60.395222,60.391469,60.389413,60.393102,60.39376,
		60.3963458,60.4000344,60.402049,60.401073},
		{51.513283,51.511894,51.509063,51.501958,51.501851,51.503026}};
	
	/** Longitude points (y values) */
	private static double[][] longitudes = 
		{{5.325880,5.325021,5.320473,5.317211,5.323562,5.327039,5.325108,
		5.328327,5.323390,5.320258,5.315280},
		{-0.158787,-0.175524,-0.195866,-0.191317,-0.174751,-0.152779}};
	
	/** Speed */
	private static float[][] speeds = 
		{{0,23,22,22,21,20,19,18,17,16,10},
		{0,23,22,22,21,10}};
	
	/** Heading */
	private static float[][] courses = 
		{{130,122,132,121,121,131,142,232,232,223,0},
		{315,270,220,112,90,1}};
	
	private LocationService[] listeners;
	/**
	 * Set by run, and cleared by stopLocating or when run ends.
	 */
	private volatile boolean running = false;
	
	// The number of route in the array with routes. A random one is chosen each startup.
	private int route = (new Random()).nextInt(latitudes.length);
	
	// The current waypoint to head for in the route
	private int waypoint;
	
	// The current step towards the next waypoint. There are 60 steps between each waypoint.
	private int step = 0;

	
	/**
	 * Creates a new instance of LocationApiTracker.
	 */
	public LocationApiTracker(){
		listeners = new LocationService[0]; // Dynamic
	}
	
	
	/**
	 * Register all event listeners to receive location API events.
	 * @param listeners All listeners.
	 */
	public final void setListeners(final LocationService[] listeners){
		this.listeners = listeners;
	}

	public void run() {
		log.debug("SimulationLocationThread.run()");	
		
		running = true;
		try {
			// Status 10 is sent once, at start.
			notifyStatus(10);
			
			while (running) {
				
				// Wait
				try {
					// Each fix is computed after the sleep, so the first one arrives about a
					// second after start.
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				// Make sure there is a waypoint in the list. 
				// Use modulo if this is the last way point, in order to create
				// a loop.
				// The route is chosen at random once per instance. On route 1, with six waypoints,
				// waypoint 5 leads back to 0.
				int waypointNext = ((waypoint + 1) % latitudes[route].length);
				
				// latitudes, longitudes, speeds and courses are parallel tables: index i of a
				// route means the same waypoint in all four, and the latitude row length sets how
				// many waypoints there are.
				double latitudeThis = latitudes[route][waypoint];
				double latitudeNext = latitudes[route][waypointNext];
				// Latitude change per step
				double latitudeDiff = (latitudeNext - latitudeThis)/60.0;
				// Route 0, waypoint 0, step 30 gives 60.395434 + (60.394332 - 60.395434) / 60 * 30
				// = 60.394883, halfway along the first leg.
				double latitude = latitudeThis+latitudeDiff*step;
				
				double longitudeThis = longitudes[route][waypoint];
				double longitudeNext = longitudes[route][waypointNext];
				// Longitude change per step
				double longitudeDiff = (longitudeNext - longitudeThis)/60.0;
				double longitude = longitudeThis+longitudeDiff*step;
				
				
				float speed = speeds[route][waypoint];
				float course = courses[route][waypoint];
				
				// Deliver the fix unless stopped meanwhile.
				if (running) {
					LocationEvent event = new LocationEvent(latitude, longitude, speed, course);
					
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] != null) {
							listeners[i].onPosition(event);
						}
					}
				}
				step++;
				if (step >= 60) {
					step = 0;
					// Once a leg is complete, the next fix starts exactly on the next waypoint.
					waypoint = (waypoint + 1) % latitudes[route].length;
				}
			}
		}catch(Exception e){
			// Any exception, including one thrown by a listener, ends the simulation with status
			// 12.
			notifyStatus(12);			
			log.logException(
					new StringBuffer().append("Exception in SimulationLocationThread.run():").append(e.toString()).toString(), e);
		}finally{			
			running = false;
		}
	}
	
	/**
	 * Stops the simulation.
	 */
	public final void stopLocating() {
		// Status 11 is sent only while the simulation runs; the loop ends after its current sleep
		// and step.
		if(running){
			running = false;
			this.notifyStatus(11);
			log.info("Location simulation sstopped.");
		}
	}
	
	private void notifyStatus(final int status){
		// update listeners
		for(int i = 0; i < listeners.length; i++){
			if(listeners[i] != null){
				listeners[i].onStatus(status);
			}
		}		
	}

	public final Object command(final Object o){
		// Commands are ignored and the result is always null.
		return null;
	}
}
