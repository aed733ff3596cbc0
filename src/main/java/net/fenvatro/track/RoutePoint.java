package net.fenvatro.track;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A point on the map: a waypoint of a track or a marker, with its texts, its icon or color and
 * its named values. Positions are given as (longitude, latitude).
 */
public class RoutePoint {
	public float latitude;
	public float longitude;
	public String name=null;
	public String description=null;
	public String phone=null;
	public String iconUrl=null;
	public String imageUrl=null;
	public String address=null;
	public int color=0xffff0000;
	public int type=0;
	public Hashtable values=null;
	public Image icon=null;
	public int iconX=0;
	public int iconY=0;
	/** The position in the map's ints (AuthChecker.encodeLat/encodeLon), set by updatePosition. */
	public int mapLat;
	public int mapLon;
	/** Whether the map shows all lines of the name or only the first. */
	public boolean expanded=false;

	public RoutePoint(float lon,float lat) {
		longitude=lon;
		latitude=lat;
		updatePosition();
	}

	/** A marker: its label (the name, lines split by '\n'), position, type and label form. */
	public RoutePoint(String label,float lat,float lon,int type,boolean expanded) {
		this(lon,lat);
		name=label;
		this.type=type;
		this.expanded=expanded;
	}

	/** Takes a new latitude and longitude over into the map position. */
	public void updatePosition() {
		mapLat=AuthChecker.encodeLat(latitude);
		mapLon=AuthChecker.encodeLon(longitude);
	}

	/** A new point at lon,lat in the style (color, type, icon) of this one. */
	public RoutePoint createAt(float lon,float lat) {
		RoutePoint p=new RoutePoint(lon,lat);
		p.color=color;
		p.type=type;
		p.icon=icon;
		p.iconX=iconX;
		p.iconY=iconY;
		return p;
	}

	public void putValue(String key,Object value) {
		if(values==null) values=new Hashtable();
		values.put(key,value);
	}

	/** The icon drawn for the point, with its hot spot at x,y. */
	public void setIcon(Image img,int x,int y) {
		icon=img;
		iconX=x;
		iconY=y;
	}

	/** "lon;lat;name;description", the form that fromString reads. */
	public String describe() {
		return longitude+";"+latitude+";"+(name==null?"":name)+";"+(description==null?"":description);
	}

	public static RoutePoint fromString(String s) {
		int n1=s.indexOf(';');
		int n2=s.indexOf(';',n1+1);
		int n3=s.indexOf(';',n2+1);
		RoutePoint p=new RoutePoint(Float.parseFloat(s.substring(0,n1)),Float.parseFloat(s.substring(n1+1,n2)));
		if(n3==-1) n3=s.length();
		if(n3>n2+1) p.name=s.substring(n2+1,n3);
		if(n3+1<s.length()) p.description=s.substring(n3+1);
		return p;
	}

	/** Same place and name: a point read again keeps the object already shown. */
	public boolean equals(Object o) {
		if(!(o instanceof RoutePoint)) return false;
		RoutePoint p=(RoutePoint) o;
		return p.longitude==longitude && p.latitude==latitude &&
			(name==null ? p.name==null : name.equals(p.name));
	}

	public int hashCode() {
		return Float.floatToIntBits(longitude)^Float.floatToIntBits(latitude);
	}
}
