package com.MelroLio.EricThomasMotivationalApp;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying that track info could not be
 * obtained.
 */
final class Podcast39467_TrackInfoFailureRunnable implements Runnable
{

	final Podcast39467 activity;

	Podcast39467_TrackInfoFailureRunnable(Podcast39467 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Removed, not just dismissed, so the next lookup builds a fresh progress dialog.
		this.activity.removeDialog(Podcast39467.TRACK_INFO_GETTING_DIALOG);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
