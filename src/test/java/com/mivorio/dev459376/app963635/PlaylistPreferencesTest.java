/*
 * Drives the podcast settings screen as a user would and checks that the static getter returns
 * whatever the screen stored. It starts from STREAM and ends on DOWNLOAD. Idling the main looper
 * after each tap lets the dialog open and the choice land before the next step reads them.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The playback mode is chosen on the podcast settings screen and read by getPlaybackMode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPreferencesTest
{
	@Test
	public void thePlaybackModeChosenOnTheScreenIsReadBack()
	{
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(screen));

		ListView list = screen.getListView();
		// Taps the first preference row, which opens its choice dialog; the dialog can only be
		// fetched after the looper has run.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second choice in the dialog, which the final assertion expects to be DOWNLOAD.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(screen));
	}
}
