/*
 * Holds the numbers and song title of one status line, built by parse from the page text, with a
 * shared instance for a stream without status.
 */
package com.mivorio.dev459376.app963635;

/**
 * The status line of a SHOUTcast server's 7.html page:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo();

	public int currentListeners;
	/** 1 while the stream is up, 0 when it is down. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one "no info" instance; callers compare against it by reference. */
	public static StreamInfo empty()
	{
		return EMPTY;
	}

	/** Reads a 7.html page; returns null when it holds no status line. */
	public static StreamInfo parse(String html)
	{
		// Tags are stripped first, so only the comma-separated text remains:
		// <body>5,1,10,100,4,128,Band - Song, Live</body> becomes 5,1,10,100,4,128,Band - Song,
		// Live.
		String body = html.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the title in the last field, so the example gives the
		// title "Band - Song, Live".
		String[] fields = body.split(",", 7);
		if (fields.length < 6)
		{
			// With fewer than six fields the text is not a status line.
			return null;
		}
		StreamInfo info = new StreamInfo();
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// With exactly six fields there is no title, and songTitle stays empty.
		if (fields.length == 7)
		{
			info.songTitle = fields[6].trim();
		}
		return info;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
