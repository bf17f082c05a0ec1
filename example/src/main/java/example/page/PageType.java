/*
 * Registers the example site's four page classes under numbers 1 to 4 in the shared page factory,
 * and makes "index.html" and the empty name aliases of Top.
 */
package example.page;

import lanvovia.supervisor.PageFactory;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.PageLoader;

/**
 * The pages of the example site.
 */
public class PageType {

	public static void init() {
		// PageLoader.init must run first, because until then getPageFactory returns null.
		PageFactory fact = PageLoader.getPageFactory();
		PageID top = fact.add(1, Top.class);
		fact.add(2, Entry.class);
		fact.add(3, Result.class);
		fact.add(4, Download.class);
		fact.addAlias("index.html", top);
		fact.addAlias("", top);
	}
}
