package com.MelroLio.EricThomasMotivationalApp;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 after removing dialog 3.
 */
final class Podcast39467$16 implements MetadataTask.Callback
{

	final Podcast39467 this$0;
	final AudioItem val$_audioItem;

	Podcast39467$16(Podcast39467 podcast39467, AudioItem audioitem)
	{
		this.this$0 = podcast39467;
		this.val$_audioItem = audioitem;
	}

	@Override
	public final void onComplete(LoadResult trackinfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$_audioItem.title;
		// A null result still opens the dialog, with blank artist, album and year, so the title
		// and description are always shown.
		if (trackinfo != null)
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$_audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.removeDialog(2);
		this.this$0.showDialog(2);
	}
}
