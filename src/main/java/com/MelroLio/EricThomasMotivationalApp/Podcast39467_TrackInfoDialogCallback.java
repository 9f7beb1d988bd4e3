/*
 * Runs when a metadata lookup for audioItem finishes. It clears the activity's pending-lookup
 * fields and fills the track info fields: title and description come from audioItem, and artist,
 * album and year come from the result.
 */
package com.MelroLio.EricThomasMotivationalApp;

/**
 * Fills the track info fields from the lookup result and shows the track info dialog after
 * removing the progress dialog.
 */
final class Podcast39467_TrackInfoDialogCallback implements MetadataTask.Callback
{

	final Podcast39467 activity;
	final AudioItem audioItem;

	Podcast39467_TrackInfoDialogCallback(Podcast39467 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onComplete(LoadResult trackInfo)
	{
		this.activity.removeDialog(Podcast39467.TRACK_INFO_GETTING_DIALOG);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.audioItem.title;
		// A null result blanks the three fields, so the dialog never shows values left over from
		// an earlier track.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Android caches a managed dialog after its first creation, so it is removed first; that
		// makes showDialog build it again from the new fields.
		this.activity.removeDialog(Podcast39467.TRACK_INFO_DIALOG);
		this.activity.showDialog(Podcast39467.TRACK_INFO_DIALOG);
	}
}
