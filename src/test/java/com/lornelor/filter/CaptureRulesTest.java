/*
 * Exercises the capture rules without a running server. It covers which URIs a CaptureSetting
 * accepts, the file names, URLs, paths and name patterns it builds from request variables, how
 * SaveListToTXT merges entries into a sorted list file, and how SaveListToDB updates a row.
 * FileCaptureFilterTest reuses the request and map helpers.
 */
package com.lornelor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.model.database.ConnectionManager;
import com.lornelor.util.MD5;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The rules page capture rests on: CaptureSetting matching and names, list merge, DB upsert. */
public class CaptureRulesTest {

	/**
	 * Absolute, with a trailing separator, so expected paths are plain concatenations.
	 */
	static final String DIR = new File("target/capture-rules").getAbsolutePath() + File.separator;

	/** A request with the given parameters, URI, remote address and session attributes. */
	static HttpServletRequest request(final String uri, final String ip, final Map<String, String> params, final Map<String, Object> session) {
		// With a null session map getSession answers null; otherwise the session proxy answers
		// only getAttribute, from the map.
		final HttpSession sess = session == null ? null : (HttpSession) Proxy.newProxyInstance(CaptureRulesTest.class.getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> "getAttribute".equals(m.getName()) ? session.get(a[0]) : null);
		return (HttpServletRequest) Proxy.newProxyInstance(CaptureRulesTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter": return params.get(a[0]);
			case "getRequestURI": return uri;
			case "getRemoteAddr": return ip;
			case "getSession": return sess;
			default: return null;
			}
		});
	}

	/**
	 * Pairs arguments as key, value; an odd trailing key is dropped because the loop needs i + 1
	 * in range.
	 */
	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static CaptureSetting rule(String uri, String fileName, String urlPrefix) {
		// Normal and error files both go to DIR; the error rule uses the /err/ prefix and error_
		// names, so the tests can tell which rule named a file.
		return new CaptureSetting(null, uri, DIR, urlPrefix, fileName, "html", null, false, false, 1000, 2000, DIR + "err", "/err/", "error_%CAP_KEY%", 3000);
	}

	@Test
	public void uriRulesMatchLiteralsAndWildcards() {
		// A comma-separated list where * matches any run, even an empty one, as /list.jsp shows.
		CaptureSetting r = rule("/a.jsp, /list*.jsp", "%CAP_KEY%", null);
		assertTrue(r.isAllowedName("/a.jsp"));
		assertTrue(r.isAllowedName("/list_2.jsp"));
		assertTrue(r.isAllowedName("/list.jsp"));
		assertFalse(r.isAllowedName("/b.jsp"));
		assertFalse(r.isAllowedName(""));
		// a rule without uri takes every page
		assertTrue(rule(null, "%CAP_KEY%", null).isAllowedName("/any.jsp"));
	}

	@Test
	public void fileNamesFromRequestVariablesAndTheErrorRule() {
		CaptureSetting r = rule("/news.jsp", "news_%INT_id_REQ%", "/pre/");
		// The name is the template plus the extension: news_ + 5 + .html.
		assertEquals("news_5.html", r.getCaptureFileName(request("/x/news.jsp", "1.2.3.4", map("id", "5"), null), "/news.jsp?id=5"));
		assertFalse(r.hasRequestError());
		assertEquals("/pre/news_5.html", r.getCaptureURL("news_5.html"));
		assertEquals(DIR + "news_5.html", r.getCaptureFilePath("news_5.html"));
		// not a number, missing, or climbing out of the folder: the error rule names the file
		for (Map<String, String> bad : Arrays.asList(map("id", "x"), map(), map("id", "../1"))) {
			// The error name hashes the key argument, not the request, so all three bad inputs
			// give the same file.
			assertEquals("error_" + MD5.hash("/news.jsp?q") + ".html", r.getCaptureFileName(request("/x/news.jsp", "1.2.3.4", bad, null), "/news.jsp?q"));
			// hasRequestError reports on the latest getCaptureFileName call, so it is checked
			// after each one.
			assertTrue(r.hasRequestError());
			assertEquals("/err/error_" + MD5.hash("/news.jsp?q") + ".html", r.getCaptureURL("error_" + MD5.hash("/news.jsp?q") + ".html"));
		}
		// ID_ allows letters, digits, '-' and ':'; %CAP_URI% is the page name of the request URI
		CaptureSetting ids = rule("/p.jsp", "%CAP_URI%_%ID_k%", null);
		// %CAP_URI% drops the /ctx folder, keeping p.jsp, and a-1 passes the ID_ check.
		assertEquals("p.jsp_a-1.html", ids.getCaptureFileName(request("/ctx/p.jsp", "1.2.3.4", map("k", "a-1"), null), "/p.jsp?k=a-1"));
		ids.getCaptureFileName(request("/ctx/p.jsp", "1.2.3.4", map("k", "a b"), null), "/p.jsp?k=a b");
		assertTrue(ids.hasRequestError());
		// the Hashtable form (clean, removeURLPage, linked pages) and its file pattern
		Hashtable<String, String> h = new Hashtable<>();
		h.put("id", "9");
		// This overload takes variables from the table instead of a request and gives the same
		// name.
		assertEquals("news_9.html", r.getCaptureFileName("/news.jsp?id=9", h));
		h.clear();
		// A variable with no value becomes .* and the extension's dot is escaped, so the pattern
		// matches every news_ file.
		assertEquals("^news_.*\\.html$", r.getCaptureFileNamePattern("/news.jsp", h));
		h.put("INT_id_REQ", "9");
		// Keyed by the full variable name, the entry fixes that part of the pattern.
		assertEquals("^news_9\\.html$", r.getCaptureFileNamePattern("/news.jsp", h));
		// each "/.." of the prefix drops the first folder of the name
		assertEquals("/cache/a.html", rule("/a.jsp", "%CAP_KEY%", "/cache/..").getCaptureURL("news/a.html"));
	}

	/**
	 * A substitution that never ends fails on the timeout instead of stalling the run.
	 */
	@Test(timeout = 10000)
	public void oddValuesNeitherHangNorThrow() {
		// a value holding its own variable is substituted once
		CaptureSetting r = rule("/p.jsp", "p_%k%", null);
		assertEquals("p_%k%.html", r.getCaptureFileName(request("/ctx/p.jsp", "1.2.3.4", map("k", "%k%"), null), "/p.jsp?k=%25k%25"));
		Hashtable<String, String> h = new Hashtable<>();
		h.put("k", "%k%");
		assertEquals("p_%k%.html", r.getCaptureFileName("/p.jsp?k=%25k%25", h));
		// a '/' in the query string is not taken for the page's folder
		assertEquals("^p\\.jsp\\.html$", rule("/p.jsp", "%CAP_URI%", null).getCaptureFileNamePattern("/ctx/p.jsp?u=a/b", null));
	}

	@Test
	public void listFileMergeKeepsUriOrderAndOverwritesChangedNames() throws Exception {
		File dir = new File(DIR, "list");
		dir.mkdirs();
		File list = new File(dir, "list.txt");
		// Starts from lines for /a and /c, each a URI, a space and a file name, ending in CRLF.
		Files.write(list.toPath(), "/a x.html\r\n/c y.html".getBytes(StandardCharsets.UTF_8));
		String d = dir.getPath() + File.separator;
		List<ListInfo> infos = new ArrayList<>(Arrays.asList(new ListInfo("/c", d, "longer_name.html"), new ListInfo("/b", d, "b.html"),
				new ListInfo("/a", d, "z.html"), new ListInfo("/d", d, "d.html")));
		// The merge sorts by URI, takes the new names for /a and /c and slots /b and /d in order.
		assertTrue(new SaveListToTXT().saveList(infos));
		assertEquals(Arrays.asList("/a z.html", "/b b.html", "/c longer_name.html", "/d d.html"), lines(list));
		assertTrue(new SaveListToTXT().saveList(new ArrayList<>(Arrays.asList(new ListInfo("/c", d, "s.html"), new ListInfo("/0", d, "0.html")))));
		assertEquals(Arrays.asList("/0 0.html", "/a z.html", "/b b.html", "/c s.html", "/d d.html"), lines(list));
		// lengthened within its padding, then longer names in the first and a later line, then new lines around them
		String[][] steps = { { "/c", "ss.html" }, { "/0", "longer_name.html" }, { "/b", "longer_name.html" } };
		for (String[] s : steps)
			assertTrue(new SaveListToTXT().saveList(new ArrayList<>(Arrays.asList(new ListInfo(s[0], d, s[1])))));
		assertTrue(new SaveListToTXT().saveList(new ArrayList<>(Arrays.asList(new ListInfo("/bb", d, "bb.html"), new ListInfo("/e", d, "e.html")))));
		assertEquals(Arrays.asList("/0 longer_name.html", "/a z.html", "/b longer_name.html", "/bb bb.html", "/c ss.html", "/d d.html", "/e e.html"), lines(list));
	}

	/** The lines of a list file, split at CRLF; the merge may leave space padding, which its reader skips. */
	private static List<String> lines(File list) throws Exception {
		List<String> lines = new ArrayList<>();
		// The -1 limit keeps a trailing empty string, so a final CRLF would show up as an extra
		// line.
		for (String l : new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).split("\r\n", -1))
			lines.add(l.replaceAll(" +$", ""));
		return lines;
	}

	@Test
	public void databaseListInsertsNewUrisAndUpdatesChangedNames() throws Exception {
		// A fresh URI each run, so the first save has to insert.
		String uri = "/lornelor/capture/db.jsp?t=" + System.nanoTime();
		SaveListToDB db = new SaveListToDB();
		db.addProviderName("defaultProvider");
		assertTrue(db.saveList(new ArrayList<>(Arrays.asList(new ListInfo(uri, DIR, "a.html")))));
		// Saving the same URI again with another name must update its row, as the single-row check
		// confirms.
		assertTrue(db.saveList(new ArrayList<>(Arrays.asList(new ListInfo(uri, DIR, "b.html")))));
		try (Connection c = ConnectionManager.getConnection("defaultProvider", false, 10000L);
				PreparedStatement ps = c.prepareStatement("SELECT WJM, XGSJ FROM JTWJLB WHERE WZ=?")) {
			ps.setString(1, uri);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("b.html", rs.getString(1));
			assertTrue(rs.getLong(2) > 0);
			assertFalse(rs.next());
		}
	}
}
