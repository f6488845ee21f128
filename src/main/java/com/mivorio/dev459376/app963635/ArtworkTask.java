/*
 * A StatusTask that adds nothing and passes the listener straight to StatusTask's constructor.
 */
package com.mivorio.dev459376.app963635;

/**
 * For a live stream: it has no file to read pictures or tags from, so what is shown for it is
 * its server's status, including the song playing now.
 */
public class ArtworkTask extends StatusTask
{
	public ArtworkTask(OnArtworkLoadedListener listener)
	{
		super(listener);
	}
}
