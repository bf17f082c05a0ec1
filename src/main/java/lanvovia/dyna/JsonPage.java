/*
 * Answers Ajax requests with a JSON object that holds a page key and that page's stored postback
 * HTML. output picks the key, then reads the postback from the session; write then prints both as
 * JSON strings, or null when missing.
 */
package lanvovia.dyna;

import java.io.IOException;
import java.io.Writer;

import lanvovia.Page;
import lanvovia.ajax.Ajax;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;

/**
 * AJAX ポストバックを JSON で出力するページ (番号 -1 と -2)。
 */
public class JsonPage extends Page {
	private String key;
	private String html;

	public Forward input(RequestParameter req, Forward fw) {
		return fw;
	}

	public void firstOutput(RequestParameter req) {
	}

	/**
	 * @param from null なら A_AJAX_KEY のキー、でなければ from のキーのポストバックを出す
	 */
	public Page output(Page from, RequestParameter req) {
		// With no origin, the key comes from the first A_AJAX_KEY value of the request; otherwise
		// it is the origin page's unique key.
		key = from == null ? req.getItem(Supervisor.A_AJAX_KEY).getValue(0) : from.getUniqueKey();
		// Null when no postback is stored for the key, which write prints as JSON null.
		html = Ajax.get(req.getSession(), key);
		return this;
	}

	public String getContentType() {
		return "application/json; charset=" + getCharset();
	}

	/**
	 * Kept out of the window history, so JSON answers never become a page to go back to.
	 */
	public boolean isAllowHistoryAdd() {
		return false;
	}

	private static String quote(String text) {
		// Gives the JSON literal null, not a quoted string.
		if (text == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				buf = buf.append('\\').append(c);
			} else if (c < ' ') {
				buf = buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf = buf.append(c);
			}
		}
		return buf.append('"').toString();
	}

	public void write(Writer w) throws IOException {
		w.write("{\"key\":" + quote(key) + ",\"html\":" + quote(html) + "}");
	}
}
