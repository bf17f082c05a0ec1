/*
 * Thrown by page methods when handling of the request cannot go on; it wraps either a message or a
 * cause.
 */
package lanvovia;

/**
 * ページ処理を継続できない時の例外。
 */
public class PageException extends Exception {
	private static final long serialVersionUID = 1L;

	public PageException(String msg) {
		super(msg);
	}

	public PageException(Throwable e) {
		super(e);
	}
}
