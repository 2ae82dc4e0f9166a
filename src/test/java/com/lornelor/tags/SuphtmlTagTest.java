/*
 * Fetches upload.jsp from the embedded webapp and checks what the suphtmlscript and suphtml tags
 * render. That is the shared script once in the head, a single file input with its label span and
 * a multiple-file input with its uploader object, and every image the page names must be served.
 */
package com.lornelor.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.lornelor.test.WebappServer;

/** The suphtmlscript and suphtml tags as upload.jsp uses them. */
public class SuphtmlTagTest {

	@Test
	public void scriptOnceThenSingleAndMultipleInputs() throws Exception {
		WebappServer.Response r = WebappServer.get("/upload.jsp");
		assertEquals(200, r.status);
		String html = r.text();
		// suphtmlscript in the head writes the script; the two suphtml tags do not repeat it
		assertEquals(1, html.split("function getFileName", -1).length - 1);
		assertTrue(html.indexOf("function getFileName") < html.indexOf("<body>"));

		assertTrue(html, html.contains("<input type=\"file\" hidefocus name=\"doc\" id=\"doc\" size=\"30\""));
		// The span name is eight word characters made per tag; the \1 back-reference makes id
		// equal it, and the next line finds the same value in the script that fills the span.
		Matcher span = Pattern.compile("<span name=\"(\\w{8})\" id=\"\\1\" style=\"position:relative; width:auto;\">未选择　</span>").matcher(html);
		assertTrue(html, span.find());
		assertTrue(html, html.contains("document.getElementById('" + span.group(1) + "').innerHTML=getFileName(this.value + '　')"));

		// The eight-character suffix after adjunctAddButton is reused in the uploader object's
		// variable, its constructor and its ids.
		Matcher add = Pattern.compile("<div id=\"adjunctAddButton(\\w{8})\" class=\"pthlAdjunctAddButton\"><input type=\"file\" id=\"files1\" name=\"files1\"").matcher(html);
		assertTrue(html, add.find());
		assertTrue(html, html.contains("var objUploadOperate" + add.group(1) + " = new pthlUploadOperate" + add.group(1) + "({\"addBtnId\":\"adjunctAddButton" + add.group(1) + "\",\"adjunctList\":\"adjunctList" + add.group(1) + "\",\"inputMark\":\"files\"})"));

		// Image paths may sit in script strings with escaped quotes, so a backslash is allowed
		// before each quote; exactly three images are expected.
		Matcher img = Pattern.compile("src=\\\\?\"/lornelor(/images/[^\"\\\\]+)\\\\?\"").matcher(html);
		int n = 0;
		for (; img.find(); n++)
			assertEquals(img.group(1), 200, WebappServer.get(img.group(1)).status);
		assertEquals(3, n);
	}
}
