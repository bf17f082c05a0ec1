/*
 * Drives TestSite through Jetty's LocalConnector to check multipart uploads, streamed downloads
 * and response headers. Each test starts a site with a given servlet, which fetches the top alias
 * once so the client holds a session cookie, and @After stops the server. The checks cover size
 * limits and status codes, gzip against Accept-Encoding and HTTP/1.0, Last-Modified and
 * If-Modified-Since, the XHTML content type by Accept and User-Agent, and cookies added to a
 * forward.
 */
package lanvovia.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.http.HttpTester;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 7, 8 and 9: uploads, downloads and the response rules, through a Gate in Jetty.
 */
public class ResponseTest {
	TestSite site;
	TestSite.Client client;

	void start(javax.servlet.Servlet gate) throws Exception {
		site = new TestSite(gate);
		client = site.new Client();
		// This first request creates the session that lanvovia.from links require.
		client.get("/index.html");
	}

	@After
	public void stop() throws Exception {
		site.server.stop();
	}

	static String gunzip(HttpTester.Response res) throws IOException {
		assertEquals("gzip", res.get("Content-Encoding"));
		// The \z delimiter reads the whole decompressed stream as one token.
		return new Scanner(new GZIPInputStream(new ByteArrayInputStream(res.getContentBytes()))).useDelimiter("\\z").next();
	}

	HttpTester.Response upload(String file) throws Exception {
		// Visits Entry (page 2) to get its form's hidden page key, then posts a multipart body
		// with boundary XX to Result (page 3) holding the key, a name field and a file part named
		// a.txt.
		String ukey = TestSite.find("value=\"([^\"]*)\"", client.get("/lanvovia.from.1.0.to.2.0").getContent());
		String part = "--XX\r\nContent-Disposition: form-data; name=\"";
		return client.send("POST", "/lanvovia.from.2.0.to.3.0", "Content-Type: multipart/form-data; boundary=XX\r\n",
				part + "lanvovia_page_ukey\"\r\n\r\n" + ukey + "\r\n" + part + "name\"\r\n\r\nAmy\r\n" + part
						+ "file\"; filename=\"a.txt\"\r\n\r\n" + file + "\r\n--XX--\r\n");
	}

	@Test
	public void uploadReachesPage() throws Exception {
		start(new TestSite.Gate());
		HttpTester.Response res = upload("file data");
		assertEquals(303, res.getStatus());
		assertTrue(client.get(res.get("Location")).getContent().contains("Hello Amy a.txt file data"));
		// 1000 characters plus the rest of the body exceed Entry's 1000-byte limit, giving 413 and
		// exactly one recorded exception.
		assertEquals(413, upload(new String(new char[1000])).getStatus());
		assertEquals(1, TestSite.events.stream().filter(e -> e instanceof Exception).count());
		// After the oversized post the session still works: the next visit records no
		// IllegalRequest.
		client.get("/lanvovia.from.1.0.to.2.0");
		assertTrue(TestSite.events.toString(), TestSite.events.stream().noneMatch(e -> e instanceof Supervisor.IllegalRequest));
	}

	@Test
	public void plainSupervisorRefusesUpload() throws Exception {
		start(new TestSite.PlainGate());
		// A plain Supervisor answers the same multipart post with 422.
		assertEquals(422, upload("file data").getStatus());
	}

	@Test
	public void downloadIsStreamedAndGzipped() throws Exception {
		start(new TestSite.Gate());
		// Page 4 is Download: its stream is gzipped because gzip is accepted, and served with the
		// page's content type.
		HttpTester.Response res = client.send("GET", "/lanvovia.from.1.0.to.4.0", "Accept-Encoding: gzip\r\n", null);
		assertEquals("text/plain", res.get("Content-Type"));
		assertEquals("file body", gunzip(res));
		// Without Accept-Encoding the same body comes back uncompressed.
		assertEquals("file body", client.get("/lanvovia.from.4.0.to.4.0").getContent());
		// This marker makes Download.getInputStream throw, which must give 500 and pass the
		// IOException to onError as the last event.
		TestSite.events.add("fail");
		assertEquals(500, client.get("/lanvovia.from.1.0.to.4.0").getStatus());
		assertTrue(TestSite.events.get(TestSite.events.size() - 1) instanceof IOException);
	}

	@Test
	public void cachingHeadersAndNotModified() throws Exception {
		start(new TestSite.Gate());
		HttpTester.Response res = client.get("/lanvovia.from.1.0.to.3.0");
		assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", res.get("Last-Modified"));
		assertNull(res.get("Pragma"));
		// A date equal to Last-Modified gives 304; one second earlier gives 200.
		assertEquals(304, client.send("GET", "/lanvovia.from.3.0.to.3.0",
				"If-Modified-Since: Sun, 09 Sep 2001 01:46:40 GMT\r\n", null).getStatus());
		assertEquals(200, client.send("GET", "/lanvovia.from.3.0.to.3.0",
				"If-Modified-Since: Sun, 09 Sep 2001 01:46:39 GMT\r\n", null).getStatus());
		assertEquals("no-cache", client.get("/index.html").get("Pragma"));
	}

	@Test
	public void gzipFollowsAcceptEncoding() throws Exception {
		start(new TestSite.Gate());
		// gzip anywhere in the list is enough.
		assertTrue(gunzip(client.send("GET", "/index.html", "Accept-Encoding: deflate, gzip\r\n", null)).startsWith("<html>"));
		// q=0 refuses gzip, so no Content-Encoding is set.
		assertNull(client.send("GET", "/index.html", "Accept-Encoding: gzip;q=0\r\n", null).get("Content-Encoding"));
		// A raw HTTP/1.0 request bypasses Client; gzip is not applied even though it is accepted.
		HttpTester.Response res = HttpTester.parseResponse(site.connector.getResponse(ByteBuffer.wrap(
				"GET /index.html HTTP/1.0\r\nAccept-Encoding: gzip\r\n\r\n".getBytes())));
		assertEquals(200, res.getStatus());
		assertNull(res.get("Content-Encoding"));
	}

	@Test
	public void xhtmlForXmlPagesThatAcceptIt() throws Exception {
		start(new TestSite.Gate());
		String uri = "/lanvovia.from.1.0.to.3.0";
		// Result is an XML page: XHTML when accepted, text/html when refused with q=0, and XHTML
		// for a mobile User-Agent on a fresh client. The non-XML top page stays text/html.
		assertTrue(client.send("GET", uri, "Accept: text/html, application/xhtml+xml\r\n", null).get("Content-Type")
				.startsWith("application/xhtml+xml"));
		assertTrue(client.send("GET", uri, "Accept: application/xhtml+xml;q=0\r\n", null).get("Content-Type")
				.startsWith("text/html"));
		assertTrue(site.new Client().send("GET", uri, "User-Agent: DoCoMo/2.0\r\n", null).get("Content-Type")
				.startsWith("application/xhtml+xml"));
		assertTrue(client.get("/index.html").get("Content-Type").startsWith("text/html"));
	}

	@Test
	public void forwardCarriesCookies() throws Exception {
		start(new TestSite.Gate());
		String ukey = TestSite.find("value=\"([^\"]*)\"", client.get("/lanvovia.from.1.0.to.2.0").getContent());
		// name=cookie makes Entry add a cookie to the forward, and the cookie must still be set on
		// the response reached after post follows the 303.
		HttpTester.Response res = client.post("/lanvovia.from.2.0.to.3.0", "name=cookie&lanvovia_page_ukey=" + ukey);
		assertTrue(res.getValuesList("Set-Cookie").toString(), res.getValuesList("Set-Cookie").contains("flavor=choco"));
	}
}
