/*
 * Turns raw NMEA-0183 text lines into position callbacks and a shared satellite table. Producers
 * call addSentence, which queues lines only while the worker loop in run is active; run takes them
 * one at a time in arrival order and hands each to parseSentence. GPRMC sentences produce a
 * LocationEvent for the single listener. A series of GPGSV sentences is gathered in four parallel
 * vectors and copied into static arrays once its last sentence arrives. The static cache is shared
 * by all instances and read through getSatellites under the class lock.
 */
package com.dalvivik.buddylocator2.location.nmea;

import java.util.Vector;

import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;
import com.dalvivik.log.Logger;

/**
 * Parses NMEA-0183 sentences and generates <code>LocationEvent</code>s.
 * <code>GPGSV</code> messages are processed for satellite info, while
 * <code>GPRMC</code> messages are processed for location info.
 */
public class ChartState implements Runnable{
	
	// -------------------- Internal constants --------------------
	
	/** Log as this class */
	private static final Logger log = new Logger(ChartState.class.getName(), 0);
	
	/** 
	 * Max accepted length of a NMEA-0183 sentence.
	 */
	private static final int MAXLENGTH = 80+2; 

	/** Field separator */
	private static final String CS = ",";

	// -------------------- Fields --------------------
	
	private boolean running;
	/**
	 * FIFO of unparsed sentences; it is also the monitor that addSentence notifies and run waits
	 * on.
	 */
	private Vector queue;
	/**
	 * Number of the last GPGSV sentence accepted in the current series; 0 means no series is in
	 * progress.
	 */
	private int lastSentence;
	private LocationService listener;
	/**
	 * Holds the third GPGSV header field of the current series; flushSatellites moves it into
	 * cachedSatellitesInView.
	 */
	private int satellitesInView;
	/**
	 * The four vectors grow in step, one element per satellite group that had all four fields;
	 * flushSatellites caches them only when their sizes match.
	 */
	private Vector prns;
	private Vector elevations;
	private Vector azimuths;
	private Vector snrs;

	
	// -------------------- Cached satellite data --------------------
	private static int cachedSatellitesInView;
	/**
	 * Written only by flushSatellites and read by getSatellites, both under the ChartState class
	 * lock; all four arrays have the same length.
	 */
	private static String[] cachedPrns;
	private static int[] cachedElevations;
	private static int[] cachedAzimuths;
	private static int[] cachedSnrs;	
	
	// -------------------- Initialization --------------------

	/**
	 * Creates a new instance of ChartState
	 * @param listener 
	 */
	public ChartState(final LocationService listener) {
		this.listener = listener;
		queue = new Vector();
		lastSentence = 0;
		// Creates the empty satellite vectors so the first GPGSV sentence has somewhere to store
		// its groups; prns is still null here, so nothing is cached yet.
		flushSatellites();
	}
	
	/**
	 * Adds a sentence for parsing. Discards the sentence if no
	 * parsing is being done ( see @link <code>running</code> ).
	 * @param sentence the sentence
	 */
	public final void addSentence(final String sentence) {
		// running is set only inside run, so sentences added before the worker thread has started
		// are dropped.
		if (running) {
			synchronized (queue) {
				queue.addElement(sentence);
				try {
					// Wakes the worker if it is waiting on an empty queue.
					queue.notify();
				}
				catch (IllegalMonitorStateException imse) {
					// just swallow
					log.warn("IllegalMonitorStateException.");
				}
			}
		}
			
	}

	/**
	 * Main processing loop in a thread. A thread is waiting for input.
	 */
	public void run(){
		running = true;
	    
	    String s;
		while (running) {
		    	s = null;
		        synchronized(queue) {
		            // Waiting in a loop makes a wakeup that finds the queue still empty go back to
		            // waiting.
		            while (running && queue.isEmpty()) {
		                try{
		                	queue.wait();
		                }catch(IllegalMonitorStateException e){
		                	log.warn("IllegalMonitorStateException.");
		                }catch(InterruptedException dummy) {
		                	//drop
		                }
		            }
		            // s stays null when the wait ends with an empty queue, and parseSentence then
		            // returns false at once.
		            if (!queue.isEmpty()) {
		            	try{
		            		s = (String) queue.elementAt(0);	
		                	queue.removeElementAt(0);
		            	}catch(ArrayIndexOutOfBoundsException e){
		            		// Stops the parsing loop.
		            		log.error("ArrayIndexOutOfBoundsException in NMEA thread.");
		            		break;
		            	}
		            }
		        }
		        // Parsing happens outside the queue lock, so addSentence is not blocked while a
		        // sentence is parsed and the listener runs.
		        parseSentence(s);
		    }
		// Any sentences still queued when the loop ends are dropped.
		queue = new Vector();
	}
	
	/**
	 * Parses a location sentence, and generates a new 
	 * <code>LocationEvent</code> to the listener
	 * 
	 * @param sentence input
	 * @return  the result of the parsing
	 */
	private boolean parseSentence(final String sentence) {
		// validate string
		
		if(sentence == null || sentence.length() > MAXLENGTH || 
	        sentence.startsWith("$")==false || sentence.indexOf("*") == -1) {
			// Rejects null, anything longer than 82 characters, and lines that do not start with
			// '$' or lack '*'; empty lines end here.
			return false;
		}
		
		try {
			
			// Holds the location event while processing.
			LocationEvent ioLocation;
			
			// Every field starts as NaN, so a missing speed or course stays NaN in the event.
			ioLocation = new LocationEvent(Double.NaN, Double.NaN, Float.NaN, Float.NaN);
			
			// Used in parsing the sentence
			CommaTokenizer tokenizer = new CommaTokenizer(sentence);
			
			// The first field is the sentence type, including its leading '$'.
			String field = tokenizer.nextField();

			
			// We requires:
			//  - latitude
			//  - longitude
			//  - speed over ground
			//  - track / course (degrees)
			if("$GPRMC".equals(field) ){
				
				// time
				tokenizer.nextField();
				// After the type come time, status, latitude, N/S, longitude, E/W, speed and
				// course; the time is read only to move past it. Status "V" reports code 2 and
				// yields no position.
				if ("V".equals(tokenizer.nextField())){
					// status = void (you probably have no location signal)
					listener.onStatus(2);
					return false;
				}
				
				// latitude (ddmm.mmmm)
				field = tokenizer.nextField();
				if (field == null || field.length()<3) {
					return false;
				}
				
				double degrees;
				double minutes;
				double coordinate;
				// Latitude uses two degree digits: "6023.7260" gives 60 + 23.726/60, about
				// 60.39543.
				degrees = Double.valueOf(field.substring(0, 2)).doubleValue();
				minutes = Double.valueOf(field.substring(2)).doubleValue();
				coordinate = degrees+minutes/60;

				if ("S".equals(tokenizer.nextField())) {
					// Southern latitudes become negative.
					coordinate = -coordinate;
				}
				ioLocation.setLatitude(coordinate);
				
				// longitude (dddmm.mmmm)
				field = tokenizer.nextField();
				if (field == null || field.length()<4) {
					return false;
				}
				// Longitude uses three degree digits: "00519.5528" gives 5 + 19.5528/60, about
				// 5.32588.
				degrees = Double.valueOf(field.substring(0, 3)).doubleValue();
				minutes = Double.valueOf(field.substring(3)).doubleValue();
				coordinate = degrees+minutes/60;
				
				// Western longitudes become negative the same way.
				if ("W".equals(tokenizer.nextField())) {
					coordinate = -coordinate;
				}
				ioLocation.setLongitude(coordinate);
				
				// speed (knots)
				field = tokenizer.nextField();
				// Speed is kept in knots as sent; an empty field leaves NaN.
				if (field == null || "".equals(field)) {       
					ioLocation.setSpeed(Float.NaN);	 			  
				} else {                               
					ioLocation.setSpeed(Float.parseFloat(field));
				}
				
				// course (degrees)
				field = tokenizer.nextField();
				if (field == null || "".equals(field)) {       
					ioLocation.setCourse(Float.NaN);	 
				} else {                               
					ioLocation.setCourse(Float.parseFloat(field));
				}
				// Only a complete GPRMC sentence returns true; every other path, GPGSV included,
				// returns false.
				listener.onPosition(ioLocation);
				return true;
			} else if ("$GPGSV".equals(field)) { 
				//$GPGSV,2,1,008,01,63,146,40,02,23,072,,25,56,257,39,31,29,135,42*71
				
				// The header holds the number of sentences in the series, this sentence's number,
				// then the value kept in satellitesInView; for the example above these are 2, 1 and
				// 8.
				int totalc = Integer.valueOf(tokenizer.nextField()).intValue();
				int seqno = Integer.valueOf(tokenizer.nextField()).intValue();
				// A sentence is used only if it is next in order. If the numbers run 1 then 3,
				// sentence 3 adds nothing, and repeats are ignored as well.
				if(seqno == this.lastSentence + 1){
					satellitesInView = Integer.valueOf(tokenizer.nextField()).intValue();					
					// Each sentence carries at most four satellite groups.
					for(int i = 0; i < 4; i++){
						String prn;
						String eli;
						String azi;
						String snr;
						// all four fields are read before they are checked, so an empty one does not
						// shift the next group; a satellite is only added when all four are present
						prn = tokenizer.nextField();
						eli = tokenizer.nextField();
						azi = tokenizer.nextField();
						snr = tokenizer.nextField();
						if(prn != null && !"".equals(prn)
								&& eli != null && !"".equals(eli)
								&& azi != null && !"".equals(azi)
								&& snr != null && !"".equals(snr)){
							prns.addElement(prn);
							elevations.addElement(Integer.valueOf(eli));
							azimuths.addElement(Integer.valueOf(azi));
							snrs.addElement(Integer.valueOf(snr));
						}
					}
					lastSentence = seqno;
				}
				// The flush happens on the sentence numbered totalc even when that sentence was
				// not accepted. This resets lastSentence and caches whatever the accepted
				// sentences gathered.
				if(seqno == totalc){
					// flush
					lastSentence = 0;
					flushSatellites();
				}
			}
		} catch (Exception e) {
			// A number format error or other failure in a malformed sentence is logged together
			// with the sentence and drops only that sentence.
			log.error(new StringBuffer().append("e:").append(e.getClass()).append(CS).append(e.getMessage()).append(CS).append(sentence).toString());
			return false;		
		}
		return false;		
	}

	private void flushSatellites(){
		// The class lock is used because the cache is static and is shared with getSatellites.
		synchronized (ChartState.class) {
			if(prns != null){
				int len = this.prns.size();
				// New arrays are allocated on every flush, so arrays returned earlier by
				// getSatellites are never overwritten.
				if(len > 0 && len == elevations.size() && len == azimuths.size() && len == snrs.size()){
					cachedSatellitesInView = this.satellitesInView;
					cachedPrns = new String[len];
					cachedElevations = new int[len];					
					cachedAzimuths = new int[len];
					cachedSnrs = new int[len];
					for(int i = 0; i < len; i++){
						cachedPrns[i] = (String)this.prns.elementAt(i);
						cachedElevations[i] = ((Integer)this.elevations.elementAt(i)).intValue();
						cachedAzimuths[i] = ((Integer)this.azimuths.elementAt(i)).intValue();
						cachedSnrs[i] = ((Integer)this.snrs.elementAt(i)).intValue();
					}
				}
			}
			// The reset happens whether or not the cache was updated, so the next series starts
			// empty.
			this.satellitesInView = 0;
			this.prns = new Vector();
			this.elevations = new Vector();
			this.azimuths = new Vector();
			this.snrs = new Vector();	
		}
	}
	
	/**
	 * Stops parsing input.
	 *
	 */
	public final void stopParsing() {
		// Once this is cleared, addSentence discards every new sentence; the notify wakes a worker
		// waiting on an empty queue, so that run ends.
		running = false;				
		synchronized (queue) {
			queue.notify();
		}
	}
	
	/**
	 * Returns satellite info parsed from <code>GPGSV</code> messages.
	 * 
	 * @return <code>Object[] {int cnt, String[] prns, int[] elis, int[] azis, int[] snrs}</code>
	 */
	public static Object[] getSatellites(){
		synchronized (ChartState.class) {
			// Returns the cached arrays themselves, not copies. Before the first flush that caches
			// data they are null and the count is 0.
			return new Object[] {new Integer(cachedSatellitesInView), cachedPrns, cachedElevations, cachedAzimuths, cachedSnrs};
		}
	}
}
