/*
 * A small HTML tree. Each Tag has a name, attributes in insertion order, and children that are
 * Tags or text, and write serializes the tree recursively. Text and ordinary attribute values are
 * escaped, while href, src and action values go through Supervisor.makeWithSessionURI, which turns
 * the page's link notation into real URIs. Every form gets a hidden lanvovia_page_ukey input with
 * the page's unique key ahead of its own children.
 */
package lanvovia.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lanvovia.Page;
import lanvovia.supervisor.LanvoviaException;
import lanvovia.supervisor.Supervisor;

/**
 * HTML のタグ。
 */
public class Tag {
	/**
	 * Void elements: they are written without children or a closing tag, so children added to them
	 * are dropped.
	 */
	private static final List<String> EMPTY = Arrays.asList("br", "hr", "img", "input", "link", "meta");
	private static final List<String> URI_ATTR = Arrays.asList("href", "src", "action");
	private final Page page;
	private final String name;
	private final Map<String, Object> attr = new LinkedHashMap<String, Object>();
	private final List<Object> child = new ArrayList<Object>();

	public Tag(Page page, String name) {
		this.page = page;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Page getAssignedPage() {
		return page;
	}

	public String getAttributeToString(String key) {
		Object value = attr.get(key);
		// null both for an absent key and for a null value.
		return value == null ? null : value.toString();
	}

	public Tag setAttribute(String key, Object value) {
		attr.put(key, value);
		return this;
	}

	/**
	 * @param tag Tag か、エスケープされる文字列
	 */
	public Tag add(Object tag) {
		child.add(tag);
		return this;
	}

	/**
	 * この木に name 属性が name のタグがあれば true。
	 */
	public boolean hasName(String name) {
		// Checks this tag first, then its child tags depth-first; text children are skipped.
		if (name.equals(getAttributeToString("name"))) {
			return true;
		}
		for (Object c : child) {
			if (c instanceof Tag && ((Tag) c).hasName(name)) {
				return true;
			}
		}
		return false;
	}

	private static String escape(String text) {
		// "&" is replaced first so the entities made by later steps are not escaped again. Single
		// quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void write(Writer w) throws IOException, LanvoviaException {
		w.write("<" + name);
		for (Map.Entry<String, Object> e : attr.entrySet()) {
			// Attributes whose value is null are left out entirely.
			if (e.getValue() != null) {
				String value = e.getValue().toString();
				value = URI_ATTR.contains(e.getKey())
						? Supervisor.makeWithSessionURI(value, page.getCharset(), this) : escape(value);
				w.write(" " + e.getKey() + "=\"" + value + "\"");
			}
		}
		if (EMPTY.contains(name)) {
			// XML pages get the self-closing form, e.g. <br />; other pages get <br>.
			w.write(page.isXML() ? " />" : ">");
			return;
		}
		w.write(">");
		if ("form".equals(name)) {
			// The hidden key is written before the form's own children.
			new Tag(page, "input").setAttribute("type", "hidden").setAttribute("name", "lanvovia_page_ukey")
					.setAttribute("value", page.getUniqueKey()).write(w);
		}
		for (Object c : child) {
			if (c instanceof Tag) {
				((Tag) c).write(w);
			} else {
				// String.valueOf turns a null child into the text "null".
				w.write(escape(String.valueOf(c)));
			}
		}
		w.write("</" + name + ">");
	}
}
