/*
 * When track info arrives, this closes the loading dialog and clears the owner's track-info
 * fields. It then fills them from the track and the received info, binds them and shows the
 * track-info dialog.
 */
package com.torneTo.myapp;

final class Audio596900TrackInfoListener implements DialogListener {
	final Audio596909 owner;
	final AudioItem track;

	Audio596900TrackInfoListener(Audio596909 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();

		owner.trackInfoTitle = this.track.title;

		// A null info leaves artist, album and year empty, and the shoutcast field is emptied in
		// both cases.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		owner.bindTrackInfo();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio596909.DIALOG_TRACK_INFO);
	}
}
