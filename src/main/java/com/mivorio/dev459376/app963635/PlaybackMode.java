package com.mivorio.dev459376.app963635;

/** How an episode that is not downloaded yet is played */
public enum PlaybackMode
{
	/** Stream it at once */
	STREAM,
	/** Download it first, then play the downloaded file */
	DOWNLOAD
}
