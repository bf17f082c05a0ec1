/*
 * Holds an HTTP header date, truncated to whole seconds, that can be parsed, compared and
 * formatted in the RFC 1123 style in GMT.
 */
package lanvovia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP ヘッダの日付 (秒単位)。
 */
public class HTTPDate implements Comparable<HTTPDate> {
	private final long time;

	public HTTPDate(long time) {
		// Truncates to whole seconds, so 1234567 ms becomes 1234000 ms, and two dates in the same
		// second compare equal.
		this.time = time / 1000 * 1000;
	}

	public HTTPDate(String date) throws ParseException {
		this(format().parse(date).getTime());
	}

	/**
	 * Makes a new formatter on each call because SimpleDateFormat is not thread-safe; US locale
	 * keeps day and month names in English.
	 */
	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	public int compareTo(HTTPDate o) {
		return Long.compare(time, o.time);
	}

	public String toString() {
		return format().format(new Date(time));
	}
}
