/*
 * Runnable that, on the given activity, removes the getting-track-info dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.torneTo.myapp;

final class Audio596912TrackErrorTask implements Runnable {
	final Audio596909 outer;

	Audio596912TrackErrorTask(Audio596909 audioActivity) {
		this.outer = audioActivity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
		android.widget.Toast.makeText(outer,
									  R.string.unable_to_get_track_info,
									  android.widget.Toast.LENGTH_LONG).show();
	}
}
