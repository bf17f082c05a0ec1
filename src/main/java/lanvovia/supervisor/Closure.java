/*
 * Models popup transitions, with CLOSE as the target page ID that closes the popup.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * ポップアップの遷移。
 */
public class Closure extends Feedback {
	/**
	 * ポップアップを閉じる遷移先
	 */
	public static final PageID CLOSE = new PageID(Integer.MIN_VALUE, null, null);

	public Closure(Page page) {
		super(page);
	}

	static boolean isClosure(Page from, Page to, RequestParameter req) {
		// A popup type on either page is enough; both pages need not have one.
		return from.getPopupType() != null || to.getPopupType() != null;
	}
}
