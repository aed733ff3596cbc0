/*
 * Releases a JSR-179 provider on a thread of its own. It unregisters the listener by passing null,
 * clears the provider field of the owning Jsr179LocationThread and reports status 11, even when
 * unregistering throws. Nothing happens when no provider is set.
 */
package com.dalvivik.buddylocator2.location.tracker;

/**
 * Removes the location listener from the provider in a separate thread,
 * so the calling thread is not blocked.
 */
public final class ProviderStopThread extends Thread{
	
	private final Jsr179LocationThread thread;

	protected ProviderStopThread(final Jsr179LocationThread thread){
		this.thread = thread;
	}
	
    public final void run() {
    	// release provider
    	if(thread.provider != null) {
    		try {
    			thread.provider.setLocationListener(null, -1, -1, -1);
    			thread.provider = null;
    		}
    		catch(Exception e) {
    			Jsr179LocationThread.getLog().logException("Exception in LocalLocationThread.stopLocationListener()", e);
    		}
    		finally{
    			thread.notifyStatus(11);
    		}
    	}
    }
}
