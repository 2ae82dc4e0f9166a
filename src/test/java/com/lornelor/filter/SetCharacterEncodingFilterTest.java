/*
 * Checks the encoding filter through the running webapp and on instances built with Fakes. It
 * covers how Accept-Charset picks the request encoding, how WML clients get non-ASCII output as
 * hex entities, and how ignore and matchPrefix decide when an encoding is set. login registers the
 * session the page's sid names before any request.
 */
package com.lornelor.filter;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.test.WebappServer;

/** web.xml: encoding UTF-8, ignore true, wmlencoding UTF-8; the page /services/hello.jsp shows the request encoding. */
public class SetCharacterEncodingFilterTest {

	static final String PAGE = "/services/hello.jsp?sid=enc-test";

	@BeforeClass
	public static void login() {
		ModelFactory.getLogin("defaultProvider").acceptLogin("", "enc-user", new LoginInfo("enc-test", ""), 0, null);
	}

	static String encodingFor(String acceptCharset) throws Exception {
		String page = acceptCharset == null ? WebappServer.get(PAGE).text() : WebappServer.get(PAGE, "Accept-Charset", acceptCharset).text();
		// The label is 18 characters long; the encoding lies between it and the closing tags.
		return page.substring(page.indexOf("request encoding: ") + 18, page.indexOf("</p></body>"));
	}

	@Test
	public void wmlBrowserGetsEveryNonAsciiCharacterAsHexEntity() throws Exception {
		// A user agent containing wap marks a WML client.
		WebappServer.Response r = WebappServer.get(PAGE, "User-Agent", "Nokia6600/1.0 wap");
		assertEquals("text/vnd.wap.wml;charset=UTF-8", r.header("Content-Type"));
		assertTrue(r.text(), r.text().contains("<p>&#x670D;&#x52A1;&#x6B63;&#x5E38;</p>"));
		// An Accept header for WML works without that user agent.
		assertTrue(WebappServer.get(PAGE, "Accept", "text/vnd.wap.wml").text().contains("<p>&#x670D;&#x52A1;&#x6B63;&#x5E38;</p>"));
		// An ordinary browser gets the characters as they are.
		assertTrue(WebappServer.get(PAGE, "User-Agent", "Mozilla/5.0").text().contains("<p>服务正常</p>"));
	}

	@Test
	public void acceptCharsetChoosesTheRequestEncoding() throws Exception {
		assertEquals("UTF-8", encodingFor(null));
		assertEquals("UTF-8", encodingFor("gbk,utf-8;q=0.7")); // the configured one, bounded by ',' or ';'
		assertEquals("GB2312", encodingFor("gbk,gb2312")); // any 2312 before gbk
		assertEquals("GBK", encodingFor("iso-8859-1,gbk"));
		assertEquals("ISO-8859-1", encodingFor("x-unknown,iso-8859-1")); // else the first known token
		assertEquals("UTF-8", encodingFor("x-unknown")); // else the configured one
		// ignore: the client's own encoding is replaced
		String page = WebappServer.send("POST", PAGE, "a=1".getBytes(), "Content-Type", "application/x-www-form-urlencoded; charset=GBK").text();
		assertTrue(page, page.contains("request encoding: UTF-8<"));
	}

	/** The settings web.xml does not use: ignore off keeps the client's encoding; matchPrefix limits by file name. */
	@Test
	public void ignoreOffAndMatchPrefix() throws Exception {
		SetCharacterEncodingFilter filter = new SetCharacterEncodingFilter();
		filter.init(Fakes.of(FilterConfig.class, "getServletContext", Fakes.of(ServletContext.class),
				"getInitParameter", Fakes.named("encoding", "UTF-8", "ignore", "no", "matchPrefix", "pay")));
		String[][] cases = { // URI, client's encoding, encoding set by the filter
				{ "/app/pay.do", null, "UTF-8" }, { "/app/pay.do", "GBK", null }, { "/pay/other.do", null, null } };
		for (String[] c : cases) {
			List<String> set = new ArrayList<>();
			boolean[] chained = { false };
			filter.doFilter(Fakes.of(HttpServletRequest.class, "getRequestURI", c[0], "getCharacterEncoding", c[1],
					"setCharacterEncoding", (Function<Object[], Object>) a -> set.add((String) a[0])), null,
					Fakes.of(FilterChain.class, "doFilter", (Function<Object[], Object>) a -> chained[0] = true));
			assertEquals(String.join(" ", String.valueOf(c[0]), String.valueOf(c[1])), c[2] == null ? "[]" : "[" + c[2] + "]", set.toString());
			// Every case passes the request on, whether or not an encoding was set.
			assertTrue(chained[0]);
		}
	}

	/**
	 * A null value in the pairs leaves that init parameter absent.
	 */
	static SetCharacterEncodingFilter filter(String... params) throws Exception {
		SetCharacterEncodingFilter filter = new SetCharacterEncodingFilter();
		filter.init(Fakes.of(FilterConfig.class, "getServletContext", Fakes.of(ServletContext.class), "getInitParameter", Fakes.named(params)));
		return filter;
	}

	/** The same WML whether the page writes characters, or its bytes in the response's charset with either write. */
	@Test
	public void wmlKeepsTheMarkupAfterAnyRunOfCharacters() throws Exception {
		String page = "<p>新部门</p>未开通！";
		String[] charsets = { "GBK", "UTF-8", "GBK" };
		// Way 0 prints characters, way 1 writes the whole array, way 2 uses the offset-and-length
		// write.
		for (int way = 0; way < 3; way++) {
			int w = way;
			StringWriter sent = new StringWriter();
			// The writer collects what the filter finally sends to the WML client.
			filter("wmlencoding", "UTF-8").doFilter(Fakes.of(HttpServletRequest.class, "getHeader", Fakes.named("user-agent", "wap")),
					Fakes.of(HttpServletResponse.class, "getCharacterEncoding", charsets[w], "getWriter", new PrintWriter(sent)), (q, s) -> {
						byte[] b = page.getBytes(charsets[w]);
						if (w == 0)
							s.getWriter().print(page);
						else if (w == 1)
							s.getOutputStream().write(b);
						else
							s.getOutputStream().write(b, 0, b.length);
					});
			// Each character becomes its hex entity while the tags stay as written.
			assertEquals("way " + way, "<p>&#x65B0;&#x90E8;&#x95E8;</p>&#x672A;&#x5F00;&#x901A;&#xFF01;", sent.toString());
		}
	}

	/** A failure further down reaches the container on each of the filter's three ways down the chain. */
	@Test
	public void downstreamFailureIsPassedOn() throws Exception {
		// One case per route: a URI that misses matchPrefix, a WML client and an ordinary browser.
		String[][] cases = { { "pay", "/app/other.do", null }, { null, "/app/page.jsp", "wap" }, { null, "/app/page.jsp", "Mozilla/5.0" } };
		for (String[] c : cases) {
			try {
				filter("encoding", "UTF-8", "wmlencoding", "UTF-8", "matchPrefix", c[0]).doFilter(
						Fakes.of(HttpServletRequest.class, "getRequestURI", c[1], "getHeader", Fakes.named("user-agent", c[2])),
						Fakes.of(HttpServletResponse.class, "getWriter", new PrintWriter(new StringWriter())), (q, s) -> {
							throw new ServletException("down");
						});
				// Reaching this line means the exception was swallowed.
				fail(String.join(" ", c[1], c[2]));
			} catch (ServletException e) {
				assertEquals("down", e.getMessage());
			}
		}
	}
}
