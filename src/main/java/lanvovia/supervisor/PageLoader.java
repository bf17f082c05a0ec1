package lanvovia.supervisor;

/**
 * サイトのページファクトリーを持つ。
 */
public class PageLoader {
	private static PageFactory fact;

	/**
	 * @param min プールのページ数がこれを下回ると
	 * @param add この数だけ補充する
	 */
	public static void init(int min, int add) {
		fact = new PageFactory(min, add);
	}

	public static PageFactory getPageFactory() {
		return fact;
	}
}
