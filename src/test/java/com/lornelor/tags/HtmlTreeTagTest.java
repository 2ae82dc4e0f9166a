/*
 * Tests HtmlTreeTag mostly through tree.jsp in the embedded webapp, whose query parameters pick a
 * tree name, layout and actions; responses are checked for node names, toggle links and image
 * paths. page keeps the session cookie from the first response and sends it on later calls within
 * the same test, so the open state and the built tree persist across requests. The last test
 * drives the tag without a container, through a PageContext that JspFactoryImpl builds over
 * proxied servlet, request and response.
 */
package com.lornelor.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.JspFactoryImpl;

import org.junit.Test;

import com.lornelor.test.WebappServer;
import com.lornelor.ui.tree.HtmlTree;
import com.lornelor.ui.tree.TreeNodeObject;
import com.lornelor.ui.tree.TreeNodeObjectAbstract;

/** The htmlTree tag as tree.jsp uses it: tree.jsp builds 总部 [研发 [Java组, Web组], 销售] and 档案室. */
public class HtmlTreeTagTest {

	/**
	 * Session cookie as name=value, null until a response sets one; JUnit 4 makes a new instance
	 * per test, so tests do not share a session.
	 */
	private String cookie;

	private String page(String query) throws Exception {
		WebappServer.Response r = cookie == null ? WebappServer.get("/tree.jsp?" + query)
				: WebappServer.get("/tree.jsp?" + query, "Cookie", cookie);
		// The page text is the assertion message, so a failure shows what was rendered.
		assertEquals(r.text(), 200, r.status);
		// Only the part before the first ; is sent back.
		if (r.header("Set-Cookie") != null) cookie = r.header("Set-Cookie").split(";")[0];
		return r.text();
	}

	@Test
	public void treeOpensAndClosesWithStateInTheSession() throws Exception {
		String html = page("tree=tagA");
		// attributes applied (action, treePage), the body after the tree, nothing toggled yet
		assertTrue(html, html.contains("action=\"/lornelor/tree.jsp?style=ztree&tree=tagA\""));
		assertTrue(html, html.contains("<p class=\"tree-after\">部门树</p>\n</Form>"));
		// The toggle link for node 1 carries oldopen, the nodes open so far (none yet), and open=1
		// to open it.
		assertTrue(html, html.contains("href=\"/lornelor/tree.jsp?style=ztree&tree=tagA&oldopen=&open=1&id=1\""));
		assertFalse(html, html.contains("研发"));

		html = page("tree=tagA&open=1");
		// Once node 1 is open, oldopen lists 1: and its link carries open=-1, which closes it.
		assertTrue(html, html.contains("研发") && html.contains("&oldopen=1:&open=-1&id=1\""));
		// no open parameter: the session keeps node 1 open, in every layout
		html = page("tree=tagA&style=list");
		assertTrue(html, html.contains("研发") && html.contains("class=\"tree-table\""));
		html = page("tree=tagA&style=table");
		assertTrue(html, html.contains("研发") && html.contains("/lornelor/images/zh_CN/root_open.gif"));

		// A negative open closes node 1; openall=1 opens every node, so the grandchild Java组
		// shows, and openall=-1 closes them all again.
		html = page("tree=tagA&open=-1");
		assertFalse(html, html.contains("研发"));
		html = page("tree=tagA&openall=1");
		assertTrue(html, html.contains("Java组"));
		html = page("tree=tagA&openall=-1");
		assertFalse(html, html.contains("研发"));

		// the built tree is kept until reload
		assertFalse(page("tree=tagA&extra=1&openall=1").contains("doSubmit('7')"));
		// A request with extra=1 but no reload still got the tree built earlier, without the
		// doSubmit('7') link; reload=1 rebuilds it and the link appears.
		assertTrue(page("tree=tagA&extra=1&reload=1").contains("doSubmit('7')"));
	}

	@Test
	public void savedTreeLoadsBack() throws Exception {
		ServletContext sc = WebappServer.context().getServletContext();
		// The saved file in Tomcat's temp folder is removed first, so load can succeed only on
		// what this test saves.
		new File((File) sc.getAttribute(ServletContext.TEMPDIR), "tree-tagB.ser").delete();
		// save=1 stores the tree built with extra=1; load=1 in the same session must bring back
		// its doSubmit('7') link.
		assertTrue(page("tree=tagB&extra=1&save=1").contains("saved: true"));
		String html = page("tree=tagB&load=1");
		assertFalse(html, html.contains("no saved tree"));
		assertTrue(html, html.contains("doSubmit('7')"));
	}

	@Test
	public void everyImageOfTheTreeIsServed() throws Exception {
		String html = page("tree=tagC&style=table&openall=1");
		// Each src under the context path is stripped of that prefix and fetched; the table layout
		// with every node open shows exactly two images.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("src=\"/lornelor(/[^\"]+)\"").matcher(html);
		int n = 0;
		for (; m.find(); n++)
			assertEquals(m.group(1), 200, WebappServer.get(m.group(1)).status);
		assertEquals(2, n);
	}

	@Test
	public void tagWithoutBodyWritesTheTree() throws Exception {
		// A single node that is its own root and has no children.
		TreeNodeObjectAbstract lone = new TreeNodeObjectAbstract(null, null) {
			private static final long serialVersionUID = 1L;
			public TreeNodeObject getRootNode() { return this; }
			public String getId() { return "9"; }
			public String getName() { return "档案"; }
			public TreeNodeObject[] getDownTreeNodeObject() { return null; }
		};
		final HtmlTree tree = new HtmlTree(null, lone);
		tree.setTreeName("HtmlTreeTagTest");
		final StringWriter out = new StringWriter();
		// a request holding the tree as "t", and a response writing to out
		InvocationHandler h = new InvocationHandler() {
			// One handler serves every proxy: getAttribute gives the tree for name t, and
			// getWriter writes to out. A method returning a javax.servlet.Servlet… type, such as
			// getServletConfig or getServletContext, gets another proxy with this handler; other
			// methods give false, 0 or null.
			public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
				Class<?> type = m.getReturnType();
				if (m.getName().equals("getAttribute")) return "t".equals(a[0]) ? tree : null;
				if (m.getName().equals("getWriter")) return new PrintWriter(out);
				if (type.getName().startsWith("javax.servlet.Servlet")) return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, this);
				return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
			}
		};
		ClassLoader cl = getClass().getClassLoader();
		// Arguments after the three proxies: no error page, no session, an 8192-char buffer and
		// autoflush on.
		PageContext pc = new JspFactoryImpl().getPageContext((Servlet) Proxy.newProxyInstance(cl, new Class<?>[] { Servlet.class }, h),
				(HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] { HttpServletRequest.class }, h),
				(HttpServletResponse) Proxy.newProxyInstance(cl, new Class<?>[] { HttpServletResponse.class }, h), null, false, 8192, true);

		// a tag with no body content: the container calls doStartTag and doEndTag alone
		HtmlTreeTag tag = new HtmlTreeTag();
		tag.setPageContext(pc);
		tag.setName("t");
		tag.setAction("go.jsp");
		tag.doStartTag();
		tag.doEndTag();
		// Flushing the JspWriter pushes its buffered output to the response writer, and so into
		// out.
		pc.getOut().flush();
		assertTrue(out.toString(), out.toString().contains("action=\"go.jsp\"") && out.toString().contains(">档案<"));
	}
}
