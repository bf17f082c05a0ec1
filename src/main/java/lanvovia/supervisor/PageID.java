/*
 * Identifies a page type: number, class and owning factory. Instances are made only within this
 * package, one per registration, so == compares them.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * ページの種類。種類ごとに一つなので == で比べる。
 */
public class PageID {
	private final int no;
	private final Class<? extends Page> cls;
	private final PageFactory fact;

	/**
	 * Closure.CLOSE uses null for both class and factory.
	 */
	PageID(int no, Class<? extends Page> cls, PageFactory fact) {
		this.no = no;
		this.cls = cls;
		this.fact = fact;
	}

	public PageFactory getPageFactory() {
		return fact;
	}

	public int getNo() {
		return no;
	}

	Class<? extends Page> getPageClass() {
		return cls;
	}

	public String toString() {
		// For example, "3:Result", or "-2147483648:" for CLOSE.
		return no + ":" + (cls == null ? "" : cls.getSimpleName());
	}
}
