/*
 * Checks, with no screen involved, how Playlist moves its current index under each repeat and
 * advance mode, how two playlists are judged the same, and how feed durations and dates are
 * parsed. A small factory builds playlists of numbered items, so each test gives only an id, a
 * size and a repeat mode.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules the playlist jobs rest on: moving through the list, sameness, the feed's forms. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
	/**
	 * The builder gets a null context. Items differ only by their numbered URI, so a size of 3
	 * gives 0.mp3 to 2.mp3.
	 */
	private static Playlist playlist(String id, int size, Playlist.RepeatMode repeatMode)
	{
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.id = id;
		builder.repeatMode = repeatMode;
		builder.items = new ArrayList<>();
		for (int i = 0; i < size; i++)
		{
			AudioItem.Builder item = new AudioItem.Builder();
			item.uri = "https://example.com/" + i + ".mp3";
			builder.items.add(item.build());
		}
		return builder.build();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat()
	{
		Playlist p = playlist("a", 3, Playlist.RepeatMode.OFF);
		// On a new playlist, the first next lands on index 0.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// With repeat OFF, next from the last index (2 of 3) fails in both advance modes and
		// leaves the index at 2. Previous from 0 fails the same way.
		assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
		assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes to 0. An
		// empty playlist still fails, because there is nothing to wrap to.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());

		assertFalse(playlist("b", 0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceMode.MANUAL));
	}

	@Test
	public void oneTrackRepeatsOnlyAtTheEndOfTheTrack()
	{
		Playlist p = playlist("a", 3, Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(2);
		// ONE_TRACK keeps the index when a track ends on its own (AUTOMATIC). A MANUAL next from
		// the last index fails as if repeat were off, and from index 1 it moves on to 2.
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
		p.setCurrentIndex(1);
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void theSamePlaylistIsTheSameIdWhateverItsItems()
	{
		Playlist p = playlist("a", 3, Playlist.RepeatMode.OFF);
		assertTrue(p.isSamePlaylist(playlist("a", 1, Playlist.RepeatMode.ALL_TRACKS)));
		assertFalse(p.isSamePlaylist(playlist("b", 3, Playlist.RepeatMode.OFF)));
		assertFalse(p.isSamePlaylist(null));
		// Sameness rests on the id alone. Two playlists with null ids are not the same.
		assertFalse(playlist(null, 3, Playlist.RepeatMode.OFF).isSamePlaylist(playlist(null, 3, Playlist.RepeatMode.OFF)));
	}

	@Test
	public void feedDurationsInAllThreeForms()
	{
		// Hours, minutes and seconds give 1*3600 + 2*60 + 3 = 3723, and minutes and seconds give
		// 5*60 + 7 = 307. A plain number is taken as seconds after trimming, and unreadable text
		// gives 0.
		assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
		assertEquals(307, Playlist.PlaylistExpander.parseDuration("05:07"));
		assertEquals(125, Playlist.PlaylistExpander.parseDuration(" 125 "));
		assertEquals(0, Playlist.PlaylistExpander.parseDuration("soon"));
	}

	@Test
	public void feedDatesInRfc822AndIsoForms()
	{
		long expected = 1583143200000L; // 2020-03-02 10:00:00 UTC
		assertEquals(expected, DateParser.parse("Mon, 02 Mar 2020 10:00:00 GMT").getTime());
		// The +0100 offset puts 11:00 local at 10:00 UTC, a one-digit day is accepted, and the
		// seconds may be left out. The ISO form with +02:00 is shifted back two hours in the same
		// way.
		assertEquals(expected, DateParser.parse("Mon, 2 Mar 2020 11:00:00 +0100").getTime());
		assertEquals(expected, DateParser.parse("Mon, 02 Mar 2020 10:00 GMT").getTime());
		assertEquals(expected, DateParser.parse("2020-03-02T10:00:00Z").getTime());
		assertEquals(expected, DateParser.parse("2020-03-02T12:00:00+02:00").getTime());
		// Unparseable or null input yields null rather than an exception.
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse(null));
	}
}
