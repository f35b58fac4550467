/*
 * Receives a TrackInfo result and removes the getting-track-info dialog. It then fills the
 * activity's track-info fields from the result and the item, binds them, and shows the track-info
 * dialog.
 */
package com.torneTo.myapp;

final class Audio596912TrackInfoListener implements DialogListener {
	final Audio596909 outer;
	final AudioItem item;

	Audio596912TrackInfoListener(Audio596909 audioActivity, AudioItem audioItem) {
		this.outer = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			// With no result, artist, album and year are blanked; title and description always
			// come from the item.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.bindTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio596909.DIALOG_TRACK_INFO);
	}
}
