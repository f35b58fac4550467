/*
 * Load callback: a loaded StreamInfo is passed, together with the item, to the activity's
 * prepareTrackInfo.
 */
package com.torneTo.myapp;

final class Audio596912TrackLoadListener implements MetadataTask.LoadListener {
	final Audio596909 outer;
	final AudioItem item;

	Audio596912TrackLoadListener(Audio596909 audioActivity, AudioItem audioItem) {
		this.outer = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo result) {
		outer.prepareTrackInfo(item, result);
	}
	
	@Override
	public final void onResponse(String html, int errorCode) {
		// Only error codes -3 and -1 keep the response html in lastBadHtml; all other codes are
		// ignored.
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}

}
