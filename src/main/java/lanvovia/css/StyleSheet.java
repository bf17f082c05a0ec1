package lanvovia.css;

/**
 * Here so that the import lanvovia.css.* of a generated SuperPage resolves.
 */
public final class StyleSheet {
	private StyleSheet() {
	}
}
