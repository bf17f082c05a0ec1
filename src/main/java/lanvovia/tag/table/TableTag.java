package lanvovia.tag.table;

/**
 * Here so that the import lanvovia.tag.table.* of a generated SuperPage resolves.
 */
public final class TableTag {
	private TableTag() {
	}
}
