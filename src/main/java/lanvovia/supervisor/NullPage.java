/*
 * Empty origin page, registered as number 0, that passes input through and outputs itself.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * 遷移元のない時の空のページ (番号 0)。
 */
class NullPage extends Page implements Null {
	public Forward input(RequestParameter req, Forward fw) {
		return fw;
	}

	public void firstOutput(RequestParameter req) {
	}

	public Page output(Page from, RequestParameter req) {
		return this;
	}
}
