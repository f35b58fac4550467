package com.torneTo.myapp;

/**
 * Forwards one track's metadata results to its owner; only the two codes below overwrite lastHtml.
 */
final class Audio596900TrackLoadListener implements MetadataTask.LoadListener {
	final Audio596900 owner;
	final AudioItem track;

	Audio596900TrackLoadListener(Audio596900 owner, AudioItem track) {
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
