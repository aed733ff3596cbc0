/*
 * Holds one buddy's name, nick, last known position (longitude, latitude, accuracy), the timestamp
 * of that position, free-text description and info, and an active flag, all read and written
 * through plain accessors. Equality and hashing go by name, ignoring case, so a buddy can be
 * matched to another instance carrying the same name.
 */
package com.dalvivik.buddylocator2;

public class Buddy {

    private String name;

    private String nick;

    private long timestamp;

    private double longitude;

    private double latitude;

    private double accuracy;

    private String description;

    private String info;

    private boolean active;

    /**
     * Create a new instance.
     */
    public Buddy(String name, String nick, long timestamp, 
            double longitude, double latitude, double accuracy, 
            String description, String info, boolean active) {
        this.name = name;
        this.nick = nick;
        this.timestamp = timestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.accuracy = accuracy;
        this.description = description;
        this.info = info;
        this.active = active;
    }
    
    /**
     * Leaves every field at its Java default: null strings, 0 for the timestamp and 0.0 for the
     * coordinates, which is unlike the NaN markers set by the two-argument constructor.
     */
    public Buddy() {
        
    }
    
    /**
     * Marks the position as unknown: longitude, latitude and accuracy are NaN and the timestamp is
     * -1, so callers can tell a buddy with no report yet from one reported at 0,0.
     */
    public Buddy(String nick, String name) {
        this.nick = nick;
        this.name = name;
        this.longitude = Double.NaN;
        this.latitude = Double.NaN;
        this.accuracy = Double.NaN;
        this.timestamp = -1;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final double getAccuracy() {
        return accuracy;
    }

    public final void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final String getInfo() {
        return info;
    }

    public final void setInfo(String info) {
        this.info = info;
    }

    /**
     * @return Returns the nick.
     */
    public final String getNick() {
        return nick;
    }

    /**
     * @param nick The nick to set.
     */
    public final void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * @return Returns the timestamp.
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp The timestamp to set.
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return Returns the active.
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * @param active The active to set.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer returnValue = new StringBuffer();
        // Produces text such as "[<Anna> ann:12.5:55.7]", that is name, nick, longitude and
        // latitude; null fields print as "null".
        returnValue.append("[<" + name + "> "+ nick + ":");
        returnValue.append(longitude + ":" + latitude + "]");
        return returnValue.toString();
    }
    
    /**
     * When the other object is a Buddy with a non-empty name, the names are compared ignoring
     * case, so "Anna" matches "ANNA" whatever the other fields hold. In every other case,
     * including an empty or null name on the other side, identity equality from Object decides.
     */
    public boolean equals(Object o) {
        if (o instanceof Buddy) {
            String name = ((Buddy)o).name;
            if (null != name && !"".equals(name)) {
                return name.equalsIgnoreCase(this.name);
            }
        }
        return super.equals(o);
    }
    
    public int hashCode() {
        // Buddies equal by name, in any case, share a hash code.
        return (null != name && !"".equals(name)) ? name.toLowerCase().hashCode() : super.hashCode();
    }
    
}
