/*
 * Test fixture. A static block registers five test pages in a shared PageFactory, with page 1 also
 * under the alias index.html, and each TestSite starts an embedded Jetty server with the given
 * servlet on all paths, reached in-process through a LocalConnector. Pages and Gates report into
 * the static events list, and static knobs (illegal_forward, max_count, entered, hold) steer
 * behaviour; the constructor resets most of them, so tests that share them cannot overlap. Client
 * builds raw HTTP/1.1 requests and keeps the JSESSIONID cookie like a browser.
 */
package lanvovia.supervisor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.http.Cookie;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import lanvovia.Downloadable;
import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.PageException;
import lanvovia.tag.Tag;
import lanvovia.ui.AjaxSupport;

/**
 * A small site run by a Gate in an embedded Jetty, and a client that keeps its session cookie.
 */
public class TestSite {
	static final List<Object> events = new ArrayList<Object>();
	static Forward illegal_forward;
	static int max_count;
	/** When set, Top's input counts entered down, waits for hold and records if localhost is its host. */
	static CountDownLatch entered, hold;

	static {
		System.setProperty("org.eclipse.jetty.LEVEL", "OFF");
		PageLoader.init(2, 1);
		PageFactory fact = PageLoader.getPageFactory();
		// These numbers are the ones in lanvovia.from and to segments, e.g. to.2 means Entry.
		fact.addAlias("index.html", fact.add(1, Top.class));
		fact.add(2, Entry.class);
		fact.add(3, Result.class);
		fact.add(4, Download.class);
		fact.add(5, Repeat.class);
	}

	public static class Gate extends UploadableSupervisor {
		public PageFactory getPageFactory() {
			return PageLoader.getPageFactory();
		}

		public void onError(Throwable e) {
			events.add(e);
		}

		public Forward onIllegalRequest(IllegalRequest ir, RequestParameter req, Page from, Page to) {
			events.add(ir);
			// null unless a test sets it; SiteTest sets a 410 Forward and expects that status.
			return illegal_forward;
		}

		/**
		 * 0 unless a test sets it.
		 */
		public int getRequestMaxCount() {
			return max_count;
		}

		/**
		 * With PRG on, form posts answer 303 to a lanvovia.prg. location.
		 */
		public boolean isPRG() {
			return true;
		}
	}

	/** A Gate that does not take uploads. */
	public static class PlainGate extends Supervisor {
		/**
		 * Delegating to a Gate shares its events and illegal_forward, but this class extends
		 * Supervisor directly, so multipart parsing is not available.
		 */
		private final Gate gate = new Gate();

		public PageFactory getPageFactory() {
			return gate.getPageFactory();
		}

		public void onError(Throwable e) {
			gate.onError(e);
		}

		public Forward onIllegalRequest(IllegalRequest ir, RequestParameter req, Page from, Page to) {
			return gate.onIllegalRequest(ir, req, from, to);
		}

		public int getRequestMaxCount() {
			return 0;
		}

		public boolean isPRG() {
			return true;
		}
	}

	public abstract static class TestPage extends Page {
		String text = "";

		public Forward input(RequestParameter req, Forward fw) throws PageException {
			return fw;
		}

		public void firstOutput(RequestParameter req) {
		}

		public Page output(Page from, RequestParameter req) throws PageException {
			// Each output builds a new html tree holding text as a paragraph; subclasses call this
			// first and then append links.
			html = new Tag(this, "html").add(new Tag(this, "p").add(text));
			return this;
		}

		Tag link(String href, String label) {
			Tag a = new Tag(this, "a").setAttribute("href", href).add(label);
			// Appends to html, so it must be called after output has created the tree.
			html.add(a);
			return a;
		}
	}

	public static class Top extends TestPage {
		int count;

		public AjaxSupport getAjaxSupport() {
			return AjaxSupport.POSTBACK;
		}

		public Forward input(RequestParameter req, Forward fw) throws PageException {
			// hold is read once, so a test replacing hold mid-request does not change the latch
			// this request waits on.
			CountDownLatch wait = hold;
			if (wait != null) {
				entered.countDown();
				try {
					wait.await();
				} catch (InterruptedException e) {
					throw new PageException(e);
				}
				// Recorded after release, so the Boolean reflects the host of the request that was
				// held.
				events.add(req.getSupervisor().isMyHostURI("http://localhost/x"));
			}
			count++;
			return fw;
		}

		public Page output(Page from, RequestParameter req) throws PageException {
			text = "count " + count;
			super.output(from, req);
			link("lanvovia-page.2", "entry");
			link("lanvovia-page.2", "window").setAttribute("target", "_blank");
			// The up link targets Top itself and carries its unique key as lanvovia_a_ajax.
			link("lanvovia-page.1?lanvovia_a_ajax=" + getUniqueKey(), "up");
			link("lanvovia-page.5", "repeat");
			// The lanvovia-http.8080 form becomes an absolute http link on port 8080.
			link("lanvovia-http.8080/index.html", "host");
			events.add(req.getSupervisor().isMyHostURI("/x") + " " + req.getSupervisor().isMyHostURI("http://localhost/x")
					+ " " + req.getSupervisor().isMyHostURI("http://other.example/x"));
			return this;
		}
	}

	public static class Entry extends TestPage {
		String name;
		String file_name;
		byte[] file;

		/**
		 * UploadableSupervisor applies this limit to posts whose from page is Entry.
		 */
		public int getUploadMaxBytes() {
			return 1000;
		}

		public Forward input(RequestParameter req, Forward fw) throws PageException {
			// A missing name becomes empty, which leads to Feedback. For the file item, value 0 is
			// the file name and bytes 0 the content.
			name = req.getItem("name") == null ? "" : req.getItem("name").getValue(0);
			RequestItem item = req.getItem("file");
			file = item == null ? null : item.getBytes(0);
			file_name = item == null ? null : item.getValue(0);
			if (name.isEmpty()) {
				text = "name is required";
				// Returning Feedback shows this page again with the message in text.
				return new Feedback(this);
			} else if ("boom".equals(name)) {
				throw new PageException("boom");
			} else if ("renew".equals(name)) {
				req.newSession();
			} else if ("cookie".equals(name)) {
				fw.addCookie(new Cookie("flavor", "choco"));
			}
			return fw;
		}

		public Page output(Page from, RequestParameter req) throws PageException {
			super.output(from, req);
			// The action resolves to Result, and Tag.write adds the hidden page key to the form.
			html.add(new Tag(this, "form").setAttribute("method", "post").setAttribute("action", "lanvovia-page.3")
					.add(new Tag(this, "input").setAttribute("name", "name"))
					.add(new Tag(this, "input").setAttribute("name", "file")));
			return this;
		}
	}

	public static class Result extends TestPage {
		public boolean isXML() {
			return true;
		}

		public HTTPDate getLastModified() {
			// Fixed millisecond timestamp, so Last-Modified and If-Modified-Since can be compared
			// exactly.
			return new HTTPDate(1000000000000L);
		}

		public Page output(Page from, RequestParameter req) throws PageException {
			if (from instanceof Entry) {
				Entry entry = (Entry) from;
				// Only when reached from Entry; the file bytes are decoded with the platform
				// default charset.
				text = "Hello " + entry.name + (entry.file == null ? "" : " " + entry.file_name + " " + new String(entry.file));
			}
			super.output(from, req);
			link("lanvovia-page.4", "download");
			return this;
		}
	}

	public static class Download extends TestPage implements Downloadable {
		public boolean isNoCache() {
			return false;
		}

		public String getContentType() {
			return "text/plain";
		}

		public InputStream getInputStream() throws IOException {
			// A "fail" entry in events switches this page to throwing IOException.
			if (events.contains("fail")) {
				throw new IOException("fail");
			}
			return new ByteArrayInputStream("file body".getBytes(StandardCharsets.UTF_8));
		}
	}

	public static class Repeat extends TestPage {
		public boolean isCheckRepeatSameRequest() {
			return true;
		}
	}

	final Server server = new Server();
	final LocalConnector connector = new LocalConnector(server);

	TestSite(Servlet gate) throws Exception {
		server.addConnector(connector);
		// SESSIONS enables HttpSession, which the session-bound links need.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(gate), "/*");
		server.setHandler(context);
		server.start();
		// The statics are reset after start so each test begins with no events, no forced forward,
		// no count limit and no hold.
		events.clear();
		illegal_forward = null;
		max_count = 0;
		hold = null;
	}

	/** A browser: keeps the session cookie. */
	class Client {
		String cookie;

		HttpTester.Response send(String method, String uri, String headers, String body) throws Exception {
			// Host is set to localhost for every request. Content-Length counts UTF-8 bytes, not
			// characters.
			String raw = method + " " + uri + " HTTP/1.1\r\nHost: localhost\r\n" + headers
					+ (cookie == null ? "" : "Cookie: JSESSIONID=" + cookie + "\r\n")
					+ (body == null ? "" : "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n")
					+ "\r\n" + (body == null ? "" : body);
			HttpTester.Response res = HttpTester.parseResponse(connector.getResponse(ByteBuffer.wrap(raw.getBytes(StandardCharsets.UTF_8))));
			for (String set : res.getValuesList("Set-Cookie")) {
				if (set.startsWith("JSESSIONID=")) {
					// Takes the value between JSESSIONID= (11 characters) and the first ";".
					cookie = set.substring(11, set.indexOf(';'));
				}
			}
			return res;
		}

		HttpTester.Response get(String uri) throws Exception {
			return send("GET", uri, "", null);
		}

		/** Posts a form and follows the PRG redirect. */
		HttpTester.Response post(String uri, String body) throws Exception {
			HttpTester.Response res = send("POST", uri, "Content-Type: application/x-www-form-urlencoded\r\n", body);
			// Only a 303 is followed, and only once.
			return res.getStatus() == 303 ? get(res.get("Location")) : res;
		}
	}

	/** The first match of group 1 of regex in text. */
	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// null when nothing matches, so a later use of the result fails the test.
		return m.find() ? m.group(1) : null;
	}
}
