/*
 * Describes where a request goes next: a page ID, an HTTP status or a redirect location, with
 * cookies to add. getPage resolves a page ID to an instance, reusing the window's page when new_f
 * is false. Action then writes the cookies and either a 303 redirect or an error status to the
 * response.
 */
package lanvovia.supervisor;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * 遷移先: ページ、ステータスか、リダイレクト。
 */
public class Forward {
	private final PageID id;
	private final boolean new_f;
	private final int status;
	private final URI location;
	/**
	 * When true, the session is to be discarded after output.
	 */
	final boolean session_clear_f;
	/**
	 * Null until the first addCookie.
	 */
	ArrayList<Cookie> out_cookie;

	private Forward(PageID id, boolean new_f, boolean session_clear_f, int status, URI location) {
		this.id = id;
		this.new_f = new_f;
		this.session_clear_f = session_clear_f;
		this.status = status;
		this.location = location;
	}

	public Forward(int status) {
		this(null, false, false, status, null);
	}

	/**
	 * @param new_f false なら履歴にあるページをそのまま使う
	 * @param session_clear_f true なら出力後にセッションを破棄する
	 */
	public Forward(PageID id, boolean new_f, boolean session_clear_f) {
		this(id, new_f, session_clear_f, 0, null);
	}

	/**
	 * Package-private: redirects are made only inside the supervisor package.
	 */
	Forward(URI location) {
		this(null, false, false, 0, location);
	}

	public void addCookie(Cookie cookie) {
		if (out_cookie == null) {
			out_cookie = new ArrayList<Cookie>();
		}
		out_cookie.add(cookie);
	}

	/**
	 * @return 出力するページ、ステータスかリダイレクトなら null
	 */
	public Page getPage(Page from) {
		// Status and redirect forwards have no ID; CLOSE has an ID but no factory, so it also
		// yields null.
		if (id == null || id.getPageFactory() == null) {
			return null;
		}
		if (!new_f) {
			SessionData data = Supervisor.getSessionData(null);
			// With no origin, window key 0 is used.
			History h = data == null ? null : data.hist.get(from == null ? 0 : from.getHistoryKey());
			// h.getPage gives the newest instance in that window with the same ID.
			Page page = h == null ? null : h.getPage(id);
			if (page != null) {
				return page;
			}
		}
		// Otherwise a fresh or pooled instance is taken; this is null for a number the factory
		// does not know.
		return id.getPageFactory().getPage(id.getNo());
	}

	public PageID getPageID() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public boolean isLeave() {
		return location != null;
	}

	public void Action(Supervisor sv, HttpServletResponse res) throws IOException {
		if (out_cookie != null) {
			for (Cookie cookie : out_cookie) {
				res.addCookie(cookie);
			}
		}
		if (location != null) {
			// A redirect wins over a status; a status of 0 sends nothing.
			res.setStatus(303);
			res.setHeader("Location", res.encodeRedirectURL(location.toString()));
		} else if (status != 0) {
			ErrorStatus.send(res, status);
		}
	}
}
