/*
 * Hands a finished metadata lookup for audioItem to the activity's showTrackInfo. On failure, it
 * records the failing url in the activity's lastBadHtml.
 */
package com.MelroLio.EricThomasMotivationalApp;

final class Podcast39467_TrackInfoForwarder implements MetadataTask.Callback
{

	final Podcast39467 activity;
	/**
	 * The item the lookup was started for; showTrackInfo receives it alongside the result.
	 */
	final AudioItem audioItem;
	
	Podcast39467_TrackInfoForwarder(Podcast39467 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onComplete(LoadResult result)
	{
		this.activity.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only ERROR_UNREACHABLE and ERROR_UNREADABLE keep the url as lastBadHtml; other codes
		// are ignored.
		switch (code)
		{
		case MetadataTask.ERROR_UNREACHABLE:
			activity.lastBadHtml = url;
			break;
		case MetadataTask.ERROR_UNREADABLE:
			activity.lastBadHtml = url;
			break;
		}
	}
}
