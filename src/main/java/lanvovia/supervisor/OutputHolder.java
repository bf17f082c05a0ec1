/*
 * Runs the output step for a forward and keeps its results. call resolves the target page, sets
 * its history key and server information, runs firstOutput once per instance, then output. It
 * records the page in the window's history and, for Ajax, renders the body to a string. Results
 * are read afterwards through getPage and getPostBack.
 */
package lanvovia.supervisor;

import java.io.StringWriter;

import lanvovia.Page;

/**
 * 遷移先のページの出力を呼び、結果を持つ。
 */
class OutputHolder {
	private final boolean ajax_f;
	private final int hist_key;
	private final Page from;
	private final Forward fw;
	private final RequestParameter req;
	private final SessionData data;
	private Page[] result;
	private String postback;

	OutputHolder(boolean ajax_f, int hist_key, Page from, Forward fw, RequestParameter req,
			SessionData data) {
		this.ajax_f = ajax_f;
		this.hist_key = hist_key;
		this.from = from;
		this.fw = fw;
		this.req = req;
		this.data = data;
	}

	void call() {
		try {
			Page page = fw.getPage(from);
			page.setHistoryKey(hist_key);
			page.setPageServerInformation(Supervisor.getPageServerInformation());
			// The initialized flag stays on the pooled instance, so firstOutput runs only before
			// that instance's first output.
			if (!page.isInitialized()) {
				page.firstOutput(req);
				page.setInitialized(true);
			}
			Page body = page.output(from, req);
			// A null from output means the page is its own body.
			if (body == null) {
				body = page;
			}
			// Makes sure the window's History exists before get, which would otherwise return
			// null.
			data.hist.forceNewNo(hist_key);
			data.hist.get(hist_key).add(page);
			if (ajax_f) {
				StringWriter w = new StringWriter();
				body.write(w);
				postback = w.toString();
			}
			result = new Page[] { page, body };
		} catch (Exception e) {
			Option.debug(e);
		}
	}

	/**
	 * @return 出力したページとその本体、失敗したなら null
	 */
	Page[] getPage() {
		return result;
	}

	/**
	 * @return AJAX で出力した本体の HTML
	 */
	String getPostBack() {
		return postback;
	}
}
