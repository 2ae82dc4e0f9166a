/*
 * Renders a file-upload control as HTML and inline JavaScript for a JSP page, in single-file or
 * multi-file form depending on the multiple attribute. The attribute setters fill the fields, and
 * doStartTag builds the whole markup in one buffer and prints it. Before the control, it prints
 * the shared getFileName script from suphtmlscriptTag unless a request attribute shows that script
 * was already written during this request. The request attribute is set only after a successful
 * print, so a later tag on the same page skips the duplicate script.
 */
package com.lornelor.tags;

import com.lornelor.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class suphtmlTag extends TagSupport {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Chooses the rendering branch in doStartTag; false unless setMultiple received "true" or "1".
	 */
	private boolean multiple;
	private String name;
	/**
	 * Zero or below means no size attribute is written on the single-file input.
	 */
	private int size = 0;
	private String cssClass;
	private String buttonClass;
	private String text;
	private String value;
	
	private String imgUpload;
	private String imgEdit;
	private String imgDelete;
	
	/**
	 * The id attribute and the name attribute write the same field, so whichever setter runs last
	 * wins and the value is used for both the element id and the form field name.
	 */
	public void setId(String id) {
		name = id;
	}
	
	/**
	 * A null argument leaves the current value untouched. The match is case-sensitive after
	 * trimming, so " 1 " gives true but "TRUE" gives false.
	 */
	public void setMultiple(String multiple) {
		if (multiple != null) {
			String val = multiple.trim();
			if ("true".equals(val) || "1".equals(val)) {
				this.multiple = true;
			} else {
				this.multiple = false;
			}
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSize(String size) {
		// Non-numeric or null input is swallowed and the previous size is kept (0 by default), so
		// "abc" simply omits the size attribute.
		try {
			this.size = Integer.parseInt(size);
		} catch(Exception e) {
			
		}
	}
	
	public void setClass(String cl) {
		this.cssClass = cl;
	}
	
	public void setButtonclass(String cl) {
		this.buttonClass = cl;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setText(String value) {
		this.text = value;
	}

	public void setImgupload(String imgUpload) {
		this.imgUpload = imgUpload;
	}

	public void setImgedit(String imgEdit) {
		this.imgEdit = imgEdit;
	}

	public void setImgdelete(String imgDelete) {
		this.imgDelete = imgDelete;
	}
	
	
	/**
	 * Function: doStartTag
	 *
	 * Called when the start tag is found.
	 */
	public int doStartTag() throws JspException {
		StringBuffer buffer = new StringBuffer();
		// The random suffix keeps element ids and the generated JavaScript constructor and
		// instance names of one tag apart from those of other tags on the same page.
		String spanId = StringUtils.randomString(8);
		boolean hasScript = false;
		HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();
		// The request attribute is shared with suphtmlscriptTag, so the helper script is written
		// at most once per request whichever tag renders first.
		if (request.getAttribute(suphtmlscriptTag.HAS_SCRIPT_ATTRIBUTE_NAME) == null){
			buffer.append(suphtmlscriptTag.getHtmlScript());
			hasScript = true;
		}
		if (multiple) {
			//多文件上传
			String contextPath = request.getContextPath();
			
			// imgUpload stays a plain URL and is HTML-escaped where it is written, while imgEdit
			// and imgDelete below are turned into complete img markup. That markup is spliced into
			// a double-quoted JavaScript string inside innerHTML, which is why it carries escaped
			// quotes and user URLs are HTML-escaped and then JS-escaped.
			if (imgUpload == null || imgUpload.length() == 0) {
				imgUpload = contextPath + "/images/zh_CN/pthlupload-addfile.png";
			}
			
			if (imgEdit == null || imgEdit.length() == 0) {
				imgEdit = "<img src=\\\"" + contextPath + "/images/zh_CN/pthlupload-edit.gif\\\" title=\\\"修改\\\" />";
			} else {
				imgEdit = "<img src=\\\"" + escapeJs(escapeHtml(imgEdit)) + "\\\" title=\\\"修改\\\" />";
			}
			
			if (imgDelete == null || imgDelete.length() == 0) {
				imgDelete = "<img src=\\\"" + contextPath + "/images/zh_CN/pthlupload-delete.gif\\\" title=\\\"删除\\\" />";
			} else {
				imgDelete = "<img src=\\\"" + escapeJs(escapeHtml(imgDelete)) + "\\\" title=\\\"删除\\\" />";
			}
			
			// The visible add button is an image with a fully transparent file input (name + "1")
			// laid over it. Choosing a file calls add() on the per-tag instance created at the end
			// of this script.
			buffer.append("<style type=\"text/css\">")
				 .append(".pthlAdjunctAddButton{position:relative; width:70px; height:25px; overflow:hidden; line-height:25px; cursor:pointer;}")
				 .append(".pthlInputFile{position:absolute; z-index:1; right:0px; top:0px; width:70px; height:25px; cursor:pointer; filter:alpha(opacity=0); opacity:0;}")
				 .append(".pthlFileInfo{position:relative; height:25px; width:auto;}")
				 .append(".pthlFileName{float:left; width:auto; height:25px; line-height:25px; z-index:2;}")
				 .append(".pthlFileOperate{position:relative; float:left; width:20px; height:20px; margin:0px 2px; padding-top:4px; line-height:20px; overflow:hidden; z-index:2; text-align:center; text-decoration:underline; color:#666666; cursor:pointer;}")
				 .append("</style>")
				 .append("<div style=\"width:100%; height:auto; font-size:12px;\">")
				 .append("<div id=\"adjunctAddButton").append(spanId).append("\" class=\"pthlAdjunctAddButton\">")
				 .append("<input type=\"file\" id=\"").append(escapeHtml(name)).append("1\" name=\"").append(escapeHtml(name)).append("1\" size=\"1\" class=\"pthlInputFile\"  onChange=\"objUploadOperate").append(spanId).append(".add()\" />")
				 .append("<img src=\"").append(escapeHtml(imgUpload)).append("\" />")
				 .append("</div>")
				 .append("<div id=\"adjunctList").append(spanId).append("\" style=\"width:100%; margin-top:10px;\"></div>")
				 .append("</div>")
				 .append("<script type=\"text/javascript\">\n")
				 .append("function pthlUploadOperate").append(spanId).append("(options){\n")
				 .append("options = options || {};\n")
				 .append("var objAddBtn = document.getElementById(options[\"addBtnId\"]);\n")
				 .append("var objAdjunctList = document.getElementById(options[\"adjunctList\"]);\n")
				 .append("var nNumber = 1;\n")
				 .append("var objNowInput = document.getElementById((options[\"inputMark\"] + nNumber.toString()));\n")
				 .append("var objModel = this;\n")
				 .append("this.add = function(){\n")
				 .append("var objNewInput = document.createElement(\"input\");\n")
				 .append("var objNewFileInfo = document.createElement(\"div\");\n")
				 .append("var strFileUrl = objNowInput.value;\n")
				 .append("var strFileName = strFileUrl.replace(/.*\\\\(.+)/, \"$1\");\n")
				 .append("var objNewFileEdit;\n")
				 .append("var objNewFileRemove;\n")
				 .append("var objNewFileInput;\n")
				 .append("objNewInput.setAttribute(\"type\", \"file\");\n")
				 .append("objNewInput.setAttribute(\"id\", options[\"inputMark\"] + (nNumber + 1).toString());\n")
				 .append("objNewInput.setAttribute(\"name\", options[\"inputMark\"] + (nNumber + 1).toString());\n")
				 .append("objNewInput.setAttribute(\"size\", \"1\");\n")
				 .append("objNewInput.className = \"pthlInputFile\";\n")
				 .append("objNewInput.onchange = objModel.add;\n")
				 .append("objAddBtn.appendChild(objNewInput);\n")
				 .append("objNewFileInfo.setAttribute(\"id\", \"fileInfo\" + options[\"inputMark\"] + nNumber.toString());\n")
				 .append("objNewFileInfo.className = \"pthlFileInfo\";\n")
				 .append("objNewFileInfo.innerHTML = \"<div id=\\\"fileName\" + options[\"inputMark\"] + nNumber.toString() + \"\\\" class=\\\"pthlFileName\\\">\" + strFileName + \"</div><div id=\\\"fileEdit\" + options[\"inputMark\"] + nNumber.toString() + \"\\\" class=\\\"pthlFileOperate\\\">").append(imgEdit).append("</div><div id=\\\"fileRemove\" + options[\"inputMark\"] + nNumber.toString() + \"\\\" class=\\\"pthlFileOperate\\\">").append(imgDelete).append("</div>\";\n")
				 .append("objAdjunctList.appendChild(objNewFileInfo);\n")
				 .append("objNewFileRemove = document.getElementById(\"fileRemove\" + options[\"inputMark\"] + nNumber.toString());\n")
				 .append("objNewFileEdit = document.getElementById(\"fileEdit\" + options[\"inputMark\"] + nNumber.toString());\n")
				 .append("objNowInput.onchange = objModel.edit;\n")
				 .append("objNewFileRemove.onclick = objModel.remove;\n")
				 .append("objNewFileInput = objAddBtn.removeChild(objNowInput);\n")
				 .append("objNewFileInput.title = \"修改\";\n")
				 .append("objNewFileInput.number = nNumber;\n")
				 .append("objNewFileRemove.number = nNumber;\n")
				 .append("objNewFileEdit.appendChild(objNewFileInput);\n")
				 .append("objNowInput = document.getElementById((options[\"inputMark\"] + (nNumber + 1).toString()));\n")
				 .append("nNumber++;")
				 .append("}\n")
				 .append("this.edit = function(){\n")
				 .append("var strFileName = this.value.replace(/.*\\\\(.+)/, \"$1\");\n")
				 .append("document.getElementById(\"fileName\" + options[\"inputMark\"] + this.number.toString()).innerHTML = strFileName;")
				 .append("}\n")
				 .append("this.remove = function(){\n")
				 .append("var nRemove = this.number;\n")
				 .append("objAdjunctList.removeChild(document.getElementById(\"fileInfo\" + options[\"inputMark\"] + this.number.toString()));\n")
				 .append("for (var n = nRemove; n < nNumber; n++){\n")
				 .append("try{\n")
				 .append("var objFileInput;var objFileInfo;var objFileName;var objFileEdit;var objFileRemove;\n")
				 .append("objFileInput = document.getElementById(options[\"inputMark\"] + (n + 1).toString());\n")
				 .append("objFileInput.number = n;\n")
				 .append("objFileInput.setAttribute(\"id\", options[\"inputMark\"] + n.toString());\n")
				 .append("objFileInput.setAttribute(\"name\", options[\"inputMark\"] + n.toString());\n")
				 .append("objFileInfo = document.getElementById(\"fileInfo\" + options[\"inputMark\"] + (n + 1).toString());\n")
				 .append("objFileName = document.getElementById(\"fileName\" + options[\"inputMark\"] + (n + 1).toString());\n")
				 .append("objFileEdit = document.getElementById(\"fileEdit\" + options[\"inputMark\"] + (n + 1).toString());\n")
				 .append("objFileRemove = document.getElementById(\"fileRemove\" + options[\"inputMark\"] + (n + 1).toString());\n")
				 .append("objFileInfo.setAttribute(\"id\", \"fileInfo\" + options[\"inputMark\"] + n.toString());\n")
				 .append("objFileName.setAttribute(\"id\", \"fileName\" + options[\"inputMark\"] + n.toString());\n")
				 .append("objFileEdit.setAttribute(\"id\", \"fileEdit\" + options[\"inputMark\"] + n.toString());\n")
				 .append("objFileRemove.setAttribute(\"id\", \"fileRemove\" + options[\"inputMark\"] + n.toString());\n")
				 .append("objFileRemove.number = n;")
				 .append("}\n")
				 .append("catch(exception){}")
				 .append("}\n")
				 .append("nNumber--;")
				 .append("}")
				 .append("}\n")
				 .append("var objUploadOperate").append(spanId).append(" = new pthlUploadOperate").append(spanId).append("({\"addBtnId\":\"adjunctAddButton").append(spanId).append("\",\"adjunctList\":\"adjunctList").append(spanId).append("\",\"inputMark\":\"").append(escapeJs(name)).append("\"})\n")
				 .append("</script>\n");
			// Clearing the image fields after use makes a later doStartTag on the same handler
			// instance derive the defaults again, instead of wrapping the already-built img markup
			// a second time.
			this.setImgupload("");
			this.setImgedit("");
			this.setImgdelete("");
		} else {
			//单文件上传
			buffer.append("<span style=\"width:auto;\">")
				  .append("<span name=\"").append(spanId).append("\" id=\"").append(spanId).append("\"")
				  .append(" style=\"position:relative; width:auto;\"");
					// The optional class goes on the file-name span, not on the button; the button
					// uses buttonClass or falls back to "button".
					if (cssClass != null && cssClass.length() > 0) {
						buffer.append(" class=\"").append(escapeHtml(cssClass)).append("\"");
					}
			buffer.append(">");
					if (value != null && value.length() > 0) {
						buffer.append(escapeHtml(value));
					}
			// The full-width space after the value keeps the span from collapsing when no file
			// name is shown.
			buffer.append("　</span>")
				  .append("<span style=\"position:relative; overflow:hidden;\">")
				 .append("<input type=\"button\" hidefocus class=\"");
			if (buttonClass != null && buttonClass.length() > 0) {
				buffer.append(escapeHtml(buttonClass));
			} else {
				buffer.append("button");
			}
			buffer.append("\" style=\"\"")
				  .append("onclick=\"document.getElementById('").append(escapeHtml(escapeJs(name))).append("').click();\"")
				  .append("value=\"");
			if (text != null && text.length() > 0) {
				buffer.append(escapeHtml(text));
			} else {
				buffer.append("选择文件");
			}
			buffer.append("\" />")
				  .append("<input type=\"file\" hidefocus");
			if (name != null && name.length() > 0) {
				buffer.append(" name=\"").append(escapeHtml(name)).append("\" id=\"").append(escapeHtml(name)).append("\"");
			}
			if (size > 0) {
				buffer.append(" size=\"").append(size).append("\"");
			}
			// getFileName comes from the helper script emitted above or by suphtmlscriptTag. For
			// example, "C:\docs\a.txt" shows "a.txt" in the span, and the full path is kept as the
			// span's title.
			buffer.append(" onchange=\"document.getElementById('").append(spanId).append("').innerHTML=getFileName(this.value + '　'); document.getElementById('").append(spanId).append("').title=this.value;\"")
				  .append("style=\"position:absolute; z-index:2; left:0px; top:0px; width:70px; opacity:0; filter:Alpha(Opacity=0); cursor:pointer;\"")
				  .append("/></span>")
				  .append("</span>")
				  .append("<script type=\"text/javascript\">if(document.getElementById(\"").append(escapeJs(name)).append("\").value.length>0){document.getElementById(\"").append(spanId).append("\").innerHTML=document.getElementById(\"").append(escapeJs(name)).append("\").value;}</script>");
		}
		try {
			this.pageContext.getOut().print(buffer.toString());
			// The marker is set only after printing succeeds. If an IOException occurs, the next
			// tag still emits the helper script.
			if (hasScript) {
				request.setAttribute(suphtmlscriptTag.HAS_SCRIPT_ATTRIBUTE_NAME, "");
			}
		} catch (IOException ioException) {
			throw new JspException("Error: IOException while writing to the user");
		}
		// The tag body is never evaluated; doEndTag then lets the rest of the page render.
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Null input returns null. Otherwise the five HTML-special characters become entities, e.g.
	 * a"b becomes a&quot;b, so values can sit inside double-quoted attributes or element text.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s) {
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
