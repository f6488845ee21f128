/*
 * Callbacks through which a metadata fetch reports artwork, tag fields and the final stream info
 * or failure for one AudioItem; MetadataTask itself calls only the last two.
 */
package com.mivorio.dev459376.app963635;

import android.graphics.Bitmap;

/**
 * Results of a MetadataTask. Each task ends with onStreamInfoLoaded or onArtworkError; the other two
 * report what was read on the way.
 */
public interface OnArtworkLoadedListener
{
	void onArtworkLoaded(AudioItem item, Bitmap artwork, boolean isLean);

	void onMetadataLoaded(AudioItem item, Bitmap artwork, String artist, String album, String year, String title, String description, boolean isLean);

	void onStreamInfoLoaded(AudioItem item, StreamInfo info);

	void onArtworkError(AudioItem item);
}
