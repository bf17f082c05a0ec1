/*
 * Origin page for requests that arrive by alias: stays out of history and accepts any request.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * エイリアスへのリクエストの遷移元。
 */
class NullPage4Alias extends Page {
	public Forward input(RequestParameter req, Forward fw) {
		return fw;
	}

	public void firstOutput(RequestParameter req) {
	}

	public Page output(Page from, RequestParameter req) {
		return this;
	}

	public boolean isAllowHistoryAdd() {
		return false;
	}

	/**
	 * Accepts every request name, unlike the base check.
	 */
	public Page reflect(RequestParameter req) {
		return this;
	}
}
