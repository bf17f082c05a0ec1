/*
 * Forward back to a given page instance, so that the same page is output again.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * 同じページをもう一度出力する。
 */
public class Feedback extends Forward {
	private final Page page;

	public Feedback(Page page) {
		// new_f is false and the session is kept.
		super(page.getID(), false, false);
		this.page = page;
	}

	public Page getPage(Page from) {
		// Ignores the origin and always returns the instance given at construction.
		return page;
	}
}
