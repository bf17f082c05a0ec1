/*
 * Holds the state of the request being handled: the servlet request, the session data, the
 * response and the parsed parameters. It answers ServerInformation from these, and
 * PageServerInformation copies its answers.
 */
package lanvovia.supervisor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 処理中のリクエストの情報。
 */
class DataHolder implements ServerInformation {
	private final Supervisor sv;
	private final HttpServletRequest servlet_request;
	private boolean search_engine_f;
	/**
	 * The fields below are set by other code after construction.
	 */
	SessionData data;
	HttpServletResponse response;
	RequestParameter request;
	/**
	 * リクエスト時にセッションデータがなければ true
	 */
	boolean session_null;

	DataHolder(Supervisor sv, HttpServletRequest request) {
		this.sv = sv;
		servlet_request = request;
	}

	HttpServletRequest getRequest() {
		return servlet_request;
	}

	void setSearchEngine(boolean flag) {
		search_engine_f = flag;
	}

	public String getServerName() {
		return servlet_request.getServerName();
	}

	public String getContextPath() {
		return servlet_request.getContextPath();
	}

	public HistorySet getHistorySet() {
		// data must be set before this is called, or it throws NullPointerException.
		return data.hist;
	}

	public TransactionSequencer getTransactionSequencer() {
		return data.seq;
	}

	public PageFactory getPageFactory() {
		// Taken from the supervisor rather than from the request.
		return sv.getPageFactory();
	}

	public boolean isSearchEngine() {
		return search_engine_f;
	}
}
