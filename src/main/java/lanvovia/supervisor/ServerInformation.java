/*
 * Gives the supervisor package the server name, context path, session history and sequencer, page
 * factory and a search-engine flag.
 */
package lanvovia.supervisor;

/**
 * リクエストを受けたサーバーの情報。
 */
interface ServerInformation {
	String getServerName();

	String getContextPath();

	HistorySet getHistorySet();

	TransactionSequencer getTransactionSequencer();

	PageFactory getPageFactory();

	boolean isSearchEngine();
}
