package com.MelroLio.EricThomasMotivationalApp;

/**
 * Forwards a page load result for the captured audio item to the owning screen.
 */
final class Podcast39467$15 implements MetadataTask.Callback
{

	final Podcast39467 this$0;
	final AudioItem val$_audioItem;
	
	Podcast39467$15(Podcast39467 podcast39467, AudioItem audioitem)
	{
		this.this$0 = podcast39467;
		this.val$_audioItem = audioitem;
	}

	@Override
	public final void onComplete(LoadResult loadresult)
	{
		this.this$0.showTrackInfo(this.val$_audioItem, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -1 and -3 keep the returned HTML as lastBadHtml; other codes are
		// ignored.
		switch (i)
		{
		case -1:
			this$0.lastBadHtml = s;
			break;
		case -3:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
