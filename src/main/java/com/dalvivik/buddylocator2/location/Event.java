package com.dalvivik.buddylocator2.location;

import java.util.Vector;

/**
 * An event from the location server client: an update of the buddies' data
 * (type 1) or a problem with the server (type -1, with a code: 8 for no or a
 * wrong answer, 11 for a refused login).
 */
public final class Event {

	/** The event type: 1 update, -1 error. */
	private final int type;

	/** The error code of an error event. */
	private final int code;

	/** The buddies' data of an update (Vector of Buddy), or null. */
	private final Vector buddies;

	/**
	 * Creates a new event.
	 * 
	 * @param type
	 *            the event type.
	 * @param code
	 *            the error code.
	 * @param buddies
	 *            the buddies' data, or null.
	 */
	public Event(final int type, final int code, final Vector buddies) {
		this.type = type;
		this.code = code;
		this.buddies = buddies;
	}

	public final int getType() {
		return this.type;
	}

	public final int getCode() {
		return this.code;
	}

	public final Vector getBuddies() {
		return this.buddies;
	}
}
