package lanvovia.tag.list;

/**
 * Here so that the import lanvovia.tag.list.* of a generated SuperPage resolves.
 */
public final class ListTag {
	private ListTag() {
	}
}
