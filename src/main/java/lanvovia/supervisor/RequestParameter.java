/*
 * Holds what one request hands to a page: form items keyed by name in arrival order, the HTTP
 * method, and the servlet request and Supervisor stored by setParam. Items are collected through
 * addItem, where a repeated key appends to one RequestItem. The URI, session, header and agent
 * methods read straight from the stored request, so setParam must run before any of them.
 * getHeaderWithQuality splits comma lists and semicolon parameters into value and q pairs, and
 * judgeMobile and judgeSearchEngine match fixed prefixes or substrings of User-Agent.
 */
package lanvovia.supervisor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ページに渡すリクエストの内容。
 */
public class RequestParameter {
	public static enum Method {
		GET, POST
	}

	public static enum Mobile {
		NO_MOBILE, DOCOMO, AU, J_PHONE
	}

	public static enum SearchEngine {
		NO_SEARCHENGINE, GOOGLE, YAHOO, BING
	}

	/**
	 * ヘッダの値と q 値。
	 */
	public static class HeaderQuality {
		private final String value;
		private final Float quality;

		HeaderQuality(String value, Float quality) {
			this.value = value;
			this.quality = quality;
		}

		public String getValue() {
			return value;
		}

		/**
		 * @return q がなければ null
		 */
		public Float getQuality() {
			return quality;
		}
	}

	/**
	 * LinkedHashMap keeps keys in first-add order, and getItemNames returns them in that order.
	 */
	private final LinkedHashMap<String, RequestItem> items = new LinkedHashMap<String, RequestItem>();
	private Method method;
	private HttpServletRequest request;
	private Supervisor sv;

	public void addItem(String key, String value) {
		addItem(key, value, null);
	}

	/**
	 * data is null for plain fields and holds the file content for upload parts. A repeated key
	 * adds another value to the existing item instead of replacing it.
	 */
	void addItem(String key, String value, byte[] data) {
		RequestItem item = items.get(key);
		if (item == null) {
			items.put(key, item = new RequestItem());
		}
		item.add(value, data);
	}

	public RequestItem getItem(String key) {
		return items.get(key);
	}

	public int getItemCount() {
		return items.size();
	}

	public String[] getItemNames() {
		return items.keySet().toArray(new String[0]);
	}

	void setParam(Method method, HttpServletRequest request, Supervisor sv) {
		this.method = method;
		this.request = request;
		this.sv = sv;
	}

	public Method getMethod() {
		return method;
	}

	public URI getURI() {
		// Only the path: getRequestURI leaves out the query string. URI.create throws
		// IllegalArgumentException if the path is not a valid URI.
		return URI.create(request.getRequestURI());
	}

	public Supervisor getSupervisor() {
		return sv;
	}

	/**
	 * @return セッションがなければ null
	 */
	public HttpSession getSession() {
		// false means an absent session is reported as null and not created.
		return request.getSession(false);
	}

	/**
	 * 履歴を保ったままセッションを作り直す。
	 */
	public HttpSession newSession() {
		return sv.makeNewSession(getSession());
	}

	public String[] getHeaderNames() {
		return Collections.list(request.getHeaderNames()).toArray(new String[0]);
	}

	/**
	 * @return ヘッダの全ての値、なければ null
	 */
	public String[] getHeader(String name) {
		ArrayList<String> values = Collections.list(request.getHeaders(name));
		// An absent header gives null rather than an empty array, and getHeaderWithQuality relies
		// on that.
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	public HeaderQuality[] getHeaderWithQuality(String name) {
		String[] header = getHeader(name);
		if (header == null) {
			return null;
		}
		ArrayList<HeaderQuality> ret = new ArrayList<HeaderQuality>();
		for (String line : header) {
			// Example: "gzip;q=0, deflate" yields (gzip, 0.0) and (deflate, null). A q that is not
			// a number, or a parameter without exactly one "=", leaves quality null. If q appears
			// twice, the last valid one wins.
			for (String entry : line.split(",")) {
				String[] part = entry.split(";");
				Float quality = null;
				for (int i = 1; i < part.length; i++) {
					String[] param = part[i].trim().split("=");
					if (param.length == 2 && "q".equals(param[0].trim())) {
						try {
							quality = Float.valueOf(param[1].trim());
						} catch (NumberFormatException e) {
						}
					}
				}
				ret.add(new HeaderQuality(part[0].trim(), quality));
			}
		}
		return ret.toArray(new HeaderQuality[0]);
	}

	private String getUserAgent() {
		String agent = request.getHeader("User-Agent");
		// A missing User-Agent becomes an empty string, so the judge methods need no null check
		// and fall through to the NO_ value.
		return agent == null ? "" : agent;
	}

	public Mobile judgeMobile() {
		String agent = getUserAgent();
		// Prefix tests in this order; the first match wins.
		if (agent.startsWith("DoCoMo")) {
			return Mobile.DOCOMO;
		} else if (agent.startsWith("KDDI") || agent.startsWith("UP.Browser")) {
			return Mobile.AU;
		} else if (agent.startsWith("J-PHONE")) {
			return Mobile.J_PHONE;
		}
		return Mobile.NO_MOBILE;
	}

	public SearchEngine judgeSearchEngine() {
		String agent = getUserAgent();
		// Substring tests anywhere in the agent, in this order; the first match wins.
		if (agent.contains("Googlebot")) {
			return SearchEngine.GOOGLE;
		} else if (agent.contains("Slurp")) {
			return SearchEngine.YAHOO;
		} else if (agent.contains("bingbot")) {
			return SearchEngine.BING;
		}
		return SearchEngine.NO_SEARCHENGINE;
	}
}
