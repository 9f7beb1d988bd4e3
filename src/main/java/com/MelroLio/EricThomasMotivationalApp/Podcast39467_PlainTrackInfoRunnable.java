/*
 * Shows the track-info dialog for an item without running a lookup. It clears any pending lookup
 * and the "getting info" dialog, fills the activity's track-info fields from the item's title and
 * description with the other fields blank, and then opens the dialog.
 */
package com.MelroLio.EricThomasMotivationalApp;

final class Podcast39467_PlainTrackInfoRunnable implements Runnable
{

	final Podcast39467 activity;
	final AudioItem audioItem;

	Podcast39467_PlainTrackInfoRunnable(Podcast39467 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Podcast39467.TRACK_INFO_GETTING_DIALOG);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		// Removing the dialog first makes showDialog() create it again with the new fields,
		// instead of reusing the dialog created last time.
		this.activity.removeDialog(Podcast39467.TRACK_INFO_DIALOG);
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Podcast39467.TRACK_INFO_DIALOG);
	}
}
