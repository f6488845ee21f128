/*
 * Holds a track list with a selection index and playback modes, and offers three ways to produce
 * one: Builder for lists made in code, PlaylistExpander for turning the track arrays, podcast
 * feeds fetched over HTTP included, into items, and PlaylistLoader for JSON files. The loader and
 * expander run on worker threads and publish progress through volatile state fields that another
 * thread may change to stop them; their results are meant to be read once that state shows
 * success. next and previous move currentIndex according to repeatMode, and -1 means nothing is
 * selected.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index. It is built from the track arrays
 * (Builder), expanded from a podcast feed (PlaylistExpander) or read from its saved file
 * (PlaylistLoader).
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum OrderType
	{
		MANUAL
	}

	/** MANUAL is a user's next; AUTOMATIC is the player moving on at the end of a track */
	public enum AdvanceMode
	{
		MANUAL, AUTOMATIC
	}

	public String id;
	public String title;
	public String artist;
	public String album;
	public String albumArtist;
	public String imageUrl;
	public String path;
	public String sourceType;
	/** Asset folder that prefixes the uri of asset items */
	public String audioFolder;
	public OrderType ordering = OrderType.MANUAL;
	public int version = 1;
	/** When the list was built or expanded; the saved file's age is counted from it */
	public long timestamp;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Volatile because it is written and read on different threads; the copy constructor does not
	 * carry it over, so a copy starts Stopped.
	 */
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * Kept at -1 or a valid index by setCurrentIndex.
	 */
	private int currentIndex = -1;

	private Playlist()
	{
	}

	private Playlist(Playlist p)
	{
		id = p.id;
		title = p.title;
		artist = p.artist;
		album = p.album;
		albumArtist = p.albumArtist;
		imageUrl = p.imageUrl;
		path = p.path;
		sourceType = p.sourceType;
		audioFolder = p.audioFolder;
		ordering = p.ordering;
		version = p.version;
		timestamp = p.timestamp;
		repeatMode = p.repeatMode;
		shuffleMode = p.shuffleMode;
		// The copy shares the items list with p, so adding to one list changes both.
		items = p.items;
		currentIndex = p.currentIndex;
	}

	/** The playlist a finished load read */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// Takes the loader's playlist as read, so call this only after the load has reached
		// LOADED.
		this(loader.playlist);
	}

	/** True when the track arrays hold a podcast feed, which only EXPAND can turn into episodes */
	public static boolean isExpandable(Context context)
	{
		// Scans the track type names for PODCAST_FEED; an empty array gives false.
		String[] types = context.getResources().getStringArray(R.array.Podcast_1580908184_2be5638071_track_types);
		for (String type : types)
		{
			if (AudioItem.Type.PODCAST_FEED.name().equals(type))
				return true;
		}
		return false;
	}

	/** Nothing needs setting up before playlists are compared */
	public static void prepare()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** An invalid index clears the selection */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// With nothing selected, -1 is not valid, so no index counts as current.
		return isValidIndex(index) && index == currentIndex;
	}

	/** The same logical list (same id), whatever its items */
	public boolean isSamePlaylist(Playlist other)
	{
		// Two lists with null ids count as the same only when they are the same object.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * Moves to the next track. At the end of a track (AUTOMATIC) ONE_TRACK repeats it; after the
	 * last track ALL_TRACKS starts again from the first. Returns false when there is no next track.
	 */
	public boolean next(AdvanceMode mode)
	{
		if (items.isEmpty())
			return false;
		// ONE_TRACK keeps the index and returns true so the player replays the track; a manual
		// next skips this and moves on as with OFF.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		// With three items: index 0 or 1 steps forward, -1 goes to 0, and index 2 goes to 0 under
		// ALL_TRACKS and otherwise returns false without moving.
		if (currentIndex < items.size() - 1)
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/** Moves to the previous track; before the first one ALL_TRACKS goes to the last */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		// With nothing selected the first track is chosen; at index 0 ALL_TRACKS wraps to size()-1
		// and the other modes return false.
		if (currentIndex > 0)
			currentIndex--;
		else if (currentIndex < 0)
			currentIndex = 0;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			return false;
		return true;
	}

	public static class Builder
	{
		public enum State
		{
			LOADING, LOADED, CANCELLED
		}

		public String path;
		public volatile State state = State.LOADING;
		public List<AudioItem> items;
		public long timestamp;
		public OrderType orderType = OrderType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String id;

		public Builder(Context context)
		{
		}

		public Playlist build()
		{
			Playlist p = new Playlist();
			p.path = path;
			// Without items the playlist keeps its own empty list; given items are used as that
			// same list, not copied.
			if (items != null)
				p.items = items;
			p.timestamp = timestamp;
			p.ordering = orderType;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.id = id;
			return p;
		}
	}

	/** Reads a playlist from, or writes one to, a JSON file in the app's private files */
	public static class PlaylistLoader
	{
		public enum State
		{
			PENDING, LOADING, LOADED, CANCELLED, FAILED
		}

		public volatile State state = State.PENDING;
		/** The loaded playlist's timestamp */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** True until the load has finished or failed, and after a cancel */
		public boolean isRunning()
		{
			return state == State.PENDING || state == State.LOADING || state == State.CANCELLED;
		}

		/** A missing file throws FileNotFoundException */
		public void load(Context context, String filename) throws IOException
		{
			state = State.LOADING;
			try
			{
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					int n;
					// Reads until the stream reports no more bytes; the whole file is held in
					// memory before parsing.
					while ((n = in.read(buffer)) > 0)
						bytes.write(buffer, 0, n);
				}
				finally
				{
					in.close();
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.version = json.optInt("version", 1);
				// timestamp, items and each item's uri and type are required: a missing one throws
				// JSONException, reported as an IOException with state FAILED.
				p.timestamp = json.getLong("timestamp");
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.artist = json.optString("artist", null);
				p.album = json.optString("album", null);
				p.albumArtist = json.optString("albumArtist", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.path = json.optString("path", null);
				p.sourceType = json.optString("sourceType", null);
				p.audioFolder = json.optString("audioFolder", null);
				// An unknown enum name throws IllegalArgumentException from valueOf, which the
				// catch below also turns into FAILED and an IOException.
				p.ordering = OrderType.valueOf(json.optString("ordering", OrderType.MANUAL.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					// Another thread moving state away from LOADING stops the load here; playlist
					// stays as it was and state keeps the other thread's value.
					if (state != State.LOADING)
						return;
					JSONObject o = array.getJSONObject(i);
					AudioItem.Builder b = new AudioItem.Builder();
					b.uri = o.getString("uri");
					b.title = o.optString("title", null);
					b.description = o.optString("description", null);
					b.type = AudioItem.Type.valueOf(o.getString("type"));
					b.artist = o.optString("artist", null);
					b.album = o.optString("album", null);
					b.pubDate = o.optString("pubDate", null);
					b.duration = o.optInt("duration", 0);
					p.items.add(b.build());
				}
				// Goes through setCurrentIndex, so a saved index beyond the item count reads back
				// as -1.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				playlist = p;
				timestamp = p.timestamp;
				// If state changed after the loop, playlist and timestamp are already set but
				// state keeps the other thread's value.
				if (state == State.LOADING)
					state = State.LOADED;
			}
			catch (IOException e)
			{
				state = State.FAILED;
				// The IOException is rethrown as it is, so a missing file still arrives as
				// FileNotFoundException.
				throw e;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = State.FAILED;
				throw new IOException(filename + ": " + e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			if (playlist == null)
				throw new IOException("No playlist to save");
			String text;
			try
			{
				JSONObject json = new JSONObject();
				json.put("version", playlist.version);
				// A playlist never stamped is saved with the current time, which becomes its
				// timestamp on the next load.
				json.put("timestamp", playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis());
				// In org.json a null value removes the key, so null fields are left out and load
				// reads them back through its null fallbacks.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("artist", playlist.artist);
				json.put("album", playlist.album);
				json.put("albumArtist", playlist.albumArtist);
				json.put("imageUrl", playlist.imageUrl);
				json.put("path", playlist.path);
				json.put("sourceType", playlist.sourceType);
				json.put("audioFolder", playlist.audioFolder);
				json.put("ordering", playlist.ordering.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("type", item.type.name());
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("pubDate", item.pubDate);
					o.put("duration", item.duration);
					array.put(o);
				}
				json.put("items", array);
				text = json.toString();
			}
			catch (JSONException e)
			{
				throw new IOException(filename + ": " + e);
			}
			// The whole JSON text is built before the file is opened, so a JSON error never
			// truncates the saved file; MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(text.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
	}

	/**
	 * Turns the track arrays into a playlist: a PODCAST_FEED entry becomes one item per RSS item
	 * with an enclosure, any other entry one item as it is. Runs on a worker thread.
	 */
	public static class PlaylistExpander
	{
		public enum State
		{
			PENDING, EXPANDING, EXPANDED, CANCELLED, FAILED
		}

		/**
		 * The iTunes podcast namespace; with namespace processing on, its duration and author
		 * elements are told apart from plain RSS ones by this URI.
		 */
		private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		public volatile State state = State.PENDING;
		public String title;
		public String artist;
		public String album;
		public String albumArtist;
		private final String id;
		private final String imageUrl;
		/**
		 * Set whenever the loop completes, but getPlaylist hands it out only in state EXPANDED.
		 */
		private Playlist playlist;

		public PlaylistExpander(String id, String imageUrl)
		{
			this.id = id;
			this.imageUrl = imageUrl;
		}

		public void cancelExpanding()
		{
			state = State.CANCELLED;
		}

		/** True until the expand has finished or failed, and after a cancel */
		public boolean isRunning()
		{
			return state == State.PENDING || state == State.EXPANDING || state == State.CANCELLED;
		}

		/** The expanded playlist, or null unless the expand succeeded */
		public Playlist getPlaylist()
		{
			return state == State.EXPANDED ? playlist : null;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// A second call on the same expander returns at once, so each instance expands only
			// one time.
			if (state != State.PENDING)
				return this;
			state = State.EXPANDING;
			// The four arrays are parallel, entry i of each describing one track, so any null or
			// length mismatch fails before work starts.
			if (files == null || titles == null || descriptions == null || trackTypes == null
				|| files.length != titles.length || files.length != descriptions.length
				|| files.length != trackTypes.length)
			{
				state = State.FAILED;
				return this;
			}
			List<AudioItem> items = new ArrayList<>();
			try
			{
				// The loop checks state each round, so cancelExpanding from another thread stops
				// it between entries.
				for (int i = 0; i < files.length && state == State.EXPANDING; i++)
				{
					// A type name that is not an AudioItem.Type throws IllegalArgumentException,
					// which fails the whole expand.
					AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
					if (type == AudioItem.Type.PODCAST_FEED)
					{
						readFeed(files[i], items);
					}
					else
					{
						AudioItem.Builder b = new AudioItem.Builder();
						b.uri = files[i];
						b.title = titles[i];
						b.description = descriptions[i];
						b.type = type;
						items.add(b.build());
					}
				}
			}
			catch (IOException | XmlPullParserException | IllegalArgumentException e)
			{
				e.printStackTrace();
				// A failure after a cancel leaves state CANCELLED rather than FAILED.
				if (state == State.EXPANDING)
					state = State.FAILED;
				return this;
			}
			Playlist p = new Playlist();
			p.id = id;
			p.imageUrl = imageUrl;
			p.title = title;
			p.artist = artist;
			p.album = album;
			p.albumArtist = albumArtist;
			p.items = items;
			p.timestamp = System.currentTimeMillis();
			playlist = p;
			// After a cancel the playlist is still built, but state stays CANCELLED, so
			// getPlaylist returns null.
			if (state == State.EXPANDING)
				state = State.EXPANDED;
			return this;
		}

		private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException
		{
			// Connect timeout 30 s, read timeout 60 s; a 404 or any other HTTP error throws and
			// fails the expand.
			HttpURLConnection connection = HttpHelper.openConnection(url,
				"application/rss+xml, application/xml, text/xml, */*", null, 30000, 60000);
			try
			{
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, null);
				AudioItem.Builder item = null;
				boolean isRss = false;
				// The event loop also stops as soon as state leaves EXPANDING, so a cancel ends
				// reading mid-feed.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.EXPANDING;
					event = parser.next())
				{
					if (event == XmlPullParser.START_TAG)
					{
						String name = parser.getName();
						String ns = parser.getNamespace();
						// RSS elements have no namespace, so same-named elements from other
						// namespaces are ignored; a channel element seen anywhere marks the
						// document as RSS.
						if ("".equals(ns) && "channel".equals(name))
						{
							isRss = true;
						}
						else if ("".equals(ns) && "item".equals(name))
						{
							item = new AudioItem.Builder();
						}
						else if (item != null && "".equals(ns))
						{
							if ("enclosure".equals(name))
								item.uri = parser.getAttributeValue(null, "url");
							else if ("title".equals(name))
								item.title = parser.nextText().trim();
							else if ("description".equals(name))
								item.description = parser.nextText().trim();
							else if ("pubDate".equals(name))
								item.pubDate = parser.nextText().trim();
						}
						else if (item != null && ITUNES_NS.equals(ns))
						{
							if ("duration".equals(name))
								item.duration = parseDuration(parser.nextText());
							else if ("author".equals(name))
								item.artist = parser.nextText().trim();
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && "".equals(parser.getNamespace()))
					{
						// Items without an enclosure url, such as text-only posts, are dropped.
						if (item != null && item.uri != null && item.uri.length() > 0)
							items.add(item.build());
						item = null;
					}
				}
				// A document that ends, or is cancelled, before any channel element throws here;
				// the caller counts that as a failure unless state is already CANCELLED.
				if (!isRss)
					throw new XmlPullParserException("Not an RSS feed: " + url);
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** itunes:duration in seconds, from "h:mm:ss", "mm:ss" or "seconds"; 0 when unreadable */
		static int parseDuration(String text)
		{
			int seconds = 0;
			try
			{
				// "1:02:03" gives 1, then 1*60+2=62, then 62*60+3=3723 seconds; each part is cut
				// to an int, so "90.5" gives 90.
				for (String part : text.trim().split(":"))
					seconds = seconds * 60 + (int) Double.parseDouble(part);
			}
			catch (NumberFormatException e)
			{
				// Any part that is not a number, such as the empty one in "1::3", makes the whole
				// duration 0.
				return 0;
			}
			return seconds;
		}
	}
}
