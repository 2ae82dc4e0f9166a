/*
 * Writes a small JavaScript helper, getFileName, and a hidden file-input style into the page at
 * most once per request. It shares the request attribute HAS_SCRIPT_ATTRIBUTE_NAME with
 * suphtmlTag, which calls getHtmlScript directly when it renders first.
 */
package com.lornelor.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class suphtmlscriptTag extends TagSupport {
	public static final long serialVersionUID = 1L;
	/**
	 * Only the attribute's presence matters; both tags store an empty string as its value.
	 */
	public static final String HAS_SCRIPT_ATTRIBUTE_NAME = "has_html_script";
	
	/**
	 * Function: doStartTag
	 *
	 * Called when the start tag is found.
	 */
	public int doStartTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();
		try {
			if (request.getAttribute(HAS_SCRIPT_ATTRIBUTE_NAME) == null){
				pageContext.getOut().print(getHtmlScript());
				// The marker is set only after the print succeeds, so a failed write lets a later
				// tag try again.
				request.setAttribute(HAS_SCRIPT_ATTRIBUTE_NAME, "");
			}
		} catch (IOException ioException) {
			throw new JspException("Error: IOException while writing to the user");
		}
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
	
	/**
	 * getFileName returns the text after the last backslash, or else after the last slash, or else
	 * the whole string. For example, "C:\dir\a.txt" becomes "a.txt" and "a.txt" stays unchanged.
	 */
	public static String getHtmlScript() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<script type=\"text/javascript\">\r\n")
			  .append("<!--\r\n")
			  .append("function getFileName(strPath){\r\n")
			  .append(" if (strPath.lastIndexOf(\"\\\\\") >= 0)\r\n")
			  .append("return strPath.substring(strPath.lastIndexOf(\"\\\\\") + 1);\r\n")
			  .append("else if (strPath.lastIndexOf(\"/\") >= 0)\r\n")
			  .append("return strPath.substring(strPath.lastIndexOf(\"/\") + 1);\r\n")
			  .append("else return strPath;\r\n")
			  .append("}\r\n")
			  .append("-->\r\n")
			  .append("</script>\r\n")
			  .append("<style> input.file{ font-size:12px; margin:0px; position:relative; top:-0px; left:-200px; filter:alpha(opacity=0); opacity:0; cursor:pointer; } </style>");
		return buffer.toString();
	}

}
