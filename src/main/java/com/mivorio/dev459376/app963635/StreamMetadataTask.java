/*
 * Reads title, artist, album and date with MediaMetadataRetriever on a background thread, decodes
 * any embedded picture, and reports both to the listener in onPostExecute. Success returns
 * StreamInfo.empty(), failure returns null.
 */
package com.mivorio.dev459376.app963635;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags and the embedded picture of an audio file opened from the assets.
 */
public class StreamMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	private Bitmap artwork;

	public StreamMetadataTask(OnArtworkLoadedListener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... fds)
	{
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length are needed because an asset's descriptor can point into a
			// larger file that holds other data too.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			builder.pubDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			item = builder.build();
			byte[] picture = retriever.getEmbeddedPicture();
			if (picture != null)
			{
				artwork = BitmapFactory.decodeByteArray(picture, 0, picture.length);
			}
			// A file has no stream status
			return StreamInfo.empty();
		}
		catch (RuntimeException e)
		{
			// setDataSource and extraction signal bad data with runtime exceptions; null tells
			// onPostExecute to skip the listener calls.
			return null;
		}
		finally
		{
			try
			{
				// The descriptor is closed here on every path, so the caller must not use it after
				// passing it in.
				retriever.release();
				fd.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		// The artwork callback fires only when a picture was decoded; the metadata callback always
		// fires on success, with artwork possibly null.
		if (info != null)
		{
			if (artwork != null)
			{
				listener.onArtworkLoaded(item, artwork, false);
			}
			listener.onMetadataLoaded(item, artwork, item.artist, item.album, item.pubDate, item.title, item.description, false);
		}
		super.onPostExecute(info);
	}
}
