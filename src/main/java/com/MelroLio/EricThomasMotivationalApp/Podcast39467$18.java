package com.MelroLio.EricThomasMotivationalApp;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
final class Podcast39467$18 implements Runnable
{

	final Podcast39467 this$0;

	Podcast39467$18(Podcast39467 podcast39467)
	{
		this.this$0 = podcast39467;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
