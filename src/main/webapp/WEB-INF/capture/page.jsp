<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.lornelor.util.Util" %><%
	// Every /capture/<page> is served here (web.xml); FileCaptureFilter saves the output.
	// Included by the filter's in-process refresh, the page name is in the include path info.
	String p = (String)request.getAttribute("javax.servlet.include.path_info");
	if(p == null)
		p = request.getPathInfo();
	String id = request.getParameter("id");
	String n = request.getParameter("n");
%><html>
<head><title>capture <%= Util.XMLEncode(p) %></title></head>
<body>
<h1>page <%= Util.XMLEncode(p) %></h1>
<% if(id != null) { %><p>news id=<%= Util.XMLEncode(id) %></p><% } %>
<% if(n != null) { %><p>flash n=<%= Util.XMLEncode(n) %></p><% } %>
<p>generated at <%= System.currentTimeMillis() %></p>
<% if("/index.jsp".equals(p)) { %><ul>
<li><a href="news.jsp?id=1">news 1</a></li>
<li><a href="news.jsp?id=2">news 2</a></li>
</ul><% } %>
</body>
</html>
