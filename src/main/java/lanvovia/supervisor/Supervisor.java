/*
 * Servlet base that turns each GET or POST into a page transition and writes the result. preset
 * builds a per-request DataHolder (session data, parsed parameters, response) and registers it in
 * two static maps, one keyed by thread and one by servlet. doAction then resolves the path to a
 * from page and a to page, checks history and repeated or rejected requests, runs the page's input
 * and output, and writes HTML, JSON or a redirect. Static helpers such as makeWithSessionURI look
 * the holder up again from those maps to rewrite internal links. The finally blocks in doGet and
 * doPost remove the map entries, so holder lookups only succeed while a request is being handled.
 */
package lanvovia.supervisor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lanvovia.Downloadable;
import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.URIValue;
import lanvovia.ajax.Ajax;
import lanvovia.tag.Tag;

abstract public class Supervisor extends HttpServlet {
	/**
	 * Session attribute under which SessionData is kept. preset reads it, and writeWork and
	 * makeNewSession store it again.
	 */
	static final String SESSION_DATA = "lanvovia$data";

	/**
	 * preset reports this wrapper from parseRequest with its cause and status 413; any other parse
	 * failure gets 422.
	 */
	class ExceptionTooLong extends Exception {
		ExceptionTooLong(Throwable e) {
			super(e);
		}
	}

	/**
	 * doAction picks the reason. SESSION_ERROR is for a session-only URI with no prior session
	 * data, and NOT_FOUND_HISTORY is for a from page missing from history. REPEAT_SAME_REQUEST is
	 * for a path flagged as already called, and DISAPPROVAL_REQUEST is for parameters that no page
	 * accepted.
	 */
	public static enum IllegalRequest {
		/**
		 * 同じリクエスト
		 */
		REPEAT_SAME_REQUEST,
		/**
		 * 不整合のリクエスト
		 */
		DISAPPROVAL_REQUEST,
		/**
		 * ヒストリーが未到達である（ブラウザバックなど）
		 */
		NOT_FOUND_HISTORY,
		/**
		 * セッションの喪失
		 */
		SESSION_ERROR;

		private static final long serialVersionUID = 1L;
	}

	// ////////////////////////////////////////////////////////////////
	// 内部利用情報
	// //////////////////////////////////////////////////////////////

	private static final int[] LINK_LEN = {
			TransactionSequencer.LINK_DEF[0].length(),
			TransactionSequencer.LINK_DEF[1].length(),
			TransactionSequencer.LINK_DEF[2].length() };
	/**
	 * Indexed like TransactionSequencer.LINK_DEF: entry 0 is the page-link prefix, which has no
	 * scheme, and entries 1 and 2 pick the scheme that resolveHost writes.
	 */
	private static final String[] LINK_PROT = { "", "http://", "https://" };

	/**
	 * Holds the holder of the request running on each thread. preset puts it and doGet or doPost
	 * removes it. Both maps are guarded by this map's monitor, and its size is the in-flight count
	 * that preset checks against getRequestMaxCount.
	 */
	private static volatile HashMap<Thread, DataHolder> data_map_th = new HashMap<Thread, DataHolder>();
	/**
	 * Holds the most recently registered holder per servlet instance. Each new request overwrites
	 * it, so it serves only as a fallback after the thread lookup.
	 */
	private static volatile HashMap<Supervisor, DataHolder> data_map_sv = new HashMap<Supervisor, DataHolder>();

	/**
	 * Stands in as the from page when a URI matches an alias, so later steps always have a from
	 * page.
	 */
	private final static Page null4alias;
	/**
	 * Factory page numbers of the JSON output pages: -1 answers lanvovia_a_ajax and -2 answers
	 * lanvovia_form_ajax.
	 */
	private static final int PAGE_ID_JSON = -1;
	private static final int PAGE_ID_FORM_JSON = -2;
	public static final String A_AJAX_KEY = "lanvovia_a_ajax";
	private static final String XHTML = "application/xhtml+xml";

	static {
		// SandBox is started before any page is created by this class.
		SandBox.doStart();
		null4alias = new NullPage4Alias();
	}

	/**
	 * Turns one page-link segment into a transaction URI, keeping any query and fragment. On any
	 * exception the segment becomes the exception message, and an unknown page number gives a
	 * PageID_Not_Found text.
	 */
	private static String resolvePage(ServerInformation holder, Page from,
			String p, int from_key, int to_key) {
		try {
			URI u = new URI(p);
			PageID from_page = from.getID();
			PageID to = null;
			// The path after the prefix must be a decimal page number. A non-number throws and
			// ends in the catch.
			Page page = from_page.getPageFactory().getPage(
					Integer.parseInt(u.getPath().substring(LINK_LEN[0])));
			if (page != null) {
				to = page.getID();
				// The page instance is returned to the factory at once; only its ID is used
				// afterwards.
				to.getPageFactory().returnPage(page);
			}
			Page parent = from.getParentPage();
			// For a child page, links are built from its parent. A link to the child itself is
			// redirected to the parent, and other links take the parent as their source.
			if (from != parent) {
				if (from_page == to) {
					from_page = to = (page = parent).getID();
				} else {
					from_page = parent.getID();
				}
			}
			if (to != null) {
				// The sequencer is passed only when the target page checks repeated requests,
				// otherwise null. The last argument is true unless the client was judged a search
				// engine.
				StringBuilder path = new StringBuilder(
						TransactionSequencer.makeURI(
								page.isCheckRepeatSameRequest() ? holder
										.getTransactionSequencer() : null,
								from_page, to, from_key, to_key,
								!holder.isSearchEngine()));
				String query = u.getQuery();
				if (query != null) {
					path = path.append("?");
					path = path.append(query);
				}
				String fragment = u.getFragment();
				if (fragment != null) {
					path = path.append("#");
					path = path.append(fragment);
				}
				return path.toString();
			}
			return "PageID_Not_Found(" + p + ")";
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	private static String resolveHost(ServerInformation holder, String path,
			int def_no) {
		try {
			int port = Integer.parseInt(path.substring(LINK_LEN[def_no]));
			StringBuilder buf = new StringBuilder(LINK_PROT[def_no]);
			buf = buf.append(holder.getServerName());
			if (port > 0 && port < 65535) {
				buf = buf.append(":");
				buf = buf.append(port);
			}
			buf = buf.append(holder.getContextPath());
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * Returns the window name that decides the history key of a link. For a and form it is the
	 * target attribute; for frame and iframe it is name, then id. For other tags or null it is
	 * null.
	 */
	private static String getTarget(Tag tag) {
		if (tag == null) {
			return null;
		}
		String name = tag.getName();
		String ret = null;
		if ("a".equals(name) || "form".equals(name)) {
			ret = tag.getAttributeToString("target");
		} else if ("frame".equals(name) || "iframe".equals(name)) {
			ret = tag.getAttributeToString("name");
			if (ret == null) {
				ret = tag.getAttributeToString("id");
			}
		}
		return ret;
	}

	/**
	 * 現在のページに関連する ServerInformation を返す。
	 * 
	 * @return 対応がなければ null
	 */
	static PageServerInformation getPageServerInformation() {
		// The page's own information is preferred. After that comes the holder for the current
		// thread, and then the one registered for the request's servlet.
		Page page = SandBox.getCurrentPage();
		if (page != null) {
			PageServerInformation psi = page.getPageServerInformation();
			if (psi != null) {
				return psi;
			}
		}
		Supervisor sv = null;
		RequestParameter req = SandBox.getCurrentRequestParameter();
		if (req != null) {
			sv = req.getSupervisor();
		}
		DataHolder h = getDataHolder(sv);
		if (h == null) {
			return null;
		}
		// A new wrapper is built around the holder on every call.
		return new PageServerInformation(h);
	}

	/**
	 * ServerInformation を返す。
	 * 
	 * @param sv
	 *            null の場合は現在のスレッドから探す
	 * @return null = 取得不能
	 */
	private static DataHolder getDataHolder(Supervisor sv) {
		// The thread lookup comes before the servlet lookup, as the servlet entry holds only its
		// latest request. Both maps are read under the data_map_th lock.
		synchronized (data_map_th) {
			DataHolder h = data_map_th.get(Thread.currentThread());
			if (h == null && sv != null) {
				h = data_map_sv.get(sv);
			}
			return h;
		}
	}

	/**
	 * ServerInformation を返す。
	 * 
	 * @return null = 取得不能
	 */
	private DataHolder getDataHolder() {
		return getDataHolder(this);
	}

	/**
	 * 内部リンクを解決し、エンコード済みの URI を作成する。
	 * 
	 * @param uri
	 * @param enc
	 * @param tag
	 * @return
	 * @throws LanvoviaException
	 */
	public static String makeWithSessionURI(String uri, String enc, Tag tag)
			throws UnsupportedEncodingException, LanvoviaException {
		boolean xml_f = false;
		Page page = null;
		if (tag != null) {
			page = tag.getAssignedPage();
			// When a tag is given, its assigned page must not be null.
			xml_f = page.isXML();
		}
		// The thread's holder is tried first and the page's own information second. With neither,
		// the URI is only encoded.
		ServerInformation holder = getDataHolder(null);
		if (holder == null && page != null) {
			holder = page.getPageServerInformation();
		}
		if (holder == null) {
			return URIValue.encode(uri, enc, xml_f);
		}
		int from_key, to_key;
		// from_key is the page's history key and to_key is the history chosen for the tag's
		// target. Without a page, both are 0.
		if (page != null) {
			from_key = page.getHistoryKey();
			to_key = holder.getHistorySet().toInt(getTarget(tag), from_key);
		} else {
			to_key = from_key = 0;
		}
		// Each slash-separated segment is checked against the LINK_DEF prefixes. If none matches,
		// def_no ends at LINK_DEF.length, and the switch leaves the segment unchanged.
		String[] part = uri.split("/");
		boolean flag = false;
		String head = null;
		boolean alias_f = false;
		for (int i = 0; i < part.length; i++) {
			int def_no = 0;
			for (; def_no < TransactionSequencer.LINK_DEF.length; def_no++) {
				if (part[i].length() >= LINK_LEN[def_no]
						&& TransactionSequencer.LINK_DEF[def_no].equals(part[i]
								.substring(0, LINK_LEN[def_no]))) {
					flag = true;
					break;
				}
			}
			switch (def_no) {
			case 0:
				part[i] = resolvePage(holder, page, part[i], from_key, to_key);
				break;
			case 1:
			case 2:
				// A host segment is cut from the path and kept in head, then put in front of the
				// rebuilt URI at the end.
				head = resolveHost(holder, part[i], def_no);
				part[i] = "";
				break;
			}
		}
		if (flag) {
			StringBuilder buf = new StringBuilder(part[0]);
			for (int i = 1; i < part.length; i++) {
				// A slash is added only after a non-empty buffer, so an emptied host segment
				// leaves no stray slash. For example, a host segment followed by a page segment
				// joins to just the resolved page path.
				if (buf.length() > 0) {
					buf = buf.append("/");
				}
				buf = buf.append(part[i]);
			}
			uri = buf.toString();
			// Only a live DataHolder has a response whose encodeURL can add session tracking;
			// PageServerInformation gets plain encoding.
			if (holder instanceof DataHolder) {
				uri = ((DataHolder) holder).response.encodeURL(URIValue.encode(
						uri, enc, xml_f));
			} else {
				uri = URIValue.encode(uri, enc, xml_f);
			}
		} else {
			// With no internal link, an alias URI for a non-default history gets a marker in front
			// of its last segment. For example, to_key 40 is written as 14 in base 36, so
			// dir/p.html becomes dir/SELENE5.14.SELENE6.p.html.
			alias_f = holder.getPageFactory().isAlias(uri);
			if (alias_f && to_key != 0) {
				String[] dev = uri.split("/");
				StringBuilder buf = new StringBuilder(
						TransactionSequencer.SELENE[5]);
				buf = buf.append(".");
				buf = buf.append(Integer.toString(to_key, 36));
				buf = buf.append(".");
				buf = buf.append(TransactionSequencer.SELENE[6]);
				buf = buf.append(".");
				// split gives no elements only for an empty or all-slash URI, and then the marker
				// simply precedes it.
				if (dev.length == 0) {
					buf = buf.append(uri);
					uri = buf.toString();
				} else {
					StringBuilder p = new StringBuilder();
					for (int i = 0; i < dev.length - 1; i++) {
						p = p.append(dev[i]);
						p = p.append("/");
					}
					p = p.append(buf);
					p = p.append(dev[dev.length - 1]);
					uri = p.toString();
				}
			}
			// Aliases, other hosts and holders with no response are only encoded. Links to this
			// host also pass through encodeURL.
			if (alias_f || !isMyHost(uri)
					|| !(holder instanceof DataHolder)) {
				uri = URIValue.encode(uri, enc, xml_f);
			} else {
				uri = ((DataHolder) holder).response.encodeURL(URIValue.encode(
						uri, enc, xml_f));
			}
		}
		if (head != null) {
			StringBuilder buf = new StringBuilder(head);
			buf = buf.append("/");
			buf = buf.append(uri);
			uri = buf.toString();
		}
		return uri;
	}

	/**
	 * 指定の uri が自分のホストを向いているか調べる。<br>
	 * ポートナンバー, コンテナ名は無視している。
	 * 
	 * @param holder
	 * @param uri
	 * @return
	 */
	private static boolean isMyHost(DataHolder holder, String uri) {
		// The result is false for null, blank or fragment-only input, for schemes other than http
		// and https, and for unparsable input. Relative URIs and absolute URIs without a host are
		// true. Otherwise the host must equal the server name, whatever the port; with no holder
		// the result is false.
		if (uri == null) {
			return false;
		}
		uri = uri.trim();
		if (uri.isEmpty()) {
			return false;
		}
		if (uri.charAt(0) == '#') {
			return false;
		}
		try {
			URI test = new URI(URIValue.encode(uri, "utf-8"));
			if (!test.isAbsolute()) {
				return true;
			}
			String sch = test.getScheme();
			if (sch != null && !"https".equals(sch) && !"http".equals(sch)) {
				return false;
			}
			String host = test.getHost();
			if (host == null) {
				return true;
			}
			if (holder == null) {
				return false;
			}
			if (host.equals(holder.getServerName())) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 指定の uri が自分のホストを向いているか調べる。
	 * 
	 * @param uri
	 * @return
	 */
	static boolean isMyHost(String uri) {
		// Only the current thread's holder is used here, never a servlet entry.
		DataHolder holder = getDataHolder(null);
		return isMyHost(holder, uri);
	}

	/**
	 * 指定の uri が自分のホストを向いているか調べる。<br>
	 * デフォルトの実装ではポートナンバー, コンテナ名は無視しているが 拡張クラスで変更可
	 * 
	 * @param uri
	 * @return
	 */
	public boolean isMyHostURI(String uri) {
		// This uses the thread's holder, or this servlet's latest one when the thread has none.
		DataHolder holder = getDataHolder();
		return isMyHost(holder, uri);
	}

	/**
	 * SessionData の取得。
	 * 
	 * @param sv
	 * @return null = 取得不能
	 */
	static SessionData getSessionData(Supervisor sv) {
		DataHolder holder = getDataHolder(sv);
		if (holder == null) {
			return null;
		}
		return holder.data;
	}

	// //////////////////////////////////////////////////////////////////
	// 以下拡張用インターフェイス定義
	// //////////////////////////////////////////////////////////////////

	/**
	 * ページアクセスに利用するページファクトリー。
	 * 
	 * @return
	 */
	public abstract PageFactory getPageFactory();

	/**
	 * エラーを拾う場所。
	 * 
	 * @param e
	 */
	public abstract void onError(Throwable e);

	/**
	 * エラーのデバッグ用別ルート。
	 * 
	 * @param e
	 */
	private Forward onErrorDebug(Throwable e, HttpServletRequest req,
			HttpServletResponse res, int status) {
		// Sends the status page through a Forward and reports the error to onError, except for
		// SocketException. Failures while sending are reported as well. The session is invalidated
		// except after socket errors and for status 413.
		Forward fw = new Forward(status);
		Option.debug(e);
		if (!(e instanceof SocketException)) {
			onError(e);
		}
		try {
			fw.Action(this, res);
		} catch (Throwable e2) {
			e2.printStackTrace();
			onError(e2);
		}
		if (!(e instanceof SocketException) && status != 413) {
			HttpSession session = req.getSession(false);
			clear_session(session);
		}
		return fw;
	}

	private Forward onErrorDebug(Throwable e, HttpServletRequest req,
			HttpServletResponse res) {
		return onErrorDebug(e, req, res, 500);
	}

	private static void clear_session(HttpSession s) {
		if (s != null) {
			s.invalidate();
		}
		// The trace is written even when there is no session to invalidate.
		Option.traceWithStack("session cleared");
	}

	/**
	 * 正常なリクエストでない時に発生。
	 * 
	 * @param reason
	 * @param req
	 * @param from
	 * @param to
	 * @return
	 */
	abstract public Forward onIllegalRequest(IllegalRequest reason,
			RequestParameter req, Page from, Page to);

	/**
	 * メイン処理
	 * 
	 * @param request
	 * @param res
	 */
	private void doAction(HttpServletRequest request, HttpServletResponse res) {
		HttpSession session = null;
		SessionData data = null;
		// With no holder registered for this thread or servlet, the request ends with 500.
		DataHolder holder = getDataHolder();
		if (holder != null) {
			data = holder.data;
		}
		RequestParameter req = null;
		try {
			if (data == null) {
				System.out.println("SessionData null");
				ErrorStatus.send(res, 500);
				return;
			}
			boolean session_f = false;
			req = holder.request;
			session = req.getSession();
			String uri = req.getURI().toString();
			PageFactory fact = getPageFactory();
			PathData path_data = new PathData();

			Forward fw = null;
			Page last_page = null;
			Page next_page = null;

			// Alias lookup comes first. A matching alias skips sequencer parsing, uses null4alias
			// as the from page and takes its history from the alias.
			AliasData alias = fact.getPage(uri);
			if (alias == null) {
				// Parsing uses the session's sequencer and history. A null result means the path
				// is rejected, which becomes a 403 further down.
				path_data = TransactionSequencer.parsePath(data.seq, uri, fact,
						data.hist);
				if (TransactionSequencer.isMustSession(uri)) {
					// URIs that need a session give search engines 403 and clear their session. A
					// request that arrived without session data goes to onIllegalRequest, and a
					// null Forward lets processing continue.
					if (holder.isSearchEngine()) {
						(fw = new Forward(403)).Action(this, res);
						clear_session(session);
						return;
					} else if (holder.session_null) {
						if (path_data != null) {
							fw = onIllegalRequest(IllegalRequest.SESSION_ERROR,
									req, path_data.from, path_data.to);
							if (fw != null) {
								session_f = fw.session_clear_f;
								last_page = null;
								path_data.from = null;
								// A handler's Forward supplies the new target page. If it has no
								// page, the Forward itself is the response and the request ends.
								next_page = fw.getPage(null);
								path_data.to = next_page;
								if (next_page == null) {
									fw.Action(this, res);
									if (session_f) {
										clear_session(session);
									}
									return;
								}
							}
						}
					}
				}
			} else {
				path_data.from = null4alias;
				path_data.to = alias.page;
				path_data.to_histry = alias.to_histry;
			}
			if (path_data == null) {
				(fw = new Forward(403)).Action(this, res);
				return;
			}
			if (path_data.redirect != null) {
				// A redirect stored in the path is answered from session data, or with 403 when
				// that write fails.
				if (!holder.data.write(this, path_data.redirect, holder)) {
					(fw = new Forward(403)).Action(this, res);
				}
				return;
			}
			last_page = path_data.from;
			next_page = path_data.to;
			Page[] history_pages = new Page[0];

			RequestItem ukey = req.getItem("lanvovia_page_ukey");
			RequestItem ajax = req.getItem(A_AJAX_KEY);
			// lanvovia_a_ajax takes precedence over lanvovia_form_ajax when both are sent.
			if(ajax == null) ajax = req.getItem("lanvovia_form_ajax");
			// Ajax and ukey requests name an on-screen page by its unique key. It is looked up in
			// the request's from history, defaulting to history 0, and replaces the from page.
			if (ajax != null || ukey != null) {// ajax 処理
				String call_key = ajax != null ? ajax.getValue(0) : ukey
						.getValue(0);
				Option.trace("call_key=%s", call_key);
				Page sub = null;
				History history = data.hist
						.get(path_data.from_histry != null ? path_data.from_histry
								: 0);
				if (history != null) {
					sub = history.getBrowsingPage(call_key);
				}
				if (sub != null) {
					fact.returnPage(last_page);
					last_page = sub;
				} else if(!"-1".equals(call_key)) {
					// 正規でない遷移時は IllegalRequest を発行しない
					fw = data.redirect(req.getURI());
					if (fw != null) {
						fw.Action(this, res);
						return;
					}
					(fw = new Forward(403)).Action(this, res);
					clear_session(session);
					return;
				} else {
					ajax = null;
				}
			}
			if (ajax == null && last_page != null) {
				// A Null from page on a normal request is invalid and gives 403 with the session
				// cleared.
				if (last_page instanceof Null) {
					System.out.println("last page is null");
					(fw = new Forward(403)).Action(this, res);
					clear_session(session);
					return;
				}
				// For pages kept in history, the stored instance replaces the fresh one so its
				// state carries over. All stored instances are also kept for reflect below.
				if (last_page.isAllowHistoryAdd()) {
					Page sub = null;
					History history = data.hist
							.get(path_data.from_histry != null ? path_data.from_histry
									: 0);
					if (history != null) {
						history_pages = history.getAllPage(last_page.getID());
						sub = history.getPage(last_page.getID());
					}
					if (sub != null) {
						fact.returnPage(last_page);
						last_page = sub;
					} else {
						fw = onIllegalRequest(
								IllegalRequest.NOT_FOUND_HISTORY, req,
								last_page, next_page);
						if (fw != null) {
							session_f = fw.session_clear_f;
							last_page = fact.getNullPage();
							next_page = fw.getPage(null);
							if (next_page == null) {
								fw.Action(this, res);
								if (session_f) {
									clear_session(session);
								}
								return;
							}
						}
					}
				}
			} else if (ajax == null) {
				// With no from page, the null page takes the request so reflect and input still
				// have a receiver.
				last_page = fact.getNullPage();
			}
			if (next_page == null) {
				(fw = new Forward(403)).Action(this, res);
				clear_session(session);
				return;
			}
			if (next_page instanceof Null) {
				System.out.println("next page is null");
				(fw = new Forward(403)).Action(this, res);
				clear_session(session);
				return;
			}
			if (path_data.called) {
				fw = onIllegalRequest(IllegalRequest.REPEAT_SAME_REQUEST, req,
						last_page, next_page);
				if (fw != null) {
					session_f = fw.session_clear_f;
					last_page = fact.getNullPage();
					next_page = fw.getPage(null);
					if (next_page == null) {
						fw.Action(this, res);
						if (session_f) {
							clear_session(session);
						}
						return;
					}
				}
			}
			// fw is still null only when no illegal-request handler has already chosen a target.
			if (fw == null) {
				int from_key = 0;
				int to_key = 0;
				if (path_data.from_histry != null)
					from_key = path_data.from_histry;
				if (path_data.to_histry != null)
					to_key = path_data.to_histry;
				Page do_page = null;
				// Each history instance gets the parameters in turn and the first one that accepts
				// them wins; the current from page is tried last.
				for (int i = 0; i < history_pages.length; i++) {
					if ((do_page = history_pages[i].reflect(req)) != null) {
						break;
					}
				}
				if (do_page == null) {
					do_page = last_page.reflect(req);
				}
				// Parameters that no page accepted are refused, unless the from page is the null
				// page or the request has no items.
				if (do_page == null && !(last_page instanceof NullPage)
						&& req.getItemCount() > 0) {
					Option.trace("reflect -> IllegalRequest.DISAPPROVAL_REQUEST");
					fw = onIllegalRequest(IllegalRequest.DISAPPROVAL_REQUEST,
							req, last_page, next_page);
					if (fw != null) {
						session_f = fw.session_clear_f;
						last_page = fact.getNullPage();
						next_page = fw.getPage(null);
						if (next_page == null) {
							fw.Action(this, res);
							if (session_f) {
								clear_session(session);
							}
							return;
						}
					}
				} else if (do_page != null && do_page != last_page) {
					last_page = do_page;
				}
				if (last_page.getID() != null) {
					Option.trace(String.format("reflect -> %s(%s)", last_page
							.getID().toString(), last_page.getUniqueKey()));
				}
				last_page.setRequestParameter(req);
				if (next_page != null) {
					// Crossing histories always forwards. The same page ID gives Feedback, a
					// closure goes to the next page or, for popups, back to the last one, and
					// anything else forwards. next_page goes back to the factory once its ID is
					// used.
					if (from_key != to_key) {// ブラウザバックを越える場合
						fw = new Forward(next_page.getID(), true, false);
					} else if (last_page.getID() == next_page.getID()) {
						fw = new Feedback(last_page);
					} else if (Closure.isClosure(last_page, next_page, req)) {
						if (last_page.getPopupType() == null) {
							fw = new Closure(next_page);
						} else {
							fw = new Closure(last_page);
						}
					} else {
						fw = new Forward(next_page.getID(), true, false);
					}
					fact.returnPage(next_page);
				}
				Option.trace("%s input(%s) call", last_page.getID(), fw);
				// Input may replace the Forward; the session is read again in case input started a
				// new one.
				fw = SandBox.input(last_page, req, fw);
				session = req.getSession();
				Option.trace("%s input return %s", last_page.getID(), fw);
				last_page.setInitialized(false);
				last_page.setRequestParameter(null);
				session_f = fw.session_clear_f;
				// A CLOSE result is shown again as Feedback on the same page.
				if (fw.getPageID() == Closure.CLOSE) {
					Forward old = fw;
					fw = new Feedback(last_page);
					Option.trace("%s to %s", old, fw);
				}
				// The && binds first: a non-ajax page that leaves, or any Forward with a status,
				// ends the request here.
				if (!last_page.isAjax() && fw.isLeave() || fw.getStatus() != 0) {
					fw.Action(this, res);
					if (session_f) {
						clear_session(session);
					}
					return;
				}
			}
			int out_hist_key = 0;
			if (path_data.to_histry != null)
				out_hist_key = path_data.to_histry;
			// Output runs in ajax mode only for an ajax request whose parent page is ajax.
			OutputHolder oh = new OutputHolder((ajax != null
					&& last_page.getParentPage().isAjax()), out_hist_key,
					last_page, fw, req, data);
			oh.call();
			String key = last_page.getUniqueKey();
			ajax = req.getItem(A_AJAX_KEY);
			if (ajax != null) {
				String call_key = ajax.getValue(0);
				// When the from page's key matches the lanvovia_a_ajax key, its postback is stored
				// per session under that key. The JSON page is then written as both the next page
				// and the output page.
				if (key.equals(call_key)) {
					Ajax.remove(session, key);
					Ajax.add(session, key, oh.getPostBack());
					Page ajax_page = getPageFactory().getPage(PAGE_ID_JSON);
					ajax_page.output(null, req);
					write(new Page[] { ajax_page, ajax_page },
							session_f, fw, holder);
					Option.trace("JSON postback %s", key);
					return;
				}
			}
			ajax = req.getItem("lanvovia_form_ajax");
			if (ajax != null) {
				String call_key = ajax.getValue(0);
				if (key.equals(call_key)) {
					Ajax.remove(session, key);
					Ajax.add(session, key, oh.getPostBack());
					Page ajax_page = getPageFactory().getPage(PAGE_ID_FORM_JSON);
					ajax_page.output(last_page, req);
					// Form-ajax replies are redirected when PRG is on, and written directly
					// otherwise.
					if (isPRG()) {
						data.redirect(new Page[] { ajax_page, ajax_page },
								fw, req).Action(this, res);
					} else {
						write(new Page[] { ajax_page, ajax_page },
								session_f, fw, holder);
					}
					Option.trace("FORM postback %s", key);
					return;
				}
			}
			// out_ret[0] is the page that decides history, charset and caching, and out_ret[1] is
			// the page written. null means output failed, which gives 500.
			Page[] out_ret = oh.getPage();
			if (out_ret == null) {
				System.out.println("output_call false");
				(fw = new Forward(500)).Action(this, res);
				return;
			}
			Option.trace("no ajax result %s/%s", out_ret[1].getID(),
					out_ret[1].getUniqueKey());
			write(out_ret, session_f, fw, holder);
		} catch (Throwable e) {
			onErrorDebug(e, request, res);
		}
	}

	/**
	 * POST の後にリダイレクトする (PRG) なら true
	 * 
	 * @return
	 */
	public abstract boolean isPRG();

	HttpSession makeNewSession(HttpSession old) {
		DataHolder holder = getDataHolder();
		if (holder == null) {
			return old;
		}
		if (old != null) {
			if (holder.data != null) {
				holder.data.planed_clear = true;
			}
			clear_session(old);
			if (holder.data != null) {
				holder.data.planed_clear = false;
			}
		}
		HttpSession session = holder.getRequest().getSession(true);
		holder.getHistorySet().replaceSession(session.getId());
		session.setAttribute(SESSION_DATA, holder.data);
		return session;
	}

	/**
	 * 画面出力。
	 * 
	 * @param out_ret
	 * @param session_f
	 * @param fw
	 * @param holder
	 * @throws Exception
	 */
	void write(Page[] out_ret, boolean session_f, Forward fw, DataHolder holder)
			throws Exception {
		try {
			writeWork(out_ret, session_f, fw, holder);
		} catch (Exception e) {
			// 自パッケージの getInputStream から発生した例外のみ再送出する
			String[] name = this.getClass().getName().split("\\.");
			StringBuilder buf = new StringBuilder();
			int cnt = name.length - 1;
			for (int i = 0; i < cnt; i++) {
				buf = buf.append(name[i]);
				buf = buf.append(".");
			}
			String p_name = buf.toString();
			StackTraceElement[] st = e.getStackTrace();
			boolean flag = false;
			for (int i = 0; i < st.length; i++) {
				if (st[i].getMethodName().equals("getInputStream")) {
					if (st[i].getClassName().indexOf(p_name) == 0) {
						flag = true;
						break;
					}
				}
			}
			if (!flag) {
				Option.debug(e);
				Option.trace("write error %s", e.toString());
			} else {
				throw e;
			}
		}
	}

	private void writeWork(Page[] out_ret, boolean session_f, Forward fw,
			DataHolder holder) throws Exception {
		SessionData data = holder.data;
		HttpServletResponse res = holder.response;
		out_ret[1].setResponse(res);
		Page next_page = out_ret[0];
		RequestParameter param = holder.request;
		HttpSession session = param.getSession();
		// Storing the data can fail, for example on an invalidated session, and that is treated as
		// having no session.
		try {
			session.setAttribute(SESSION_DATA, data);
		} catch (Exception e) {
			session = null;
		}
		// A requested clear invalidates the session. Otherwise a missing session is created so the
		// data survives into the next request.
		if (session_f) {
			clear_session(session);
			session = null;
		} else if (session == null) {
			session = holder.getRequest().getSession(true);
			session.setAttribute(SESSION_DATA, data);
		}
		// POST results become a redirect under PRG unless the session is being cleared.
		if (isPRG() && !session_f
				&& param.getMethod() == RequestParameter.Method.POST) {
			data.redirect(out_ret, fw, param).Action(this, res);
		} else {
			String mime = out_ret[1].getContentType();
			// Without a page content type, XHTML is chosen for XML pages when Accept lists it with
			// no q or q above 0, or for the AU, DOCOMO and J_PHONE carriers. text/html is used
			// otherwise, and the page charset is always appended.
			if (mime == null) {
				StringBuilder buf = null;
				if (next_page.isXML()) {
					RequestParameter.HeaderQuality[] head = param
							.getHeaderWithQuality("Accept");
					if (head != null) {
						for (int i = 0; i < head.length; i++) {
							Float f = head[i].getQuality();
							if (f != null && f <= 0.0) {
								continue;
							} else if (XHTML.equalsIgnoreCase(head[i]
									.getValue())) {
								buf = new StringBuilder(XHTML);
								break;
							}
						}
					}
					if (buf == null) {
						RequestParameter.Mobile mob = param.judgeMobile();
						switch (mob) {
						case AU:
						case DOCOMO:
						case J_PHONE:
							buf = new StringBuilder(XHTML);
						default:
							break;
						}
					}
				}
				if (buf == null) {
					buf = new StringBuilder("text/html");
				}
				buf = buf.append("; charset=");
				buf = buf.append(next_page.getCharset());
				mime = buf.toString();
			}
			res.setContentType(mime);
			HTTPDate date = next_page.getLastModified();
			String[] mod = param.getHeader("If-Modified-Since");
			if (mod != null && date != null) {
				try {
					// A page no newer than If-Modified-Since gets 304 with no body, but is still
					// added to a history entry forced to exist. Unparsable dates fall through to a
					// full response.
					if (date.compareTo(new HTTPDate(mod[0])) <= 0) {
						res.setStatus(304);
						res.setContentType(mime);
						data.hist.forceNewNo(next_page.getHistoryKey());
						data.hist.get(next_page.getHistoryKey()).add(next_page);
						return;
					}
				} catch (ParseException pe) {
				}
			}
			// A known modification date allows public caching; otherwise no-cache pages get
			// headers that forbid caching.
			if (date != null) {
				res.addHeader("Last-Modified", date.toString());
				res.addHeader("Cache-Control", "public");
			} else if (next_page.isNoCache()) {
				res.addHeader("Pragma", "no-cache");
				res.addHeader("Cache-Control",
						"no-cache, no-store, must-revalidate");
			}
			if (fw != null && fw.out_cookie != null) {
				int ck_cnt = fw.out_cookie.size();
				for (int i = 0; i < ck_cnt; i++)
					res.addCookie(fw.out_cookie.get(i));
			}

			if (gzip(param, holder.getRequest(), res, out_ret[1], data, mime)) {
				data.hist.get(next_page.getHistoryKey()).add(next_page);
			} else {
				if (out_ret[1] instanceof Downloadable) {
					CacheBin cb = new CacheBin(mime, false);
					cb.write((Downloadable) out_ret[1], param, data, res);
				} else {
					CacheWriter w = new CacheWriter(out_ret[1], mime, param,
							data);
					// The history stays locked only while the page fills the buffer, and is
					// released before the buffer is sent.
					History h = data.hist.get(out_ret[1].getHistoryKey());
					try {
						if (h != null) {
							h.lock();
						}
						out_ret[1].write(w);
					} finally {
						if (h != null) {
							h.unlock();
						}
					}
					w.writeTo(res);
				}
			}
		}
	}

	/**
	 * Compression needs the page's consent, a protocol other than 1.0, and an Accept-Encoding gzip
	 * entry with q above 0, where a missing q counts as 1. For example, gzip;q=0 returns false and
	 * the caller writes uncompressed.
	 */
	private boolean gzip(RequestParameter param, HttpServletRequest req,
			HttpServletResponse res, Page page, SessionData data, String mime)
			throws Exception {
		if (!page.isGZIP()) {
			return false;
		}
		String[] pcol = req.getProtocol().split("\\/");
		if (pcol[pcol.length - 1].equals("1.0")) {
			return false;
		}
		RequestParameter.HeaderQuality[] encode = param
				.getHeaderWithQuality("Accept-Encoding");
		boolean gzip_f = false;
		if (encode != null) {
			for (int i = 0; i < encode.length; i++) {
				if ("gzip".equalsIgnoreCase(encode[i].getValue())) {
					Float f = encode[i].getQuality();
					float q = (f == null) ? 1f : f;
					if (q > 0) {
						gzip_f = true;
						break;
					}
				}
			}
		}
		if (!gzip_f) {
			return false;
		}
		// The header is added before any body bytes are written.
		res.addHeader("Content-Encoding", "gzip");
		if (page instanceof Downloadable) {
			CacheBin cb = new CacheBin(mime, true);
			cb.write((Downloadable) page, param, data, res);
		} else {
			CacheWriter w = new CacheWriter(page, mime, param, data);
			History h = data.hist.get(page.getHistoryKey());
			try {
				if (h != null) {
					h.lock();
				}
				page.write(w);
			} finally {
				if (h != null) {
					h.unlock();
				}
			}
			GZIPOutputStream gz_out = new GZIPOutputStream(res.getOutputStream());
			w.writeTo(res, new PrintWriter(new OutputStreamWriter(gz_out,
					page.getCharset())));
			// finish writes the gzip trailer without closing the response stream.
			gz_out.finish();
		}
		return true;
	}

	/**
	 * 普通のリクエストパラメータ変換。
	 * 
	 * @param req
	 * @return
	 */
	RequestParameter normalReq(HttpServletRequest req) {
		// Each value of a repeated parameter becomes its own item, in the container's order.
		RequestParameter ret = new RequestParameter();
		Enumeration<String> e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			String[] val = req.getParameterValues(key);
			for (int i = 0; i < val.length; i++) {
				ret.addItem(key, val[i]);
			}
		}
		return ret;
	}

	/**
	 * 同時に処理するリクエストの最大数。<br>
	 * これを超えると 503 を返す。
	 * 
	 * @return 0 以下なら無制限
	 */
	public abstract int getRequestMaxCount();

	private Forward preset(RequestParameter.Method method,
			HttpServletRequest request, HttpServletResponse res)
			throws UnsupportedEncodingException, IOException,
			LanvoviaException {
		// Low memory gives 503 and the factory's teapot flag gives 418, both before any session
		// work.
		if (!SandBox.isSafeFreeMemory()) {
			return new Forward(503);
		}
		PageFactory fact = getPageFactory();
		if (fact.teapot_f) {
			return new Forward(418);
		}
		DataHolder holder = new DataHolder(this, request);
		HttpSession session = request.getSession(false);
		SessionData data = null;
		// Missing or unusable session data is replaced by fresh data and session_null is set. Data
		// that fails isSame also invalidates the old session.
		if (session == null) {
			data = new SessionData(request);
			holder.session_null = true;
		} else {
			data = (SessionData) session.getAttribute(SESSION_DATA);
			holder.session_null = false;
			if (data == null) {
				data = new SessionData(request);
				session.setAttribute(SESSION_DATA, data);
				holder.session_null = true;
			} else if (!data.isSame(request)) {
				clear_session(session);
				session = null;
				data = new SessionData(request);
				holder.session_null = true;
			}
		}
		holder.response = res;
		holder.data = data;
		// This parse uses no sequencer or history and only finds the from page's charset, which
		// has to be set before parameters are read.
		PathData p = TransactionSequencer.parsePath(null, request
				.getRequestURI(), fact, null);
		if (p != null && p.from != null) {
			request.setCharacterEncoding(p.from.getCharset());
		}
		RequestParameter req = null;
		try {
			req = parseRequest(request, p);
		} catch (ExceptionTooLong tl) {
			// onErrorDebug has sent the status; the empty Forward only ends the request.
			onErrorDebug(tl.getCause(), request, res, 413);
			return new Forward(0);
		} catch (Exception e) {
			onErrorDebug(e, request, res, 422);
			return new Forward(0);
		}
		req.setParam(method, request, this);
		String[] header = req.getHeaderNames();
		ArrayList<String> log = new ArrayList<String>();
		StringBuilder buf = new StringBuilder("client access\n");
		buf = buf.append(req.getMethod().toString());
		buf = buf.append(" ");
		buf = buf.append(req.getURI());
		buf = buf.append("\n");
		log.add(buf.toString());
		// Each header value is traced on its own line after the method and URI line.
		for (int i = 0; i < header.length; i++) {
			String[] val = req.getHeader(header[i]);
			for (int j = 0; j < val.length; j++) {
				buf = new StringBuilder(header[i]);
				buf = buf.append(" : ");
				buf = buf.append(val[j]);
				buf = buf.append("\n");
				log.add(buf.toString());
			}
		}
		Option.appendTrace(log.toArray(new String[0]));
		holder.setSearchEngine(req.judgeSearchEngine() != RequestParameter.SearchEngine.NO_SEARCHENGINE);
		holder.request = req;
		int cnt = getRequestMaxCount();
		synchronized (data_map_th) {
			// The check runs before this request is added. For example, with a limit of 4, a fifth
			// request is still admitted when 4 are registered, and 503 follows once 5 are.
			if (cnt > 0 && cnt < data_map_th.size()) {
				return new Forward(503);
			}
			data_map_th.put(Thread.currentThread(), holder);
			data_map_sv.put(this, holder);
		}
		return null;
	}

	RequestParameter parseRequest(HttpServletRequest request, PathData p)
			throws Exception {
		// 普通のリクエスト
		String head = request.getHeader("Content-Type");
		// Only the media type before any ';' is compared. Multipart bodies are refused here and
		// left to subclasses that override this method.
		if (head != null) {
			head = head.split(";")[0];
			if ("multipart/form-data".equals(head)) {
				throw new Exception(
						"Gate class must extend UploadableSupervisor!");
			}
		}
		return normalReq(request);
	}

	protected final void doGet(HttpServletRequest req, HttpServletResponse res) {
		try {
			// A non-null Forward from preset is the whole response: an early status, or an empty
			// Forward after a parse error.
			Forward fw = preset(RequestParameter.Method.GET, req, res);
			if (fw != null) {
				fw.Action(this, res);
				return;
			}
			doAction(req, res);
		} catch (Exception e) {
			onErrorDebug(e, req, res);
		} finally {
			// Both entries are removed even when preset returned early or threw, so stale holders
			// don't stay in the maps. The servlet entry goes only while it is this request's.
			synchronized (data_map_th) {
				data_map_sv.remove(this, data_map_th.remove(Thread.currentThread()));
			}
		}
	}

	protected final void doPost(HttpServletRequest req, HttpServletResponse res) {
		try {
			Forward fw = preset(RequestParameter.Method.POST, req, res);
			if (fw != null) {
				fw.Action(this, res);
				return;
			}
			doAction(req, res);
		} catch (Exception e) {
			onErrorDebug(e, req, res);
		} finally {
			// The same cleanup as in doGet; a POST must not leave its holder behind either.
			synchronized (data_map_th) {
				data_map_sv.remove(this, data_map_th.remove(Thread.currentThread()));
			}
		}
	}

}
