/*
 * Formats durations as clock text, byte counts through Android's file-size formatter, and byte
 * counts as ProgressBar values.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** m:ss, or h:mm:ss from one hour on */
	static String formatTime(int millis)
	{
		// Integer division drops the milliseconds: 3725999 ms gives 3725 s, which formats as
		// 1:02:05.
		return formatSeconds(millis / 1000);
	}

	static String formatSeconds(int seconds)
	{
		if (seconds < 0)
			seconds = 0;
		int h = seconds / 3600;
		int m = (seconds / 60) % 60;
		int s = seconds % 60;
		if (h > 0)
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		return String.format(Locale.US, "%d:%02d", m, s);
	}

	/** The format takes the two sizes as strings, e.g. "%1$s of %2$s" */
	static String formatByteProgress(Context context, long current, long total, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, current), Formatter.formatFileSize(context, total));
	}

	static String formatByteCount(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** Byte counts in KiB, so files over 2 GiB still fit a ProgressBar's int range */
	static int toProgressValue(long bytes)
	{
		// 5 GiB, which is 5368709120 bytes, becomes 5242880; Math.min caps the result at
		// Integer.MAX_VALUE before the cast.
		return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
	}
}
