/*
 * Shows a form that asks for a name and checks it on submit. inputMain reads the first "name"
 * value: if it is empty or missing, it stores an error message and returns a Feedback that outputs
 * this same page again. Otherwise it stores the name, clears the message and keeps the given
 * forward. outputMain rebuilds the page tree each time, with the message shown above the form
 * while it is set.
 */
package example.page;

import example.SuperPage;
import lanvovia.Page;
import lanvovia.PageException;
import lanvovia.supervisor.Feedback;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestItem;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.Tag;
import lanvovia.tag.form.NameDefine;

/**
 * Entry page: a form that asks for a name.
 */
public class Entry extends SuperPage {
	/**
	 * Public so that Result can read it when Entry is its origin; it is set only after input
	 * passed the check.
	 */
	public String name;
	private String message;

	public NameDefine[] inspectName(Page page, String... exclude) {
		return new NameDefine[0];
	}

	public Forward inputMain(RequestParameter req, Forward fw) throws PageException {
		// The item is null when the request has no "name" field at all, as on a first visit.
		RequestItem item = req.getItem("name");
		String value = item == null ? null : item.getValue(0);
		if (value == null || value.isEmpty()) {
			message = "name is required";
			// Feedback holds this very instance, so the message set just above is still there when
			// the page is output again.
			return new Feedback(this);
		}
		name = value;
		message = null;
		return fw;
	}

	public Page outputMain(Page from, RequestParameter req) throws PageException {
		Tag body = new Tag(this, "body").add(new Tag(this, "h1").add("Entry"));
		if (message != null) {
			body.add(new Tag(this, "p").add(message));
		}
		// The form posts to page number 3, which PageType registers as Result.
		body.add(new Tag(this, "form").setAttribute("method", "post").setAttribute("action", "lanvovia-page.3")
			.add(new Tag(this, "input").setAttribute("type", "text").setAttribute("name", "name"))
			.add(new Tag(this, "input").setAttribute("type", "submit").setAttribute("value", "OK")));
		// Assigning html lets Page.write render the tree and lets Page.reflect find the "name"
		// input.
		html = new Tag(this, "html").add(new Tag(this, "head").add(new Tag(this, "title").add("Entry"))).add(body);
		return null;
	}

	public void firstOutputMain(RequestParameter req) throws PageException {
	}
}
