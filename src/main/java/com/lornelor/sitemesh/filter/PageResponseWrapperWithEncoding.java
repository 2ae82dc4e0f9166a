/*
 * Extends SiteMesh's response wrapper so a caller can swap the buffered page for already decoded
 * characters and can ask whether the response stopped early. getContents and getPage use the
 * swapped content only while the superclass still has buffered content, so aborted or unparsable
 * responses still give the superclass result. sendError, sendRedirect and setStatus(304) mark the
 * response as aborted.
 */
package com.lornelor.sitemesh.filter;

import com.opensymphony.module.sitemesh.Page;
import com.opensymphony.module.sitemesh.PageParserSelector;
import com.opensymphony.module.sitemesh.filter.HttpContentType;
import com.opensymphony.module.sitemesh.filter.PageResponseWrapper;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * SiteMesh的PageResponseWrapper，可由外部设置已缓存的页面内容（已按编码转为字符），
 * 并可查询响应是否已中止（sendError、sendRedirect或304）。
 */
public class PageResponseWrapperWithEncoding extends PageResponseWrapper {

	/**
	 * 页面解析器选择器（父类中为私有）
	 */
	private final PageParserSelector parserSelector;

	/**
	 * 外部设置的页面内容，为null时使用父类的缓存
	 */
	private char[] contents = null;

	/**
	 * 是否已中止
	 */
	private boolean aborted = false;

	public PageResponseWrapperWithEncoding(HttpServletResponse response, PageParserSelector parserSelector) {
		super(response, parserSelector);
		this.parserSelector = parserSelector;
	}

	/**
	 * 设置页面内容，此后getContents()和getPage()使用此内容
	 */
	public void setContents(char[] contents) {
		this.contents = contents;
	}

	/**
	 * 中止或不可解析时返回null（同父类）
	 */
	public char[] getContents() throws IOException {
		char[] data = super.getContents();
		// The superclass result decides whether there is content at all; only then is it replaced
		// by the caller's characters.
		return data == null || contents == null ? data : contents;
	}

	public Page getPage() throws IOException {
		if (contents == null || super.getContents() == null)
			return super.getPage();

		// Parses the supplied characters with the parser chosen for the response's content type.
		return parserSelector.getPageParser(new HttpContentType(getContentType()).getType()).parse(contents);
	}

	public boolean isAborted() {
		return aborted;
	}

	public void setStatus(int sc) {
		// Only 304 Not Modified counts as aborted; other status codes pass through unchanged.
		if (sc == HttpServletResponse.SC_NOT_MODIFIED)
			aborted = true;
		super.setStatus(sc);
	}

	public void sendError(int sc) throws IOException {
		aborted = true;
		super.sendError(sc);
	}

	public void sendError(int sc, String msg) throws IOException {
		aborted = true;
		super.sendError(sc, msg);
	}

	public void sendRedirect(String location) throws IOException {
		aborted = true;
		super.sendRedirect(location);
	}
}
