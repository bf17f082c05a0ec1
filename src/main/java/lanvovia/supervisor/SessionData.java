/*
 * Per-session state bound into the HttpSession: the request-number sequencer, the page history,
 * the User-Agent seen at creation, and post-redirect-get results parked under numbers. redirect
 * stores pages and a forward and returns a redirect to a lanvovia.prg.N segment; write later looks
 * N up and replays the stored output through the Supervisor. On unbinding, history is reset unless
 * planed_clear marks a planned session rebuild.
 */
package lanvovia.supervisor;

import java.net.URI;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import lanvovia.Page;

/**
 * セッションに置くデータ。
 */
class SessionData implements HttpSessionBindingListener {
	final TransactionSequencer seq = new TransactionSequencer();
	HistorySet hist = new HistorySet();
	/**
	 * セッションを作り直す間だけ true
	 */
	boolean planed_clear;
	private final String agent;
	private final HashMap<Integer, Object[]> prg = new HashMap<Integer, Object[]>();
	private int prg_no;

	SessionData(HttpServletRequest request) {
		agent = request.getHeader("User-Agent");
	}

	/**
	 * @return このデータを作ったリクエストと同じ User-Agent なら true
	 */
	boolean isSame(HttpServletRequest request) {
		String now = request.getHeader("User-Agent");
		// Two missing agents count as the same; one missing and one present do not.
		return agent == null ? now == null : agent.equals(now);
	}

	Forward redirect(URI uri) {
		return new Forward(uri);
	}

	/**
	 * 出力結果を預け、それを指す lanvovia.prg.N へのリダイレクトを返す。
	 */
	synchronized Forward redirect(Page[] pages, Forward fw, RequestParameter req) {
		// Numbers start at 1 and are written in base 36, so the 36th result is lanvovia.prg.10.
		prg.put(++prg_no, new Object[] { pages, fw });
		// resolve replaces the last path segment of the current request path, e.g. /a/b becomes
		// /a/lanvovia.prg.1.
		return new Forward(req.getURI().resolve(TransactionSequencer.SELENE[0] + "."
				+ TransactionSequencer.SELENE[4] + "." + Integer.toString(prg_no, 36)));
	}

	/**
	 * @return 預けた結果がなければ false
	 */
	boolean write(Supervisor sv, int no, DataHolder holder) throws Exception {
		Object[] result;
		// Only the lookup holds the lock; the output is written outside it, so other redirects of
		// the session are not blocked while it runs.
		synchronized (this) {
			result = prg.get(no);
		}
		if (result == null) {
			return false;
		}
		sv.write((Page[]) result[0], false, (Forward) result[1], holder);
		return true;
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		// A planned rebuild keeps the history; any other unbinding starts an empty one.
		if (!planed_clear) {
			hist = new HistorySet();
		}
	}
}
