/*
 * Collects a page's text output in memory, then writes it to the response in one go, with the
 * page's charset.
 */
package lanvovia.supervisor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * ページの出力を貯め、まとめてレスポンスに書く。
 */
class CacheWriter extends StringWriter {
	private final Page page;

	/**
	 * Only the page is kept; the other arguments are not stored.
	 */
	CacheWriter(Page page, String mime, RequestParameter param, SessionData data) {
		this.page = page;
	}

	void writeTo(HttpServletResponse res) throws IOException {
		// The encoding must be set before getWriter, or the servlet container ignores it.
		res.setCharacterEncoding(page.getCharset());
		writeTo(res, res.getWriter());
	}

	void writeTo(HttpServletResponse res, PrintWriter out) {
		out.write(toString());
		out.flush();
	}
}
