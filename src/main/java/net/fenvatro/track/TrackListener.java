package net.fenvatro.track;

/**
 * Told when a track is added to the list of tracks and when its points have been read
 * (or reading it failed).
 */
public interface TrackListener {
	void trackAdded(GpsTrack track);

	void trackLoaded(GpsTrack track);
}
