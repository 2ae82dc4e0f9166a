/*
 * Drives page capture end to end through the webapp that WebappServer starts, and calls the
 * filter's wrapper classes directly with Fakes proxies. The first request to a page covered by a
 * rule renders it, saves it under target/capture and rewrites its links to saved names; later
 * requests are redirected to the saved file. Further tests cover test mode, background refreshes,
 * cleaning, expiry and permissions. All tests share the capture folder and the filter published in
 * the servlet context, so one test can see another's files.
 */
package com.lornelor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.test.WebappServer;
import com.lornelor.test.WebappServer.Response;
import com.lornelor.util.MD5;
import com.lornelor.util.RefreshChecker;
import com.lornelor.util.RefreshTask;
import com.lornelor.util.StringList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Page capture jobs through FileCaptureFilter as web.xml joins it (path target/capture, pages /capture/*). */
public class FileCaptureFilterTest {

	/**
	 * A relative path, the same folder the webapp's capture rule writes to.
	 */
	private static final File DIR = new File("target/capture");

	@BeforeClass
	public static void emptyCaptureFolder() {
		// Starting the webapp before deleting means saved pages from an earlier run cannot turn
		// first requests into redirects.
		WebappServer.context();
		File[] files = DIR.listFiles();
		// listFiles gives null for a missing folder, which the loop condition handles.
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	private static FileCaptureFilter filter() {
		// Tests call methods on the very instance that serves requests.
		return (FileCaptureFilter) WebappServer.context().getServletContext().getAttribute(FileCaptureFilter.APPLICATION_ATTRIBUTE_NAME);
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls every 100 ms for up to 15 seconds for work the filter does on other threads; an
		// exception from the condition fails the test at once.
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(100))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void captureSavesThePageRewritesLinksAndRedirectsLaterRequests() throws Exception {
		Response first = WebappServer.get("/capture/index.jsp");
		assertEquals(200, first.status);
		assertTrue(first.text().contains("<h1>page /index.jsp</h1>"));
		String saved = read("index.jsp.html");
		assertTrue(saved, saved.contains("<h1>page /index.jsp</h1>"));
		// Links in the saved copy name the saved file of the linked page under
		// /lornelor/captured/, not the JSP.
		assertTrue(saved, saved.contains("href=\"/lornelor/captured/news_1.html\""));
		Response second = WebappServer.get("/capture/index.jsp");
		// The file now exists, so the filter redirects instead of rendering.
		assertEquals(302, second.status);
		assertTrue(second.header("Location").endsWith("/lornelor/captured/index.jsp.html"));
		// get takes a path below the context, so the context prefix is cut from Location first.
		assertTrue(WebappServer.get(second.header("Location").substring(WebappServer.PATH.length())).text().contains("<h1>page /index.jsp</h1>"));
		// file_reload=1 renders again; the linked pages were queued and generated in-process
		assertEquals(200, WebappServer.get("/capture/index.jsp?file_reload=1").status);
		// Linked pages are generated on another thread, so this waits until the file has content.
		await(() -> new File(DIR, "news_2.html").length() > 0);
		assertTrue(read("news_2.html").contains("news id=2"));
		// the list of saved files (written every second)
		await(() -> new File(DIR, "list.txt").exists() && read("list.txt").contains("/lornelor/capture/index.jsp index.jsp.html"));
		// pages without a rule pass through unsaved
		assertEquals(200, WebappServer.get("/capture/other.jsp").status);
		assertFalse(new File(DIR, "other.jsp.html").exists());
	}

	@Test
	public void testParameterRendersLiveWithMarkedLinks() throws Exception {
		Response r = WebappServer.get("/capture/index.jsp?file_test=1");
		assertEquals(200, r.status);
		// Links are tagged with file_test=1, so following them stays in test mode.
		assertTrue(r.text(), r.text().contains("news.jsp?id=1&file_test=1"));
		// the declared length counts the bytes of multi-byte characters
		r = WebappServer.get("/capture/flash.jsp?n=%E4%B8%AD&file_test=1");
		// A page that still ends in </html> shows its length was counted in bytes, not characters,
		// for the multi-byte parameter.
		assertTrue(r.text(), r.text().contains("n=\u4e2d</p>") && r.text().trim().endsWith("</html>"));
	}

	/** A stream that keeps what is written to it. */
	private static ServletOutputStream stream(final ByteArrayOutputStream to) {
		// Only write(int) is overridden, so every write reaches the buffer a byte at a time.
		return new ServletOutputStream() {
			public void write(int b) {
				to.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		};
	}

	@Test
	public void testWrapperMarksStringWritesAndSendsNonLatinStreamOutput() throws Exception {
		RefreshChecker all = Fakes.of(RefreshChecker.class, "isValid", true);
		StringWriter text = new StringWriter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The fake offers UTF-8 plus both a writer and a stream; each wrapper below sends through
		// one of them.
		HttpServletResponse resp = Fakes.of(HttpServletResponse.class, "getCharacterEncoding", "UTF-8",
				"getWriter", new PrintWriter(text), "getOutputStream", stream(bytes));
		FileCaptureTestResponseWrapper w = new FileCaptureTestResponseWrapper(resp, all, "file_test", "1", null);
		w.getWriter().print("<a href=\"a.jsp\">a</a>");
		// writeResponse copies the buffered, rewritten page into the real response.
		assertTrue(w.writeResponse(resp));
		assertEquals("<a href=\"a.jsp?file_test=1\">a</a>", text.toString());
		// bytes in the platform charset, rewritten
		w = new FileCaptureTestResponseWrapper(resp, all, "file_test", "1", null);
		// With no argument getBytes uses the platform charset, which the wrapper uses when none is
		// configured.
		w.getOutputStream().write("<a href=\"a.jsp\">\u4e2d</a>".getBytes());
		assertTrue(w.writeResponse(resp));
		assertEquals("<a href=\"a.jsp?file_test=1\">\u4e2d</a>", new String(bytes.toByteArray()));
		// bytes in the configured charset, sent in the response's
		bytes.reset();
		w = new FileCaptureTestResponseWrapper(resp, all, "file_test", "1", "GBK");
		w.getOutputStream().write("<p>\u4e2d</p>".getBytes("GBK"));
		assertTrue(w.writeResponse(resp));
		// GBK bytes in, UTF-8 bytes out, the response's encoding.
		assertEquals("<p>\u4e2d</p>", new String(bytes.toByteArray(), "UTF-8"));
	}

	private static FileCaptureResponseWrapper capture(String charset, String page, HttpServletResponse resp) throws Exception {
		// No URI list, so every page matches; files are named by %CAP_KEY% and linked under /pre/.
		CaptureSetting rule = new CaptureSetting(null, null, DIR.getAbsolutePath(), "/pre/", "%CAP_KEY%", "html", "/lornelor/capture/",
				false, true, 1000, 2000, DIR.getAbsolutePath(), "/err/", "%CAP_KEY%", 3000);
		// Only file_reloadone=1 is answered; any other parameter is null.
		HttpServletRequest req = Fakes.of(HttpServletRequest.class, "getParameter", Fakes.named("file_reloadone", "1"));
		FileCaptureResponseWrapper w = new FileCaptureResponseWrapper(null, req, resp, Collections.singletonList(rule), charset, "/lornelor/capture/", true);
		// A null page leaves the wrapper with nothing written.
		if (page != null)
			w.getWriter().print(page);
		return w;
	}

	@Test
	public void savedLinksPointAtTheFilesOfTheirPages() throws Exception {
		// Four link forms: ./ relative with a slash in the query, relative with the bad escape
		// %zz, climbing with .., and absolute.
		FileCaptureResponseWrapper w = capture(null, "<a href=\"./a.jsp?x=a/b\">1</a><a href=\"c.jsp?x=%zz\">2</a>"
				+ "<a href=\"../capture/b.jsp\">3</a><a href=\"/lornelor/capture/a.jsp\">4</a>", Fakes.of(HttpServletResponse.class));
		assertTrue(w.writeFile(new File(DIR, "links.html").getPath()));
		String saved = read("links.html");
		// Expected keys in link order; each href must be /pre/ plus the MD5 of its key plus .html.
		for (String key : new String[] { "/lornelor/capture/a.jsp?x=a/b", "/c.jsp?x=%zz", "/lornelor/capture/b.jsp", "/lornelor/capture/a.jsp" })
			assertTrue(key + " in " + saved, saved.contains("href=\"/pre/" + MD5.hash(key) + ".html\""));
	}

	@Test
	public void emptyOutputSavesNoStreamNameAndWritesTextAsIs() throws Exception {
		for (String charset : new String[] { null, "UTF-8" }) {
			FileCaptureResponseWrapper w = capture(charset, null, Fakes.of(HttpServletResponse.class, "getOutputStream", stream(new ByteArrayOutputStream())));
			// Nothing to save gives false, yet an empty file is still left behind.
			assertFalse(w.writeFile(new File(DIR, "empty.html").getPath()));
			assertEquals("", read("empty.html"));
		}
		StringWriter out = new StringWriter();
		// Text written as characters is sent unchanged even with GBK configured.
		capture("GBK", "<p>\u4e2d\u6587</p>", Fakes.of(HttpServletResponse.class)).writeResponse(new PrintWriter(out));
		assertEquals("<p>\u4e2d\u6587</p>", out.toString());
	}

	@Test
	public void refreshRegeneratesInProcessThroughThePublishedFilter() throws Exception {
		FileCaptureFilter f = filter();
		String url = WebappServer.url("/capture/news.jsp?id=7");
		assertTrue(f.refreshURL(url));
		// Any state at or above STATE_SUCCESS ends the wait; the exact state is checked next.
		await(() -> f.getRefreshTask(url).getState() >= RefreshTask.STATE_SUCCESS);
		assertEquals(RefreshTask.STATE_SUCCESS, f.getRefreshTask(url).getState());
		assertTrue(read("news_7.html").contains("news id=7"));
		assertTrue(f.getRefreshProcTotal() >= 1);
		assertTrue(f.getLocalOriginalData(url).contains("news id=7"));
		// A null URL is refused.
		assertFalse(f.refreshURL(null));
	}

	@Test
	public void cleanRemoveAndStaticRefreshDeleteSavedFiles() throws Exception {
		FileCaptureFilter f = filter();
		// Three files, one for each way of deleting below.
		for (int id = 3; id <= 5; id++)
			assertEquals(200, WebappServer.get("/capture/news.jsp?id=" + id).status);
		Hashtable<String, String> params = new Hashtable<>();
		// Keyed by the full variable name, so only news_3 matches.
		params.put("INT_id_REQ", "3");
		// Cleaning runs in the background; the returned key fetches its result, null until done.
		String key = f.cleanCaptureFile("/news.jsp", params);
		// A one-element array lets the lambda hand the list back.
		StringList[] done = new StringList[1];
		await(() -> (done[0] = f.getCleanCaptureFileMsg(key)) != null);
		assertEquals(Collections.singletonList(new File(DIR, "news_3.html").getAbsolutePath()), Arrays.asList(done[0].toStringArray()));
		assertFalse(new File(DIR, "news_3.html").exists());
		// Takes the page's full URL and deletes its file before returning.
		assertTrue(f.removeURLPage(WebappServer.url("/capture/news.jsp?id=4")));
		assertFalse(new File(DIR, "news_4.html").exists());
		// The static form goes by context path and file name without extension.
		FileCaptureFilter.refresh("/lornelor", "news_5");
		assertFalse(new File(DIR, "news_5.html").exists());
	}

	@Test
	public void filesPastTheirRuleTimeAreDeletedByALaterCapture() throws Exception {
		assertEquals(200, WebappServer.get("/capture/flash.jsp?n=1").status);
		assertTrue(new File(DIR, "flash_1.html").exists());
		// Waits past the rule's file lifetime so flash_1.html is stale when the next capture runs.
		Thread.sleep(1200);
		assertEquals(200, WebappServer.get("/capture/flash.jsp?n=2").status);
		assertTrue(new File(DIR, "flash_2.html").exists());
		assertFalse(new File(DIR, "flash_1.html").exists());
	}

	@Test
	public void reloadOneRefreshesThePageItsKeyNames() throws Exception {
		assertEquals(200, WebappServer.get("/capture/news.jsp?file_reloadone=1&id=6").status);
		assertEquals(200, WebappServer.get("/capture/index.jsp?file_reload=1").status);
		await(() -> new File(DIR, "list.txt").exists() && read("list.txt").contains("/lornelor/capture/news.jsp?id=6 news_6.html"));
		// Dropping file_reloadone must leave no '?&' and no bare '?' before the file name.
		assertFalse(read("list.txt"), read("list.txt").contains("?&") || read("list.txt").contains("? "));
	}

	@Test
	public void reloadWithOnlyTrustedAddressesNeedsOne() throws Exception {
		// A separate folder and a filter instance outside the webapp, so the shared filter is
		// untouched.
		File dir = new File("target/capture-trust");
		dir.mkdirs();
		Files.write(new File(dir, "t.html").toPath(), "saved".getBytes(StandardCharsets.UTF_8));
		FileCaptureFilter f = new FileCaptureFilter();
		f.init(Fakes.of(FilterConfig.class, "getServletContext", Fakes.of(ServletContext.class, "getServletContextName", "trusttest"), "getInitParameter",
				Fakes.named("path", dir.getPath(), "urlprefix", "/t/", "interval", "0", "uri", "/t.jsp", "filename", "t", "trustip", "10.1.1.1")));
		boolean[] rendered = new boolean[1];
		f.doFilter(Fakes.of(HttpServletRequest.class, "getPathInfo", "/t.jsp", "getRequestURI", "/ctx/t.jsp", "getRemoteAddr", "10.9.8.7",
				"getParameter", Fakes.named("file_reload", "1"), "getParameterNames", Collections.enumeration(Collections.singleton("file_reload"))),
				Fakes.of(HttpServletResponse.class), Fakes.of(FilterChain.class, "doFilter", (Function<Object[], Object>) a -> rendered[0] = true));
		// The chain was never called, so the page was not rendered.
		assertFalse(rendered[0]);
		f.destroy();
	}

	@Test
	public void permissionNeedsSessionAttributeTrustOrThisMachine() {
		FileCaptureFilter f = filter();
		// A random last part makes it unlikely that a permission granted earlier in this process
		// applies.
		String ip = "10.9.8." + (int) (Math.random() * 200);
		assertFalse(f.hasPermission(CaptureRulesTest.request("/x", ip, CaptureRulesTest.map(), null)));
		assertTrue(f.hasPermission(CaptureRulesTest.request("/x", ip, CaptureRulesTest.map(), Collections.singletonMap("captureAdmin", (Object) "1"))));
		// The loopback address is allowed with no session.
		assertTrue(f.hasPermission(CaptureRulesTest.request("/x", "127.0.0.1", CaptureRulesTest.map(), null)));
		// Grants this address for 60000 ms.
		f.addPermission(ip, 60000L);
		assertTrue(f.hasPermission(CaptureRulesTest.request("/x", ip, CaptureRulesTest.map(), null)));
	}
}
