package com.lornelor.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.servlet.ServletContext;

import org.junit.Test;

import com.lornelor.test.WebappServer;

/** The htmlTree tag as tree.jsp uses it: tree.jsp builds 总部 [研发 [Java组, Web组], 销售] and 档案室. */
public class HtmlTreeTagTest {

	private String cookie;

	private String page(String query) throws Exception {
		WebappServer.Response r = cookie == null ? WebappServer.get("/tree.jsp?" + query)
				: WebappServer.get("/tree.jsp?" + query, "Cookie", cookie);
		assertEquals(r.text(), 200, r.status);
		if (r.header("Set-Cookie") != null) cookie = r.header("Set-Cookie").split(";")[0];
		return r.text();
	}

	@Test
	public void treeOpensAndClosesWithStateInTheSession() throws Exception {
		String html = page("tree=tagA");
		// attributes applied (action, treePage), the body after the tree, nothing toggled yet
		assertTrue(html, html.contains("action=\"/lornelor/tree.jsp?style=ztree&tree=tagA\""));
		assertTrue(html, html.contains("<p class=\"tree-after\">部门树</p>\n</Form>"));
		assertTrue(html, html.contains("href=\"/lornelor/tree.jsp?style=ztree&tree=tagA&oldopen=&open=1&id=1\""));
		assertFalse(html, html.contains("研发"));

		html = page("tree=tagA&open=1");
		assertTrue(html, html.contains("研发") && html.contains("&oldopen=1:&open=-1&id=1\""));
		// no open parameter: the session keeps node 1 open, in every layout
		html = page("tree=tagA&style=list");
		assertTrue(html, html.contains("研发") && html.contains("class=\"tree-table\""));
		html = page("tree=tagA&style=table");
		assertTrue(html, html.contains("研发") && html.contains("/lornelor/images/zh_CN/root_open.gif"));

		html = page("tree=tagA&open=-1");
		assertFalse(html, html.contains("研发"));
		html = page("tree=tagA&openall=1");
		assertTrue(html, html.contains("Java组"));
		html = page("tree=tagA&openall=-1");
		assertFalse(html, html.contains("研发"));

		// the built tree is kept until reload
		assertFalse(page("tree=tagA&extra=1&openall=1").contains("doSubmit('7')"));
		assertTrue(page("tree=tagA&extra=1&reload=1").contains("doSubmit('7')"));
	}

	@Test
	public void savedTreeLoadsBack() throws Exception {
		ServletContext sc = WebappServer.context().getServletContext();
		new File((File) sc.getAttribute(ServletContext.TEMPDIR), "tree-tagB.ser").delete();
		assertTrue(page("tree=tagB&extra=1&save=1").contains("saved: true"));
		String html = page("tree=tagB&load=1");
		assertFalse(html, html.contains("no saved tree"));
		assertTrue(html, html.contains("doSubmit('7')"));
	}

	@Test
	public void everyImageOfTheTreeIsServed() throws Exception {
		String html = page("tree=tagC&style=table&openall=1");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("src=\"/lornelor(/[^\"]+)\"").matcher(html);
		int n = 0;
		for (; m.find(); n++)
			assertEquals(m.group(1), 200, WebappServer.get(m.group(1)).status);
		assertEquals(2, n);
	}
}
