/*
 * Route point that carries its index and its length in meters; toString prints these with the
 * inherited description over several lines.
 */
package net.fenvatro;

import net.fenvatro.track.RoutePoint;

public final class RouteSegment extends RoutePoint {
	public int index;
	public int meters;

	public final String toString() {
		return "Segment" + "...." +
				"ptIdx:" + index + "\n" +
				"..meters:" + meters + "\n" +
				"..Description:" + description + "\n";
	}

	public RouteSegment() {
		super(0.0F, 0.0F);
	}

}
