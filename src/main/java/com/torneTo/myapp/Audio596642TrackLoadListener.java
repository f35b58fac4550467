package com.torneTo.myapp;

/**
 * Forwards one track's metadata results to its owner; only the two codes below overwrite lastHtml.
 */
final class Audio596642TrackLoadListener implements MetadataTask.LoadListener {
	final Audio596642 owner;
	final AudioItem track;

	Audio596642TrackLoadListener(Audio596642 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		owner.loadTrackInfo(track, streamInfo);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Only these two result codes keep the returned page.
		if (responseCode == -3 ||
		    responseCode == -1) {
			owner.lastHtml = html;
		}
	}
}
