/*
 * Runs a page's input with that page and its request published in thread-locals, so code called
 * during input can reach them through getCurrentPage and getCurrentRequestParameter. Both are
 * removed in finally, even when input throws. It also checks free heap against a floor read by
 * doStart.
 */
package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.PageException;

/**
 * ページの input を実行し、実行中のページとリクエストをスレッドに置く。
 */
class SandBox {
	private static final ThreadLocal<Page> current_page = new ThreadLocal<Page>();
	private static final ThreadLocal<RequestParameter> current_req = new ThreadLocal<RequestParameter>();
	private static long free_memory;

	/**
	 * 空きメモリの下限 (システムプロパティ lanvovia.free_memory、バイト) を読む。
	 */
	static void doStart() {
		// The property is read only here, so doStart must run again before a changed value takes
		// effect.
		free_memory = Long.getLong("lanvovia.free_memory", 0);
	}

	static boolean isSafeFreeMemory() {
		Runtime rt = Runtime.getRuntime();
		// Headroom is heap not yet claimed (max - total) plus free space in claimed heap. Example:
		// max 512 MB, total 200 MB and free 50 MB give 362 MB.
		return rt.maxMemory() - rt.totalMemory() + rt.freeMemory() >= free_memory;
	}

	static Forward input(Page page, RequestParameter req, Forward fw) throws PageException {
		current_page.set(page);
		current_req.set(req);
		try {
			Forward ret = page.input(req, fw);
			// A null from input means keep the forward that was passed in.
			return ret == null ? fw : ret;
		} finally {
			current_page.remove();
			current_req.remove();
		}
	}

	static Page getCurrentPage() {
		return current_page.get();
	}

	static RequestParameter getCurrentRequestParameter() {
		return current_req.get();
	}
}
