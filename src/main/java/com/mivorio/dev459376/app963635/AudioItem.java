package com.mivorio.dev459376.app963635;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is its identity for the cache and the player; it is a web
 * address, a local file ("/..." or "file:...") or the name of an asset under the playlist's audio
 * folder.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		AUDIO_FILE,
		LIVE_STREAM,
		/** An RSS podcast feed: EXPAND turns it into its episodes */
		PODCAST_FEED;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public static class Builder
	{
		public String uri;
		public String title;
		public String description;
		public Type type = Type.AUDIO_FILE;
		public String artist;
		public String album;
		public String pubDate;
		public int duration;

		public AudioItem build()
		{
			return new AudioItem(this);
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public final String artist;
	public final String album;
	public final String pubDate;
	/** In seconds, 0 when unknown */
	public final int duration;

	private AudioItem(Builder b)
	{
		// uri is never null, so the prefix tests and hashCode need no checks; empty() yields uri
		// "", which is neither remote, local nor asset.
		uri = (b.uri != null ? b.uri : "");
		title = b.title;
		description = b.description;
		type = (b.type != null ? b.type : Type.AUDIO_FILE);
		artist = b.artist;
		album = b.album;
		pubDate = b.pubDate;
		duration = b.duration;
	}

	public static AudioItem empty()
	{
		return new Builder().build();
	}

	public boolean isRemote()
	{
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isLocalFile()
	{
		return uri.startsWith("/") || uri.startsWith("file:");
	}

	public boolean isAsset()
	{
		return uri.length() > 0 && !isRemote() && !isLocalFile();
	}

	/** The same track, whatever its details: same address and type */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean isSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same track; null and an item do not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return isSameAs(other) && duration == other.duration && EqualsUtil.equal(title, other.title)
			&& EqualsUtil.equal(description, other.description) && EqualsUtil.equal(artist, other.artist)
			&& EqualsUtil.equal(album, other.album) && EqualsUtil.equal(pubDate, other.pubDate);
	}

	@Override
	public int hashCode()
	{
		// Hashes only the fields isSameAs checks; since equals requires isSameAs, equal items
		// always hash alike.
		return uri.hashCode() * 31 + type.hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match, field for field, the read order in createFromParcel.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// type is never null here, because build defaults it.
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(pubDate);
		dest.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			Builder b = new Builder();
			b.uri = in.readString();
			b.title = in.readString();
			b.description = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a Type constant.
			b.type = Type.valueOf(in.readString());
			b.artist = in.readString();
			b.album = in.readString();
			b.pubDate = in.readString();
			b.duration = in.readInt();
			return b.build();
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
