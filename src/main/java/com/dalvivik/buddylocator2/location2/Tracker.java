package com.dalvivik.buddylocator2.location2;

/**
 * Interface to generify the use of several types of location APIs. 
 *
 */
public interface Tracker extends Runnable{
	
	/**
	 * Register all event listeners to receive location API events.
	 * @param listeners All listeners.
	 */
	public void setListeners(LocationService[] listeners);
	
	/**
	 * Stops the location tracking.
	 */
	public void stopLocating();
	
	/**
	 * Sends a command to the location API. A 
	 * command could be a BT URL sent to a BT location API. 
	 * 
	 * @param command The command to be sent.
	 * @return The respons to the command.
	 */
	public Object command(Object command);
}
