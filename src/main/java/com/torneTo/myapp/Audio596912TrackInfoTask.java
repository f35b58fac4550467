/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.torneTo.myapp;

final class Audio596912TrackInfoTask implements Runnable {
	final Audio596909 outer;
	final AudioItem item;

	Audio596912TrackInfoTask(Audio596909 audioActivity, AudioItem audioItem) {
		this.outer = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackInfo();
		// In this class the dialog is prepared before its fields are filled and bound.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.bindTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio596909.DIALOG_TRACK_INFO);
	}
}
