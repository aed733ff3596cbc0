/*
 * Reads NMEA-0183 text from a stream connection opened by URL, splits it into lines and feeds them
 * to a ChartState. This object is the parser's listener and relays its position and status
 * callbacks to the registered listeners. The URL must be given through command before the thread
 * starts, because run opens it directly. The constructor starts the parser thread; stopLocating
 * ends the read loop and the parser. When the stream ends and reconnect is on, the connection is
 * closed and reopened after a pause.
 */
package com.dalvivik.buddylocator2.location.tracker;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;
import com.dalvivik.buddylocator2.location2.Tracker;
import com.dalvivik.buddylocator2.location.nmea.ChartState;
import com.dalvivik.log.Logger;

/**
 * Receives location data wirelessly over bluetooth from and external GPS module.
 * The data is to be in NMEA-0183 format.
 */
public class BluetoothLocationThread extends Thread implements LocationService, Tracker {

	/** Log as this class */
    private static final Logger log = new Logger(BluetoothLocationThread.class.getName(), 0);

	/**
	 * setListeners replaces this array as a whole and keeps the caller's array by reference.
	 */
	private LocationService[] listeners;
	private String url;
	/**
	 * Both loops in run check this flag, and stopLocating sets it from another thread.
	 */
	private volatile boolean stopped;
	
	/** Whether to reconnect when the stream from the GPS ends. */
	private boolean reconnect;
	
	 // Parses the NMEA-0183 sentences
	private ChartState parser;
	
	/**
	 * Creates a new instance and starts the parser thread.
	 */
	public BluetoothLocationThread(){
		this.listeners = new LocationService[0]; // Dynamic
		// The parser calls back into this object, which fans each event out to the listeners.
		this.parser = new ChartState(this);// use current instance as a location service
		reconnect = true; // reconnect by default
		new Thread(parser).start();
	}
	
	/**
	 * Register all event listeners to receive location API events.
	 * @param listeners All listeners.
	 */
	public final void setListeners(final LocationService[] listeners){
		this.listeners = listeners;
	}

	/**
	 * <li>Read data from an external GPS device</li> 
	 * <li>Enter data into a parser. In this case a <code>ChartState</code> parser.
	 * The parser generates location events to the listeners.</li>
	 * <li>Try to reconnection when the stream empty, and reconnection is 
	 * enabled ( <code>reconnect</code>.
	 * 
	 */
	public void run() {
		InputStream input = null;
		Connection c = null;
   		boolean ended = false;
   		long tick = System.currentTimeMillis();
   		// Starts at -1 so that the first connection counts as 0 and the log reports only
   		// reconnections; three connections log 2.
   		int connectionAttempts = -1;
   		
   		try {
   			connectLoop:
   			while(!stopped){
   				ended = false;
   				connectionAttempts++;
   				
   				// Status 10 is sent before every connection attempt, reconnections included.
   				onStatus(10);
   				
   				c = Connector.open(url, Connector.READ);
   				// Returning here still runs the finally block, which closes the connection.
   				if (!(c instanceof StreamConnection)) {
   					log.error(new StringBuffer().append("Connection was not of expected type [StreamConnection], but [").append(c.getClass().getName()).append("]. Unable to connect.").toString());
   					onStatus(12);
   					return;
   				}
   			
   				log.info(new StringBuffer().append("Connection class:").append(c.getClass().getName()).toString());
   				input = ((StreamConnection) c).openInputStream();
	
   				StringBuffer str = new StringBuffer();
   				// Bytes already buffered at connect time are discarded so parsing starts on fresh
   				// data; the first line may still be partial.
   				int skipped = input.available();
   				long skipResult;
   				if (skipped > 0) {
   					skipResult = input.skip(skipped);
   					log.info(new StringBuffer().append("Skipped [").append(skipResult).append("] Bytes.").toString());
   				}
   				
   				// Start the main loop
   				while (!stopped && ended == false) {
   					byte[] buffer = new byte[1024];
   					// previous holds the previous byte so that the LF of a CR LF pair does not emit a
   					// second, empty line. It is reset for every block, so a pair split across two
   					// reads yields an empty string, which the parser rejects.
   					char previous = ' ';
   					int read = input.read(buffer);
	
   					if (read == -1) {
   						// End of buffer
   						ended = true;
   						log.info("End of stream from GPS.");
	
   						if(reconnect){
   							closeStream(input);
   							closeConnection(c);
   							System.gc();
   							
   							try{
   								// Waits 15 seconds before the next attempt; continuing the
   								// labelled loop skips the status 12 below.
   								Thread.sleep(15000);
   							}catch(InterruptedException e){
   								
   							}
   							continue connectLoop;
   						}
   					}
   					// Each byte becomes one char, so only single-byte text such as NMEA's ASCII
   					// comes through unchanged.
   					for (int i = 0; i < read && !stopped; i++) {
   						char current = (char) buffer[i];
   						
   						if (current == '\n' || current == '\r') {
   							if(previous == '\r'){
   								continue;
   							}
   							// The line is passed without its line ending; the parser discards it
   							// unless its own loop is running.
   							parser.addSentence(str.toString());
   							str = new StringBuffer();
   						} else {
   							str.append(current);
   						}
   						previous = current;
   					}
   				}
   				// Sent at end of stream with reconnect off (stopLocating has sent 11); the thread
   				// then ends without reconnecting, and finally closes the stream and connection.
   				if (!stopped) onStatus(12);
   				break;
   			}
   		} catch (Exception e) {
   			log.logException(
					new StringBuffer().append("Exception in BT location thread. Cls:").append(e.getClass()).append(",msg:").append(e.getMessage()).toString(), e);
   			// Any connection or I/O exception leaves both loops, so the thread ends after status
   			// 12 and does not reconnect.
   			onStatus(12);
   		}finally{
   			// Elapsed time is truncated to whole seconds.
   			log.info(new StringBuffer().append("BT location thread ran for ").append((System.currentTimeMillis() - tick) / 1000).append(" seconds in total.").toString());
   			log.info(new StringBuffer().append("Reconnected [").append(connectionAttempts).append("] times.").toString());
   			
   
   			// free up resources
   			stopped = true;
   			// Because stopped is now true, a later stopLocating call sends no status 11.
   			closeStream(input);
   			closeConnection(c);
   			System.gc();
   		}
	}

    /**
     * Close errors are only logged, so the cleanup before a reconnect and in finally carries on.
     */
    private static void closeStream(final InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            	log.error("Failed to close input stream.");
            }
        }
    }

    private static void closeConnection(final Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                log.error("Failed to connection stream.");
            }
        }
    }
	
	/**
	 * Stops location tracking.
	 */
	public final void stopLocating() {
		// Status 11 is sent only when stopped was still false; repeated calls just stop the parser
		// again.
		boolean wasStopped = stopped;
		stopped = true;
		parser.stopParsing();
		if(!wasStopped){
			onStatus(11);
			log.info("Location listening stopped.");
		}
	}

	/**
	 * Callback method for position changes.
	 */
	public final void onPosition(final LocationEvent event){
		// update listeners
		for (int i = 0; i < listeners.length; i++) {
			// Null entries in the listener array are skipped.
			if (listeners[i] != null) {
				listeners[i].onPosition(event);
			}
		}
	}
	
	/**
	 * Callback method for a change in the LocationProivder.
	 */	
	public final void onStatus(final int code){
		// update listeners
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] != null) {
				listeners[i].onStatus(code);
			}
		}
	}	
	
	/**
	 * A <code>String</code> sets the connection URL, a <code>Boolean</code>
	 * sets whether to reconnect.
	 */
	public final Object command(final Object o){
		// A String replaces the URL used by the next connection and a Boolean switches
		// reconnecting; the result is always null.
		if(o != null && o instanceof String){
			log.info(new StringBuffer().append("bridge:[").append(o).append("]").toString());
			this.url = (String)o;
		}else if(o != null && o instanceof Boolean){
			reconnect = ((Boolean)o).booleanValue();
		}else{
			log.info(new StringBuffer().append("bridge:").append(o).toString());			
		}
		return null;
	}
	
}
