/*
 * Runnable that removes the owner's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.torneTo.myapp;

import android.widget.Toast;

final class Audio596642TrackErrorTask implements Runnable {
	final Audio596909 owner;

	Audio596642TrackErrorTask(Audio596909 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
