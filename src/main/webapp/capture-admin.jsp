<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.lornelor.filter.FileCaptureFilter,com.lornelor.util.RefreshTask,com.lornelor.util.StringList,com.lornelor.util.Util,java.util.Hashtable" %><%
	// Refresh and clean the pages of FileCaptureFilter (web.xml) through the object it publishes.
	// ?action=refresh&url=/capture/news.jsp?id=3   queue a page for in-process regeneration
	// ?action=clean&url=/news.jsp[&var=INT_id_REQ&value=3]   delete the files of a rule; shows the task key
	// ?action=msg&key=...   the files a clean task deleted
	// ?action=remove&url=/lornelor/capture/news.jsp?id=3   delete the file of one address
	FileCaptureFilter f = (FileCaptureFilter)application.getAttribute(FileCaptureFilter.APPLICATION_ATTRIBUTE_NAME);
	if(f == null || !f.hasPermission(request)) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	}
	String action = request.getParameter("action");
	String url = request.getParameter("url");
	String result = "";
	if("refresh".equals(action))
		result = "refreshURL: " + f.refreshURL(url);
	else if("clean".equals(action)) {
		Hashtable params = new Hashtable();
		if(request.getParameter("var") != null)
			params.put(request.getParameter("var"), request.getParameter("value"));
		result = "clean task key: " + f.cleanCaptureFile(url, params);
	}
	else if("msg".equals(action)) {
		StringList files = f.getCleanCaptureFileMsg(request.getParameter("key"));
		result = files == null ? "not complete: " + f.getErrorMessage() : "deleted: " + java.util.Arrays.asList(files.toStringArray());
	}
	else if("remove".equals(action))
		result = "removeURLPage: " + f.removeURLPage(url);
	RefreshTask task = url != null && (action == null || "refresh".equals(action)) ? f.getRefreshTask(url) : null;
%><html>
<head><title>page capture</title></head>
<body>
<p id="result"><%= Util.XMLEncode(result) %></p>
<% if(task != null) { %><p id="task"><%= Util.XMLEncode(task.toString()) %></p><% } %>
<p>queued or running: <%= f.getRefreshTaskSize() %>, done: <%= f.getRefreshProcTotal() %> in <%= f.getRefreshProcTotalTime() %> ms, busy workers: <%= f.getTotalRunningThread() %></p>
<p>error: <%= Util.XMLEncode(f.getErrorMessage()) %></p>
</body>
</html>
