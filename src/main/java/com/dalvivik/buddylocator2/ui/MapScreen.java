/*
 * Shows a map with a marker for the user's own position and one per buddy, each marker labelled
 * with nick, info and description. Markers go into the inherited markers vector with the self
 * marker always first; setBuddies rebuilds the buddy markers and setSelfPosition moves the self
 * marker. With no selected buddy the view follows the user's own position; with one it centres on
 * that buddy; once the user pans with the keys, neither recentres any more.
 */
package com.dalvivik.buddylocator2.ui;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.Settings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import net.fenvatro.track.AuthChecker;
import net.fenvatro.track.RoutePoint;

public class MapScreen extends AuthChecker {

    private Buddy selectedBuddy;
    /**
     * Set only when no buddy was selected, so position updates then recentre the map on the user.
     */
    private boolean followingSelf = false;
    
    /**
     * Becomes true for good once the user presses a panning key, after which no update recentres
     * the view.
     */
    private boolean panned = false;
    
    private RoutePoint selfMarker;
    
    public MapScreen(Settings settings, 
    		Buddy selectedBuddy, Buddy[] buddies, Image selfImg) {
        super();

        // Create marker for current location already here.
        selfMarker = new RoutePoint("You\n" + settings.getInfo() + "\n" + 
                settings.getDescription(),
                toFloat(settings.getLatitude()), toFloat(settings.getLongitude()),
                1, false);
        selfMarker.setIcon(selfImg, 0, 0);
        markers.addElement(selfMarker);

        // selectedBuddy is still null at this point, so addBuddies never centres here; the branch
        // below does it.
        addBuddies(buddies);
        setPanStep(80);
        
        if (null == selectedBuddy) {
            centerOn(this.selfMarker);
            this.followingSelf = true;
        } else {
            this.selectedBuddy = selectedBuddy;
            centerOn(toFloat(this.selectedBuddy.getLatitude()), 
                toFloat(this.selectedBuddy.getLongitude()), getZoom(), 
                mapType);
        }
    }

    /**
     * Maps NaN, used for an unknown position, to 0 so such markers are placed at 0,0 instead of
     * carrying NaN.
     */
    private static float toFloat(double d) {
        if (Double.isNaN(d)) {
            return 0;
        }
        return (float)d;
    }
    
    private void addBuddies(Buddy[] buddies) {

        if (null == buddies) {
            return;
        }
        
        // Holds the array's lock while reading it, so code that locks the same array cannot change
        // it meanwhile.
        synchronized (buddies) {
            for (int i = 0; i < buddies.length; i++) {
                Buddy buddy = buddies[i];
                String nick = buddy.getNick();
                // An empty or null nick falls back to the name and then to "Unknown nick", so no
                // label starts with "null".
                if (null == nick || "".equals(nick)) {
                    nick = buddy.getName();
                    if (null == nick) {
                        nick = "Unknown nick";
                    }
                }
                RoutePoint rp = new RoutePoint(nick + "\n" + (null != buddy.getInfo() ? buddy.getInfo() : "") + "\n" + (null != buddy.getDescription() ? buddy.getDescription() : ""),
                                               toFloat(buddy.getLatitude()), toFloat(buddy.getLongitude()),
                                               1, false);
                markers.addElement(rp);
                // On each rebuild the map recentres on the selected buddy's current position until
                // the user has panned.
                if (!this.panned && buddy.equals(this.selectedBuddy)) {
                    centerOn(toFloat(this.selectedBuddy.getLatitude()), 
                            toFloat(this.selectedBuddy.getLongitude()), getZoom(), 
                            mapType);
                }
            }
        }
    }
    
    /**
     * We capture key presses in order to intercept action on the map.
     * 
     * @param keyCode
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_STAR:
                // Just ignore star key for now.
                return;
            default:
                break;
        }
        // Keys 5, 1 and 3 still reach the map without counting as panning; every other key except
        // star marks the view as user-controlled.
        if (keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3) {
            // Any other key means the user took control of the map.
            this.panned = true;
        }
        super.keyPressed(keyCode);
    }
    
    /**
     * Set current location if this is with us.
     * @param latitude
     * @param longitude
     */
    public final void setSelfPosition(double longitude, double latitude) {
        // NaN coordinates are ignored, so the self marker keeps its last known place.
        if (null == this.selfMarker || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return;
        }
        this.selfMarker.latitude = (float)latitude;
        this.selfMarker.longitude = (float)longitude;
        this.selfMarker.updatePosition();
        // Only follows the user when no buddy was selected and the user has not panned.
        if (this.followingSelf && !this.panned) {
            centerOn((float)latitude, (float)longitude, getZoom(), mapType);
        }
        repaint();
    }

    public final void initView() {
        super.initView();
        // A centre with either coordinate at 0, as left by an unknown position, is given zoom
        // level 14.
        if (getCenterX() == 0 || getCenterY() == 0) {
            setZoom(14);
        }
        
        setProvider(1);
    }
    
    /**
     * Set new buddies or update existing buddies.
     * @param buddies
     */
    public final void setBuddies(Buddy[] buddies) {
        // Clearing everything and re-adding the self marker first keeps it at index 0 before the
        // buddy markers are rebuilt.
        markers.removeAllElements();
        markers.addElement(selfMarker);
        addBuddies(buddies);
        repaint();
    }
    
}
