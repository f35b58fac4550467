package com.torneTo.myapp;

/**
 * Forwards one track's metadata results to its owner; only the two codes below overwrite lastBadHtml.
 */
final class Audio596642TrackLoadListener implements MetadataTask.LoadListener {
	final Audio596909 owner;
	final AudioItem track;

	Audio596642TrackLoadListener(Audio596909 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		owner.prepareTrackInfo(track, streamInfo);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Only these two result codes keep the returned page.
		if (responseCode == -3 ||
		    responseCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
