package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that hosts the podcast preferences.
 *
 */
public class PodcastPreferences	extends AppCompatActivity
{
	/**
	 * Used when the key has never been written; a stored value that is not a PlayMode name makes
	 * valueOf throw.
	 */
	private static final String DEFAULT_PLAY_MODE =
			PlayMode.STREAM.name();
	static final String PREF_DEFAULT_PLAY_MODE =
			"DEFAULT_PLAY_MODE";
	protected Toolbar toolbar;

	/**
	 * Get the default play mode from the preferences.
	 * @param ctx context that owns the preferences
	 * @return the default play mode or {@link PlayMode#STREAM} if the
	 * preferences cannot be obtained
	 */
	public static PlayMode getPlayMode(Context ctx)
	{
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Only the default value is used when the preferences object is null; the method returns
		// STREAM in that case.
		if (prefs != null)
			playMode = PlayMode.valueOf(prefs.getString(PREF_DEFAULT_PLAY_MODE,
			                                            DEFAULT_PLAY_MODE));
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		
		// Display the fragment as the main content.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content,
				         new PodcastPreferencesFragment()).commit();

		// The toolbar becomes the action bar only when the layout provides one; otherwise the
		// theme's action bar, if any, is configured below.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			supportActionBar.setDisplayShowHomeEnabled(true);
			supportActionBar.setDisplayUseLogoEnabled(false);
			supportActionBar.setDisplayShowTitleEnabled(true);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
			// Give the action bar a specific title.
			supportActionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * The ad loader is released when the activity stops, so it does not stay attached to this
	 * activity while it is in the background.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		AdLoader.release(this);
	}
}
