/*
 * Percent-encodes the characters of a string that cannot stand in a URI, using the given charset,
 * and can also escape & for XML.
 */
package lanvovia;

import java.io.UnsupportedEncodingException;

/**
 * URI に使えない文字をエンコードする。
 */
public class URIValue {
	public static String encode(String uri, String enc) throws UnsupportedEncodingException {
		return encode(uri, enc, false);
	}

	/**
	 * @param xml_f true なら & を &amp; にする
	 */
	public static String encode(String uri, String enc, boolean xml_f)
			throws UnsupportedEncodingException {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			// In XML mode & becomes an entity rather than a percent escape; otherwise it is kept
			// as it is.
			if (c == '&' && xml_f) {
				buf = buf.append("&amp;");
			} else if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				buf = buf.append(c);
			} else {
				// A high surrogate with a following char is encoded with that char, so the pair
				// gives one code point's bytes.
				int end = Character.isHighSurrogate(c) && i + 1 < uri.length() ? i + 2 : i + 1;
				for (byte b : uri.substring(i, end).getBytes(enc)) {
					// Each byte becomes %XX in upper-case hex; in UTF-8, a space gives %20 and "é"
					// gives %C3%A9.
					buf = buf.append(String.format("%%%02X", b & 0xff));
				}
				// Skips the low surrogate, if one was used, since the loop adds one more.
				i = end - 1;
			}
		}
		return buf.toString();
	}
}
