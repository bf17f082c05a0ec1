/*
 * Stores each page's Ajax postback HTML in the HTTP session, in one map keyed by the page's unique
 * key. Every public method locks on this class, so all sessions share one lock.
 */
package lanvovia.ajax;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

/**
 * ページのキーごとの AJAX ポストバックをセッションに置く。
 */
public class Ajax {
	private static final String SESSION_AJAX = "lanvovia$ajax";

	/**
	 * Creates the map on first use, so get returns null rather than failing for a session that has
	 * no map yet.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, String> getMap(HttpSession session) {
		HashMap<String, String> map = (HashMap<String, String>) session.getAttribute(SESSION_AJAX);
		if (map == null) {
			session.setAttribute(SESSION_AJAX, map = new HashMap<String, String>());
		}
		return map;
	}

	/**
	 * A second add with the same key replaces the earlier postback.
	 */
	public static synchronized void add(HttpSession session, String key, String postback) {
		getMap(session).put(key, postback);
	}

	public static synchronized void remove(HttpSession session, String key) {
		getMap(session).remove(key);
	}

	/**
	 * @return ポストバックの HTML、なければ null
	 */
	public static synchronized String get(HttpSession session, String key) {
		return getMap(session).get(key);
	}
}
