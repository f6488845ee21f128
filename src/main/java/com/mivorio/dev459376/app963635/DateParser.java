/*
 * Turns a feed date string into a Date by first rewriting ISO 8601 zone suffixes and then trying
 * each pattern in order, strictly, until one consumes the whole trimmed text.
 */
package com.mivorio.dev459376.app963635;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates of podcast feeds: RFC 822 (RSS pubDate) and ISO 8601 */
final class DateParser
{
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy",
	};

	private DateParser()
	{
	}

	/** Returns null when the text is in none of the known forms */
	static Date parse(String text)
	{
		if (text == null)
			return null;
		String s = text.trim();
		// ISO 8601 zones "Z" and "+01:00" become "+0000" and "+0100", which the patterns read
		if (s.matches(".*T.*Z"))
			s = s.substring(0, s.length() - 1) + "+0000";
		else if (s.matches(".*T.*[+-]\\d\\d:\\d\\d"))
			s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
		for (String pattern : PATTERNS)
		{
			// A new format for each pattern, with Locale.US so English day and month names parse
			// whatever the device locale.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(s, pos);
			// A match that stops early, say a date-only pattern over text that also has a time, is
			// rejected so a later pattern can try.
			if (date != null && pos.getIndex() == s.length())
				return date;
		}
		return null;
	}
}
