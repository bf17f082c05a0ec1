/*
 * Base of generated source templates: a subclass supplies the text and getByte fills in its
 * tokens.
 */
package lanvovia.mockup;

import java.nio.charset.StandardCharsets;

/**
 * 生成ソースの出力元。
 */
public abstract class Output {

	/**
	 * #1, #x, #2 を含むソース。
	 */
	protected abstract String getFileByte();

	/**
	 * トークンを置き換えたUTF-8のバイト列。
	 */
	public byte[] getByte(String pkg, String sub, String charset) {
		// Replaces #1, then #x, then #2; for example, #1 with "a.b" turns "package #1;" into
		// "package a.b;".
		String src = getFileByte().replace("#1", pkg).replace("#x", sub).replace("#2", charset);
		return src.getBytes(StandardCharsets.UTF_8);
	}
}
