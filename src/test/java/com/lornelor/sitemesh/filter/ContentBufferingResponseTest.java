/*
 * Tests ContentBufferingResponse, which keeps a page's output in a buffer instead of the
 * container's response so SiteMesh can parse it into Content and Page. Sent stands for the
 * container response, recording the content type and any text or bytes that reach it; buffer wraps
 * it with a SiteMesh Factory, content processor and web app context. Tests write through the
 * wrapper, then check parsing, copying out with writeOriginal or writeResponse, charset decoding
 * of stream output, download detection, and that redirects, errors and 304 leave no page.
 */
package com.lornelor.sitemesh.filter;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Function;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.lornelor.filter.Fakes;
import com.opensymphony.module.sitemesh.Config;
import com.opensymphony.module.sitemesh.Factory;
import com.opensymphony.module.sitemesh.Page;
import com.opensymphony.sitemesh.compatability.PageParser2ContentProcessor;
import com.opensymphony.sitemesh.webapp.SiteMeshWebAppContext;

public class ContentBufferingResponseTest {

	static final String PAGE = "<html><head><title>标题 Title</title></head><body><p>正文 body</p></body></html>";

	/** The container's response: keeps the content type and what is sent. */
	static class Sent {
		/**
		 * Writer output lands in text and stream output in bytes, so a test can tell which path
		 * the copy back took.
		 */
		final StringWriter text = new StringWriter();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String contentType;
		/**
		 * setContentType and getContentType share the contentType field, so any type the wrapper
		 * passes on is visible to the assertions.
		 */
		final HttpServletResponse response = Fakes.of(HttpServletResponse.class,
				"setContentType", (Function<Object[], Object>) a -> contentType = (String) a[0],
				"getContentType", (Function<Object[], Object>) a -> contentType,
				"getWriter", new PrintWriter(text),
				"getOutputStream", new ServletOutputStream() {
					public void write(int b) {
						bytes.write(b);
					}
					// Always ready, so writes never wait for a listener.
					public boolean isReady() {
						return true;
					}
					public void setWriteListener(WriteListener l) {
					}
				});
	}

	/** Built as SiteMesh 2.4.2's SiteMeshFilter builds them: Factory from the filter's Config, its ContentProcessor, the web app context. */
	static ContentBufferingResponse buffer(Sent sent, boolean withFactory, String charset) {
		// no decorators: sitemesh-default.xml asks for the file
		ServletContext servletContext = Fakes.of(ServletContext.class, "getResourceAsStream", (Function<Object[], Object>) a ->
				"/WEB-INF/decorators.xml".equals(a[0]) ? new ByteArrayInputStream("<decorators/>".getBytes()) : null);
		// Config takes its servlet context from the fake FilterConfig, so the Factory reads its
		// files through the fake above.
		Factory factory = Factory.getInstance(new Config(Fakes.of(FilterConfig.class, "getServletContext", servletContext)));
		SiteMeshWebAppContext context = new SiteMeshWebAppContext(Fakes.of(HttpServletRequest.class), sent.response, servletContext);
		PageParser2ContentProcessor processor = new PageParser2ContentProcessor(factory);
		// withFactory picks the five-argument constructor, which also takes the factory and a
		// charset; the three-argument one leaves the choice of what gets parsed to the processor.
		return withFactory ? new ContentBufferingResponse(sent.response, processor, context, factory, charset)
				: new ContentBufferingResponse(sent.response, processor, context);
	}

	@Test
	public void givesBackTheBufferedPage() throws Exception {
		Sent sent = new Sent();
		ContentBufferingResponse r = buffer(sent, true, null);
		r.setContentType("text/html");
		r.getWriter().print(PAGE);

		// The content type reaches the container at once, while the body stays in the buffer.
		assertEquals("text/html", sent.contentType);
		assertEquals("", sent.text.toString());
		assertEquals("标题 Title", r.getContent().getTitle());
		Page page = r.getPage();
		assertEquals("标题 Title", page.getTitle());
		assertEquals("<p>正文 body</p>", page.getBody());
		// writeOriginal copies the buffered writer text to the given response unchanged.
		r.writeOriginal(sent.response);
		assertEquals(PAGE, sent.text.toString());
		assertFalse(r.isFileDownload());
	}

	@Test
	public void streamWithoutCharsetIsUtf8AndWrittenBackAsIs() throws Exception {
		Sent sent = new Sent();
		ContentBufferingResponse r = buffer(sent, true, null);
		r.setContentType("text/html");
		// With no charset given, the bytes are decoded as UTF-8 for parsing, but writeOriginal
		// sends the original bytes to the stream.
		r.getOutputStream().write(PAGE.getBytes("UTF-8"));

		assertEquals("text/html", sent.contentType);
		assertEquals("标题 Title", r.getContent().getTitle());
		assertEquals("标题 Title", r.getPage().getTitle());
		r.writeOriginal(sent.response);
		assertArrayEquals(PAGE.getBytes("UTF-8"), sent.bytes.toByteArray());
	}

	@Test
	public void givenCharsetIsAddedToTheTypeAndDecodesTheStream() throws Exception {
		Sent sent = new Sent();
		ContentBufferingResponse r = buffer(sent, true, "GBK");
		r.setContentType("text/html");
		// A charset given to the wrapper is appended with no space to a type that lacks one; a
		// type naming its own charset passes unchanged.
		assertEquals("text/html;charset=GBK", sent.contentType);
		r.setContentType("text/html; charset=UTF-8");
		assertEquals("text/html; charset=UTF-8", sent.contentType);

		// Though the last type names UTF-8, the title parses correctly only because the stream is
		// decoded with the given GBK.
		r.getOutputStream().write(PAGE.getBytes("GBK"));
		assertEquals("标题 Title", r.getContent().getTitle());
		StringWriter out = new StringWriter();
		// writeResponse writes the decoded page as characters to the writer.
		r.writeResponse(new PrintWriter(out));
		assertEquals(PAGE, out.toString());
	}

	@Test
	public void writerTextIsSentUnchangedWhateverTheCharset() throws Exception {
		// Writer output is already characters, so with a null charset and with GBK it comes back
		// identical.
		for (String charset : new String[] { null, "GBK" }) {
			Sent sent = new Sent();
			ContentBufferingResponse r = buffer(sent, true, charset);
			r.setContentType("text/html");
			r.getWriter().print(PAGE);
			StringWriter out = new StringWriter();
			r.writeResponse(new PrintWriter(out));
			assertEquals(charset, PAGE, out.toString());
			assertEquals(charset, "标题 Title", r.getContent().getTitle());
		}
	}

	@Test
	public void attachmentIsADownload() {
		ContentBufferingResponse r = buffer(new Sent(), true, null);
		// An attachment disposition counts as a download; inline does not.
		r.setHeader("Content-Disposition", "inline");
		assertFalse(r.isFileDownload());
		r.setHeader("Content-Disposition", "attachment; filename=a.txt");
		assertTrue(r.isFileDownload());
	}

	@Test
	public void abortedResponseSendsNothing() throws Exception {
		// how picks the way the response is abandoned: 0 a redirect, 1 a 404 error, 2 a 304
		// status; each time the buffered page is dropped and writeOriginal sends nothing.
		for (int how = 0; how < 3; how++) {
			Sent sent = new Sent();
			ContentBufferingResponse r = buffer(sent, true, null);
			r.setContentType("text/html");
			r.getWriter().print(PAGE);
			if (how == 0)
				r.sendRedirect("/elsewhere");
			else if (how == 1)
				r.sendError(404);
			else
				r.setStatus(304);
			assertNull(r.getPage());
			r.writeOriginal(null, sent.response, null);
			assertEquals("", sent.text.toString());
		}
	}

	@Test
	public void withoutFactoryTheProcessorChoosesWhatIsParsed() throws Exception {
		Sent sent = new Sent();
		ContentBufferingResponse r = buffer(sent, false, null);
		r.setContentType("text/html");
		r.getWriter().print(PAGE);
		assertEquals("标题 Title", r.getContent().getTitle());
		r.writeOriginal(null, sent.response, null);
		assertEquals(PAGE, sent.text.toString());

		// A fresh wrapper with an image type: the processor declines to parse it, so getPage is
		// null.
		r = buffer(new Sent(), false, null);
		r.setContentType("image/png");
		assertNull(r.getPage());
	}
}
