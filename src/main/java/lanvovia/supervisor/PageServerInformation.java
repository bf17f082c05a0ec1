/*
 * Snapshot of a DataHolder's server information that a page keeps after the request. The
 * constructor reads each value once; the history set, sequencer and factory are held as the same
 * object references the holder returned.
 */
package lanvovia.supervisor;

/**
 * ページが持つ ServerInformation の写し。
 */
public class PageServerInformation implements ServerInformation {
	private final String server_name;
	private final String context_path;
	private final HistorySet hist;
	private final TransactionSequencer seq;
	private final PageFactory fact;
	private final boolean search_engine_f;

	/**
	 * The holder's session data must be set, or reading its history set throws.
	 */
	PageServerInformation(DataHolder holder) {
		server_name = holder.getServerName();
		context_path = holder.getContextPath();
		hist = holder.getHistorySet();
		seq = holder.getTransactionSequencer();
		fact = holder.getPageFactory();
		search_engine_f = holder.isSearchEngine();
	}

	public String getServerName() {
		return server_name;
	}

	public String getContextPath() {
		return context_path;
	}

	public HistorySet getHistorySet() {
		return hist;
	}

	public TransactionSequencer getTransactionSequencer() {
		return seq;
	}

	public PageFactory getPageFactory() {
		return fact;
	}

	public boolean isSearchEngine() {
		return search_engine_f;
	}
}
