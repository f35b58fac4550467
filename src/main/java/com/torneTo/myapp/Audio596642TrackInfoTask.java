/*
 * Runnable that shows the track-info dialog using only what the track itself holds. It closes the
 * loading dialog, clears and prepares the owner's dialog, takes the title and description from the
 * track, empties the other fields, then binds them.
 */
package com.torneTo.myapp;

final class Audio596642TrackInfoTask implements Runnable {
	final Audio596909 owner;
	final AudioItem track;

	Audio596642TrackInfoTask(Audio596909 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = this.track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;

		owner.bindTrackInfo();

		owner.showingTrackInfo = true;
		owner.showDialog(Audio596909.DIALOG_TRACK_INFO);
	}
}
