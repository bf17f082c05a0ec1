/*
 * Serves the greeting text as a plain-text file download. outputMain copies the greeting from a
 * Result page it is reached from and returns null. getInputStream later marks the response as an
 * attachment named hello.txt, when a response has been set, and returns the greeting as UTF-8
 * bytes.
 */
package example.page;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import example.SuperPage;
import lanvovia.Downloadable;
import lanvovia.Page;
import lanvovia.PageException;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.form.NameDefine;

/**
 * Download page: the greeting as a text file.
 */
public class Download extends SuperPage implements Downloadable {
	/**
	 * Kept between requests so the download repeats the last greeting copied from Result, or
	 * "Hello!" if none was copied.
	 */
	private String greeting = "Hello!";

	public NameDefine[] inspectName(Page page, String... exclude) {
		return new NameDefine[0];
	}

	public Forward inputMain(RequestParameter req, Forward fw) throws PageException {
		return fw;
	}

	public Page outputMain(Page from, RequestParameter req) throws PageException {
		// Only a Result origin carries a greeting; any other origin leaves the current value
		// unchanged.
		if (from instanceof Result) {
			greeting = ((Result) from).greeting;
		}
		return null;
	}

	public void firstOutputMain(RequestParameter req) throws PageException {
	}

	public String getContentType() {
		return "text/plain; charset=UTF-8";
	}

	public InputStream getInputStream() throws IOException {
		// Without a response the header is skipped, but the bytes are still returned.
		if (response != null) {
			response.setHeader("Content-Disposition", "attachment; filename=hello.txt");
		}
		// For example, "Hello!" gives six bytes, and each non-ASCII character gives two to four.
		return new ByteArrayInputStream(greeting.getBytes(StandardCharsets.UTF_8));
	}
}
