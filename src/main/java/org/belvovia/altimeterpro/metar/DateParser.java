/*
 * Turns a METAR observation time into a Date, rethrowing a mismatch as an unchecked
 * IllegalArgumentException so callers need no checked handling.
 */
package org.belvovia.altimeterpro.metar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the observation_time of a METAR record, ISO 8601 in UTC such as 2016-03-08T14:53:00Z.
 */
public class DateParser {

	public static Date parseDate(String date) {
		// A new formatter for each call, so concurrent callers never share one.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
