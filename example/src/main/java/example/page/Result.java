/*
 * Greets the name submitted on Entry and links to the download and top pages. When its origin is
 * an Entry, outputMain builds "Hello, <name>!" from that page's public field. It then rebuilds the
 * HTML tree that Page.write renders.
 */
package example.page;

import example.SuperPage;
import lanvovia.Page;
import lanvovia.PageException;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.Tag;
import lanvovia.tag.form.NameDefine;

/**
 * Result page: greets the name given on Entry.
 */
public class Result extends SuperPage {
	/**
	 * Public so that Download can copy it; it keeps its last value when the page is output again
	 * from some other origin.
	 */
	public String greeting = "Hello!";

	public NameDefine[] inspectName(Page page, String... exclude) {
		return new NameDefine[0];
	}

	public Forward inputMain(RequestParameter req, Forward fw) throws PageException {
		return fw;
	}

	public Page outputMain(Page from, RequestParameter req) throws PageException {
		if (from instanceof Entry) {
			// For example, the name "Ann" gives "Hello, Ann!".
			greeting = "Hello, " + ((Entry) from).name + "!";
		}
		Tag body = new Tag(this, "body").add(new Tag(this, "h1").add(greeting));
		// Number 4 is Download and number 1 is Top, as registered in PageType.
		body.add(new Tag(this, "p").add(new Tag(this, "a").setAttribute("href", "lanvovia-page.4").add("Download")));
		body.add(new Tag(this, "p").add(new Tag(this, "a").setAttribute("href", "lanvovia-page.1").add("Top")));
		html = new Tag(this, "html").add(new Tag(this, "head").add(new Tag(this, "title").add("Result"))).add(body);
		return null;
	}

	public void firstOutputMain(RequestParameter req) throws PageException {
	}
}
