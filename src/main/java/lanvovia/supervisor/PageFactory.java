/*
 * Creates and pools page instances by page number, and maps alias names to page IDs. Numbers 0, -1
 * and -2 are set up by the constructor for the empty page and the JSON page. getPage by number
 * refills the pool when it runs low; returnPage puts an instance back. getPage by URI parses an
 * optional history key from an alias name before the alias lookup.
 */
package lanvovia.supervisor;

import java.util.ArrayList;
import java.util.HashMap;

import lanvovia.Page;
import lanvovia.dyna.JsonPage;

/**
 * ページの種類ごとにインスタンスをプールする。
 */
public class PageFactory {
	/**
	 * Head and middle marks of an alias name that carries a history key, built from
	 * TransactionSequencer.SELENE.
	 */
	private static final String ALIAS_HEAD = TransactionSequencer.SELENE[5] + ".";
	private static final String ALIAS_MARK = "." + TransactionSequencer.SELENE[6] + ".";
	/**
	 * true なら全てのリクエストに 418 を返す
	 */
	public boolean teapot_f;
	/**
	 * Refill threshold: a pool below this size is refilled.
	 */
	private final int min;
	/**
	 * How many instances one refill makes.
	 */
	private final int add;
	private final HashMap<Integer, PageID> ids = new HashMap<Integer, PageID>();
	private final HashMap<PageID, ArrayList<Page>> pool = new HashMap<PageID, ArrayList<Page>>();
	private final HashMap<String, PageID> alias = new HashMap<String, PageID>();

	PageFactory(int min, int add) {
		this.min = min;
		this.add = add;
		// Reserved numbers; a later add with the same number replaces the entry.
		add(0, NullPage.class);
		add(-1, JsonPage.class);
		add(-2, JsonPage.class);
	}

	public synchronized PageID add(int no, Class<? extends Page> cls) {
		// Adding a number again makes a new PageID and an empty pool, so old instances no longer
		// match by ==.
		PageID id = new PageID(no, cls, this);
		ids.put(no, id);
		pool.put(id, new ArrayList<Page>());
		return id;
	}

	public synchronized void addAlias(String name, PageID id) {
		alias.put(name, id);
	}

	private Page make(PageID id) {
		try {
			Page page = id.getPageClass().newInstance();
			page.setID(id);
			page.init();
			return page;
		} catch (Exception e) {
			// Any reflection or init failure becomes an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return 未登録の番号なら null
	 */
	public synchronized Page getPage(int no) {
		PageID id = ids.get(no);
		if (id == null) {
			return null;
		}
		ArrayList<Page> list = pool.get(id);
		// For example, with min 2 and add 3, a pool of 1 grows to 4 and one is taken out, leaving
		// 3.
		if (list.size() < min) {
			for (int i = 0; i < add; i++) {
				list.add(make(id));
			}
		}
		// If add is 0 and the pool is empty, a new instance is made and not pooled.
		return list.isEmpty() ? make(id) : list.remove(list.size() - 1);
	}

	public synchronized void returnPage(Page page) {
		// Pages without an ID, or with an ID no longer in the map, are dropped.
		if (page != null && page.getID() != null && pool.containsKey(page.getID())) {
			pool.get(page.getID()).add(page);
		}
	}

	public Page getNullPage() {
		return getPage(0);
	}

	/**
	 * 最後のセグメントが指すエイリアス。hk.K.alias. の K は to_histry になる。
	 * 
	 * @return エイリアスでなければ null
	 */
	public AliasData getPage(String uri) {
		String name = TransactionSequencer.lastSegment(uri);
		Integer hk = null;
		int mark = name.indexOf(ALIAS_MARK);
		// The name must start with the head and hold the mark after position 0, in the form head,
		// K, mark, alias.
		if (name.startsWith(ALIAS_HEAD) && mark > 0) {
			try {
				// K is base 36; for example, "z" gives history key 35. A bad K makes the whole
				// name not an alias.
				hk = Integer.parseInt(name.substring(ALIAS_HEAD.length(), mark), 36);
				name = name.substring(mark + ALIAS_MARK.length());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		PageID id;
		synchronized (this) {
			id = alias.get(name);
		}
		// This takes an instance out of the pool; the caller owns it.
		return id == null ? null : new AliasData(getPage(id.getNo()), hk);
	}

	public boolean isAlias(String uri) {
		AliasData data = getPage(uri);
		if (data == null) {
			return false;
		}
		// Returns the instance that the lookup took, since only a yes or no is wanted.
		returnPage(data.page);
		return true;
	}
}
