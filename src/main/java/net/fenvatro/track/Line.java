package net.fenvatro.track;

/**
 * A line on the map from (x1,y1) to (x2,y2), x being the longitude and y the latitude.
 */
public class Line extends RoutePoint {
	public float longitude2;
	public float latitude2;

	public Line(float x1,float y1,float x2,float y2) {
		super(x1,y1);
		longitude2=x2;
		latitude2=y2;
	}
}
