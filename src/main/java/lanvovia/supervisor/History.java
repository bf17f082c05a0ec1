/*
 * Records the pages shown in one browser window, oldest first. add appends a page, first removing
 * the entries from its newest earlier visit onward when the page asks for that. The lookups match
 * IDs with ==. The lock serves callers that need a window held across several calls, and it is
 * separate from the monitor.
 */
package lanvovia.supervisor;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import lanvovia.Page;

/**
 * 一つのウィンドウで表示したページの履歴。
 */
class History {
	private final ArrayList<Page> pages = new ArrayList<Page>();
	private final ReentrantLock lock = new ReentrantLock();

	synchronized void add(Page page) {
		// Skips pages that refuse history and the page that is already last, so repeated output
		// adds no duplicate.
		if (!page.isAllowHistoryAdd() || !pages.isEmpty() && pages.get(pages.size() - 1) == page) {
			return;
		}
		if (page.isHistoryClear()) {
			for (int i = pages.size() - 1; i >= 0; i--) {
				if (pages.get(i).getID() == page.getID()) {
					// For example, with [A, B, C] and a new A instance, the list becomes just the
					// new A; with [A, B, C] and a new B, it becomes [A, B].
					pages.subList(i, pages.size()).clear();
					break;
				}
			}
		}
		pages.add(page);
	}

	/**
	 * @return id の最新のページ、なければ null
	 */
	synchronized Page getPage(PageID id) {
		Page[] all = getAllPage(id);
		return all.length == 0 ? null : all[0];
	}

	/**
	 * @return id のページ、新しい順
	 */
	synchronized Page[] getAllPage(PageID id) {
		ArrayList<Page> ret = new ArrayList<Page>();
		// Walks from the end, so the result is newest first.
		for (int i = pages.size() - 1; i >= 0; i--) {
			if (pages.get(i).getID() == id) {
				ret.add(pages.get(i));
			}
		}
		return ret.toArray(new Page[0]);
	}

	/**
	 * Matches by instance key, not by ID, so two instances of one page type are told apart.
	 */
	synchronized Page getBrowsingPage(String ukey) {
		for (Page page : pages) {
			if (page.getUniqueKey().equals(ukey)) {
				return page;
			}
		}
		return null;
	}

	void lock() {
		lock.lock();
	}

	void unlock() {
		lock.unlock();
	}
}
