/*
 * Framework exception carrying only a message.
 */
package lanvovia.supervisor;

/**
 * フレームワークの例外。
 */
public class LanvoviaException extends Exception {
	private static final long serialVersionUID = 1L;

	public LanvoviaException(String msg) {
		super(msg);
	}
}
