package com.MelroLio.EricThomasMotivationalApp;

/**
 * Shows the track info dialog with only the title and description, leaving artist, album and year
 * blank.
 */
final class Podcast39467$17 implements Runnable
{

	final Podcast39467 this$0;
	final AudioItem val$_audioItem;

	Podcast39467$17(Podcast39467 podcast39467, AudioItem audioitem)
	{
		this.this$0 = podcast39467;
		this.val$_audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.removeDialog(2);
		this.this$0.trackInfoTitle = this.val$_audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$_audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
