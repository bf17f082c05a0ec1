/*
 * Pairs the page an alias resolved to with the history key the alias name gave, or null when it
 * gave none.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * エイリアスの指すページ。
 */
class AliasData {
	final Page page;
	final Integer to_histry;

	AliasData(Page page, Integer to_histry) {
		this.page = page;
		this.to_histry = to_histry;
	}
}
