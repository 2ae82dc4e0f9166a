package com.lornelor.ui.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Wrapper;

import org.junit.Test;

import com.lornelor.test.WebappServer;
import com.lornelor.test.WebappServer.Response;

/**
 * WebDAV through TomcatWebdavServlet as web.xml maps it (/webdav/*, serving the webapp root; the
 * tests keep to the git-ignored webdav/ folder).
 */
public class TomcatWebdavServletTest {

	private static String dir(String name) {
		// The first webdav is the servlet path and the second the folder in the webapp root;
		// dir("job") gives /webdav/webdav/job followed by the nanoTime digits and a slash.
		return "/webdav/webdav/" + name + System.nanoTime() + "/";
	}

	private static File file(String davPath) {
		// Drops the servlet path, so /webdav/webdav/job1/a.txt maps to
		// src/main/webapp/webdav/job1/a.txt.
		return new File("src/main/webapp" + davPath.substring("/webdav".length()));
	}

	@Test
	public void mkcolPutGetPropfindCopyMoveProppatchDelete() throws Exception {
		String d = dir("job");
		// 201 Created for the new folder and, next, for the new file.
		assertEquals(201, WebappServer.send("MKCOL", d, null).status);
		assertEquals(201, WebappServer.send("PUT", d + "a.txt", "hello dav".getBytes("UTF-8")).status);
		assertEquals("hello dav", WebappServer.get(d + "a.txt").text());

		// Depth 1 lists the folder and its direct members in a 207 Multi-Status, with hrefs that
		// include the context path.
		Response list = WebappServer.send("PROPFIND", d, null, "Depth", "1");
		assertEquals(207, list.status);
		assertTrue(list.text(), list.text().contains("/lornelor" + d + "a.txt</D:href>"));

		// Destination must be an absolute URL, hence WebappServer.url; both targets are new, so
		// COPY and MOVE answer 201.
		assertEquals(201, WebappServer.send("COPY", d + "a.txt", null, "Destination", WebappServer.url(d + "b.txt")).status);
		assertEquals(201, WebappServer.send("MOVE", d + "b.txt", null, "Destination", WebappServer.url(d + "c.txt")).status);
		assertFalse(file(d + "b.txt").exists());
		assertEquals("hello dav", WebappServer.get(d + "c.txt").text());

		// An empty propertyupdate still yields a multistatus naming the resource.
		Response patch = WebappServer.send("PROPPATCH", d + "a.txt", "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\"/>".getBytes("UTF-8"));
		assertTrue(patch.text(), patch.text().contains("<D:multistatus xmlns:D=\"DAV:\">")
				&& patch.text().contains("<D:href>/lornelor" + d + "a.txt</D:href>"));

		assertEquals(204, WebappServer.send("DELETE", d + "a.txt", null).status);
		assertEquals(404, WebappServer.get(d + "a.txt").status);
		// c.txt is still in the folder, so this delete also removes it.
		assertEquals(204, WebappServer.send("DELETE", d, null).status);
		assertFalse(file(d).exists());
	}

	@Test
	public void moveToADotNameIsRefused() throws Exception {
		String d = dir("dot");
		WebappServer.send("MKCOL", d, null);
		WebappServer.send("PUT", d + "a.txt", "x".getBytes("UTF-8"));
		// The MOVE status is not checked; what counts is that the source stays and no dot-named
		// file appears.
		WebappServer.send("MOVE", d + "a.txt", null, "Destination", WebappServer.url(d + ".hidden"));
		assertTrue(file(d + "a.txt").isFile());
		assertFalse(file(d + ".hidden").exists());
		WebappServer.send("DELETE", d, null);
	}

	@Test
	public void folderDeleteWithOrWithoutSlashAndMissingFile() throws Exception {
		String d = dir("del");
		WebappServer.send("MKCOL", d, null);
		WebappServer.send("MKCOL", d + "sub/", null);
		WebappServer.send("PUT", d + "sub/f.txt", "x".getBytes("UTF-8"));
		// Straight to the servlet, as the filters in front of it swallow its exceptions: a folder
		// named with its trailing slash, holding a file.
		TomcatWebdavServlet s = (TomcatWebdavServlet) ((Wrapper) WebappServer.context().findChild("TomcatWebdavServlet")).allocate();
		int[] status = new int[1];
		// The path info is relative to the servlet, so the /webdav prefix is removed before adding
		// sub/.
		s.runDelete(request(d.substring("/webdav".length()) + "sub/"), response(status));
		assertEquals(204, status[0]);
		assertFalse(file(d + "sub").exists());
		// A folder that does not exist answers 404.
		assertEquals(404, WebappServer.send("DELETE", d + "none/", null).status);
		String noSlash = d.substring(0, d.length() - 1);
		// The folder named without its trailing slash is still deleted, along with what remains in
		// it.
		assertEquals(204, WebappServer.send("DELETE", noSlash, null).status);
		assertFalse(file(d).exists());
	}

	private static HttpServletRequest request(final String pathInfo) {
		return (HttpServletRequest) Proxy.newProxyInstance(TomcatWebdavServletTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
					switch (m.getName()) {
						case "getMethod": return "DELETE";
						case "getPathInfo": return pathInfo;
						case "getServletPath": return "/webdav";
						case "getContextPath": return WebappServer.PATH;
						case "getRequestURI": return WebappServer.PATH + "/webdav" + pathInfo;
						// -1 means the header is absent, so no conditional date applies; other
						// methods give false for boolean, -1 for int and null otherwise.
						case "getDateHeader": return -1L;
						default: return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? -1 : null;
					}
				});
	}

	private static HttpServletResponse response(final int[] status) {
		return (HttpServletResponse) Proxy.newProxyInstance(TomcatWebdavServletTest.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
					// Records the code from either setStatus or sendError; every other call
					// returns false or null.
					if (m.getName().equals("setStatus") || m.getName().equals("sendError"))
						status[0] = (Integer) args[0];
					return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
	}

	@Test
	public void jaasConfigIsAnExistingFileOrAWebappPath() throws Exception {
		final ServletContext sc = WebappServer.context().getServletContext();
		// The test changes a JVM-wide property, so the old value is kept and restored in finally.
		String old = System.getProperty("java.security.auth.login.config");
		try {
			File existing = File.createTempFile("jaas", ".config");
			existing.deleteOnExit();
			// An existing file is used as given, while a path that is not a file is resolved with
			// getRealPath in the webapp.
			init(sc, existing.getPath());
			assertEquals(existing.getPath(), System.getProperty("java.security.auth.login.config"));
			init(sc, "/WEB-INF/jaas.config");
			assertEquals(sc.getRealPath("/WEB-INF/jaas.config"), System.getProperty("java.security.auth.login.config"));
		} finally {
			if (old == null)
				System.clearProperty("java.security.auth.login.config");
			else
				System.setProperty("java.security.auth.login.config", old);
		}
	}

	private static void init(final ServletContext sc, final String jaas) throws Exception {
		// A fresh servlet, not the one Tomcat runs, with a config that knows only jaas-config.
		new TomcatWebdavServlet().init(new ServletConfig() {
			public String getServletName() {
				return "TomcatWebdavServlet";
			}

			public ServletContext getServletContext() {
				return sc;
			}

			public String getInitParameter(String name) {
				return "jaas-config".equals(name) ? jaas : null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(Collections.singleton("jaas-config"));
			}
		});
	}
}
