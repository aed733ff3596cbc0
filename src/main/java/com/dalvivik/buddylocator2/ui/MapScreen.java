package com.dalvivik.buddylocator2.ui;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.Settings;
import com.dalvivik.log.Logger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import net.fenvatro.track.i;

public class MapScreen extends i {

    static {
        new Logger(MapScreen.class.getName(), 0);
    }

    private Buddy selectedBuddy;
    private boolean followingSelf = false;
    
    private boolean panned = false;
    
    private net.fenvatro.a.f selfMarker;
    
    public MapScreen(Settings settings, 
    		Buddy selectedBuddy, Buddy[] buddies, Image selfImg) {
        super();

        // Create marker for current location already here.
        selfMarker = new net.fenvatro.a.f("You\n" + settings.getInfo() + "\n" + 
                settings.getDescription(),
                toFloat(settings.getLatitude()), toFloat(settings.getLongitude()),
                1, false);
        selfMarker.a(selfImg, 0, 0);
        d.addElement(selfMarker);

        addBuddies(buddies);
        d(80);
        
        if (null == selectedBuddy) {
            a(this.selfMarker);
            this.followingSelf = true;
        } else {
            this.selectedBuddy = selectedBuddy;
            a(toFloat(this.selectedBuddy.getLatitude()), 
                toFloat(this.selectedBuddy.getLongitude()), d(), 
                e_2);
        }
    }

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
        
        synchronized (buddies) {
            for (int i = 0; i < buddies.length; i++) {
                Buddy buddy = buddies[i];
                String nick = buddy.getNick();
                if (null == nick || "".equals(nick)) {
                    nick = buddy.getName();
                    if (null == nick) {
                        nick = "Unknown nick";
                    }
                }
                net.fenvatro.a.f rp = new net.fenvatro.a.f(nick + "\n" + (null != buddy.getInfo() ? buddy.getInfo() : "") + "\n" + (null != buddy.getDescription() ? buddy.getDescription() : ""),
                                               toFloat(buddy.getLatitude()), toFloat(buddy.getLongitude()),
                                               1, false);
                d.addElement(rp);
                if (!this.panned && buddy.equals(this.selectedBuddy)) {
                    a(toFloat(this.selectedBuddy.getLatitude()), 
                            toFloat(this.selectedBuddy.getLongitude()), d(), 
                            e_2);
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
    public final void setSelfPosition(double latitude, double longitude) {
        if (null == this.selfMarker || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return;
        }
        this.selfMarker.d = (float)latitude;
        this.selfMarker.c = (float)longitude;
        this.selfMarker.a();
        if (this.followingSelf && !this.panned) {
            a((float)longitude, (float)latitude, d(), e_2);
        }
        repaint();
    }

    public final void a() {
        super.a();
        if (m() == 0 || l() == 0) {
            a(14);
        }
        
        h(1);
    }
    
    /**
     * Set new buddies or update existing buddies.
     * @param buddies
     */
    public final void setBuddies(Buddy[] buddies) {
        d.removeAllElements();
        d.addElement(selfMarker);
        addBuddies(buddies);
        repaint();
    }
    
}
