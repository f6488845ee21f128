/*
 * Base of background track fetches: subclasses fill item and return a StreamInfo from
 * doInBackground, and onPostExecute routes the outcome to exactly one listener method on the main
 * thread.
 */
package com.mivorio.dev459376.app963635;

import android.os.AsyncTask;

/**
 * Fetches what is known about one track in the background and hands it to an
 * OnArtworkLoadedListener on the main thread. doInBackground returns the stream's status, or
 * null when the fetch failed.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo>
{
	protected final OnArtworkLoadedListener listener;
	/** The track as the task found it. */
	protected AudioItem item;

	protected MetadataTask(OnArtworkLoadedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		// listener is called without a null check, so every subclass must pass one.
		if (info != null)
		{
			listener.onStreamInfoLoaded(item, info);
		}
		else
		{
			listener.onArtworkError(item);
		}
	}
}
