/*
 * End-to-end tests of a Gate over Jetty's LocalConnector, each starting a fresh TestSite and
 * client. They cover alias serving and link rewriting, form validation through post-redirect-get,
 * how illegal requests reach onIllegalRequest, Ajax postback answers, the 418, 503 and 500 guards,
 * the request-count limit, per-request host checks under concurrency, and session renewal that
 * keeps history. TestSite's static events list is the channel through which pages and the Gate
 * report what happened.
 */
package lanvovia.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.http.HttpTester;
import org.junit.After;
import org.junit.Test;

import lanvovia.PageException;

/**
 * Jobs 3, 4, 5, 6, 10, 11 and 12 through a Gate in Jetty.
 */
public class SiteTest {
	TestSite site;
	TestSite.Client client;

	TestSite start() throws Exception {
		site = new TestSite(new TestSite.Gate());
		client = site.new Client();
		return site;
	}

	@After
	public void stop() throws Exception {
		site.server.stop();
	}

	String top() throws Exception {
		HttpTester.Response res = client.get("/index.html");
		assertEquals(200, res.getStatus());
		return res.getContent();
	}

	@Test
	public void servesAliasWithResolvedLinks() throws Exception {
		start();
		HttpTester.Response res = client.get("/index.html");
		// Content-Type is compared without spaces and without regard to case.
		assertEquals("text/html;charset=utf-8", res.get("Content-Type").replace(" ", "").toLowerCase());
		String html = res.getContent();
		// The first render of Top shows count 0.
		assertTrue(html, html.contains("<p>count 0</p>"));
		// lanvovia-page.2 becomes a from-Top-to-Entry segment with both history keys 0; a
		// ;jsessionid path parameter may follow.
		assertTrue(html, html.matches(".*href=\"lanvovia\\.from\\.1\\.0\\.to\\.2\\.0(;jsessionid=[^\"]*)?\".*"));
		assertTrue(html, html.contains("href=\"http://localhost:8080/index.html"));
		// Top's output records isMyHostURI for a relative path, a localhost URI and another host,
		// in that order.
		assertTrue(TestSite.events.contains("true true false"));
	}

	@Test
	public void formMovesThroughPRG() throws Exception {
		start();
		String top = top();
		// The link with target _blank gets history key 1 for Entry (to.2.1), separate from the
		// plain link's 0, and that window's form carries key 1 on to Result.
		assertTrue(top, top.matches(".*href=\"lanvovia\\.from\\.1\\.0\\.to\\.2\\.1[^\"]*\" target=\"_blank\".*"));
		String window = client.get("/lanvovia.from.1.0.to.2.1").getContent();
		assertTrue(window, window.contains("action=\"lanvovia.from.2.1.to.3.1"));
		String html = client.get("/" + TestSite.find("href=\"(lanvovia.from.1.0.to.2.0)", top)).getContent();
		String action = "/" + TestSite.find("action=\"([^\"]*)\"", html);
		String ukey = TestSite.find("name=\"lanvovia_page_ukey\" value=\"([^\"]*)\"", html);
		// An empty name makes Entry return Feedback. With PRG the POST answers 303 to a
		// lanvovia.prg. location, and replaying it shows the message.
		HttpTester.Response res = client.send("POST", action, "Content-Type: application/x-www-form-urlencoded\r\n",
				"name=&lanvovia_page_ukey=" + ukey);
		assertEquals(303, res.getStatus());
		assertTrue(res.get("Location").contains("lanvovia.prg."));
		assertTrue(client.get(res.get("Location")).getContent().contains("name is required"));
		// The same action and key, now with a name, succeed after the failed attempt.
		assertTrue(client.post(action, "name=Bob&lanvovia_page_ukey=" + ukey).getContent().contains("Hello Bob"));
	}

	@Test
	public void illegalRequestsReachGate() throws Exception {
		start();
		// The Repeat link (page 5) carries a .seq. number; requesting it twice reports
		// REPEAT_SAME_REQUEST.
		String repeat = "/" + TestSite.find("href=\"(lanvovia[^\";]*to\\.5[^\";]*)", top());
		assertTrue(repeat.contains(".seq."));
		client.get(repeat);
		client.get(repeat);
		assertTrue(TestSite.events.contains(Supervisor.IllegalRequest.REPEAT_SAME_REQUEST));
		// A POST with only an unknown field is reported as DISAPPROVAL_REQUEST.
		client.post("/lanvovia.from.1.0.to.2.0", "bogus=1");
		assertTrue(TestSite.events.contains(Supervisor.IllegalRequest.DISAPPROVAL_REQUEST));
		// A from link naming Result (3), which this session never showed, gives NOT_FOUND_HISTORY.
		client.get("/lanvovia.from.3.0.to.1.0");
		assertTrue(TestSite.events.contains(Supervisor.IllegalRequest.NOT_FOUND_HISTORY));
		// A new client has no session, so a from link is SESSION_ERROR, and the forward the Gate
		// returns sets the status to 410.
		TestSite.illegal_forward = new Forward(410);
		assertEquals(410, site.new Client().get("/lanvovia.from.1.0.to.2.0").getStatus());
		assertTrue(TestSite.events.contains(Supervisor.IllegalRequest.SESSION_ERROR));
		// A crawler User-Agent asking for a session-bound link gets 403.
		assertEquals(403, client.send("GET", "/lanvovia.from.1.0.to.2.0", "User-Agent: Googlebot\r\n", null).getStatus());
	}

	@Test
	public void ajaxPostbackAnswersJson() throws Exception {
		start();
		// Top's up link returns to Top with lanvovia_a_ajax set to Top's unique key. The answer is
		// JSON holding a key and the re-rendered html, where count is now 1.
		String up = TestSite.find("href=\"([^\"]*lanvovia_a_ajax=[^\"]*)", top());
		HttpTester.Response res = client.get("/" + up);
		assertEquals("application/json;charset=utf-8", res.get("Content-Type").replace(" ", "").toLowerCase());
		assertTrue(res.getContent(), res.getContent().matches("\\{\"key\":\"\\w+\",\"html\":\"<html><p>count 1</p>.*\"\\}"));
		String key = TestSite.find("lanvovia_a_ajax=(\\w+)", up);
		// Posting lanvovia_form_ajax with the same key runs Top again, giving count 2.
		res = client.post("/lanvovia.from.1.0.to.1.0", "lanvovia_form_ajax=" + key);
		assertTrue(res.getContent(), res.getContent().contains("count 2"));
		// An unknown ajax key is answered with a 303 redirect.
		assertEquals(303, client.get("/lanvovia.from.1.0.to.1.0?lanvovia_a_ajax=unknown").getStatus());
	}

	@Test
	public void guardsAnswerStatus() throws Exception {
		start();
		// teapot_f on the shared page factory makes the top page answer 418. It is reset in
		// finally because the factory is static and outlives the test.
		PageLoader.getPageFactory().teapot_f = true;
		try {
			assertEquals(418, client.get("/index.html").getStatus());
		} finally {
			PageLoader.getPageFactory().teapot_f = false;
		}
		// A floor of Long.MAX_VALUE makes isSafeFreeMemory fail, so the top page answers 503.
		// doStart rereads the property both before and after.
		System.setProperty("lanvovia.free_memory", Long.toString(Long.MAX_VALUE));
		SandBox.doStart();
		try {
			assertEquals(503, client.get("/index.html").getStatus());
		} finally {
			System.clearProperty("lanvovia.free_memory");
			SandBox.doStart();
		}
		String html = client.get("/lanvovia.from.1.0.to.2.0").getContent();
		String old = client.cookie;
		String ukey = TestSite.find("value=\"([^\"]*)\"", html);
		// name=boom makes Entry throw PageException: the status is 500 and the exception is the
		// last event.
		assertEquals(500, client.send("POST", "/lanvovia.from.2.0.to.3.0", "Content-Type: application/x-www-form-urlencoded\r\n",
				"name=boom&lanvovia_page_ukey=" + ukey).getStatus());
		assertTrue(TestSite.events.get(TestSite.events.size() - 1) instanceof PageException);
		// After that failure the next from link is SESSION_ERROR and the client receives a new
		// session cookie.
		client.get("/lanvovia.from.1.0.to.2.0");
		assertTrue(TestSite.events.contains(Supervisor.IllegalRequest.SESSION_ERROR));
		assertNotEquals(old, client.cookie);
	}

	@Test
	public void tooManyRequestsGet503() throws Exception {
		start();
		// With a maximum count of 1, two requests are held inside Top.input by hold; while they
		// wait a third gets 503, and releasing hold lets both held ones finish with 200.
		TestSite.max_count = 1;
		TestSite.entered = new CountDownLatch(2);
		TestSite.hold = new CountDownLatch(1);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<HttpTester.Response>> busy = new ArrayList<Future<HttpTester.Response>>();
		for (int i = 0; i < 2; i++) {
			busy.add(pool.submit(() -> site.new Client().get("/lanvovia.from.1.0.to.2.0")));
		}
		TestSite.entered.await();
		assertEquals(503, site.new Client().get("/index.html").getStatus());
		TestSite.hold.countDown();
		for (Future<HttpTester.Response> f : busy) {
			assertEquals(200, f.get().getStatus());
		}
		pool.shutdown();
	}

	@Test
	public void concurrentRequestsKeepTheirOwnHolder() throws Exception {
		start();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		CountDownLatch first = new CountDownLatch(1);
		TestSite.entered = new CountDownLatch(1);
		TestSite.hold = first;
		// The first request, with Host localhost, is held in Top.input. A second request with
		// another Host header is then held too, before the first is released.
		Future<HttpTester.Response> local = pool.submit(() -> site.new Client().get("/lanvovia.from.1.0.to.2.0"));
		TestSite.entered.await();
		TestSite.entered = new CountDownLatch(1);
		TestSite.hold = new CountDownLatch(1);
		Future<String> other = pool.submit(() -> site.connector.getResponse("GET /lanvovia.from.1.0.to.2.0 HTTP/1.1\r\nHost: other.example\r\nConnection: close\r\n\r\n"));
		TestSite.entered.await();
		first.countDown();
		assertEquals(200, local.get().getStatus());
		// Only the Booleans from Top.input remain. The first request judged the localhost URI its
		// own host (true) while the other request was in flight; the second judged it not (false).
		TestSite.events.removeIf(e -> !(e instanceof Boolean));
		assertEquals("[true]", TestSite.events.toString());
		TestSite.hold.countDown();
		assertTrue(other.get().startsWith("HTTP/1.1 200"));
		TestSite.events.removeIf(e -> !(e instanceof Boolean));
		assertEquals("[true, false]", TestSite.events.toString());
		pool.shutdown();
	}

	@Test
	public void newSessionKeepsHistories() throws Exception {
		start();
		String html = client.get("/" + TestSite.find("href=\"(lanvovia.from.1.0.to.2.0)", top())).getContent();
		String old = client.cookie;
		String ukey = TestSite.find("value=\"([^\"]*)\"", html);
		// name=renew makes Entry call newSession. The cookie changes but histories are kept, so
		// the old from link still answers 200 with no IllegalRequest.
		assertTrue(client.post("/lanvovia.from.2.0.to.3.0", "name=renew&lanvovia_page_ukey=" + ukey).getContent()
				.contains("Hello renew"));
		assertNotEquals(old, client.cookie);
		assertEquals(200, client.get("/lanvovia.from.1.0.to.2.0").getStatus());
		assertTrue(TestSite.events.toString(), TestSite.events.stream().noneMatch(e -> e instanceof Supervisor.IllegalRequest));
	}
}
