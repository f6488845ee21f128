/*
 * Shows the podcast settings from an XML resource, and gives other code a static way to read the
 * chosen playback mode from the default shared preferences.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The podcast settings screen: how episodes that are not downloaded are played */
public class PodcastPreferences extends PreferenceActivity
{
	static final String KEY_PLAYBACK_MODE = "playback_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.play_preferences_title);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	public static PlaybackMode getPlaybackMode(Context context)
	{
		// STREAM is the default when nothing is stored yet; valueOf throws
		// IllegalArgumentException if the stored string is not a PlaybackMode constant name.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
	}
}
