package example.page;

import example.SuperPage;
import lanvovia.Page;
import lanvovia.PageException;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.Tag;
import lanvovia.tag.form.NameDefine;
import lanvovia.ui.AjaxSupport;

/**
 * Top page: a link to Entry and an Ajax counter.
 */
public class Top extends SuperPage {
	/**
	 * Held per page instance, so each pooled instance keeps its own count.
	 */
	private int count;

	public NameDefine[] inspectName(Page page, String... exclude) {
		return new NameDefine[0];
	}

	public Forward inputMain(RequestParameter req, Forward fw) throws PageException {
		// Raised on every input to this page, whatever the request carries.
		count++;
		return fw;
	}

	public Page outputMain(Page from, RequestParameter req) throws PageException {
		Tag body = new Tag(this, "body");
		body.add(new Tag(this, "h1").add("Top"));
		body.add(new Tag(this, "p").add(new Tag(this, "a").setAttribute("href", "lanvovia-page.2").add("Entry")));
		body.add(new Tag(this, "p").add("count: " + count + " ")
			.add(new Tag(this, "a").setAttribute("href", "lanvovia-page.1?lanvovia_a_ajax=" + getUniqueKey()).add("count up")));
		html = new Tag(this, "html").add(new Tag(this, "head").add(new Tag(this, "title").add("Top"))).add(body);
		return null;
	}

	public void firstOutputMain(RequestParameter req) throws PageException {
	}

	public AjaxSupport getAjaxSupport() {
		return AjaxSupport.POSTBACK;
	}
}
