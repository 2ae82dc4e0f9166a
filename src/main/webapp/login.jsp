<%@ page contentType="text/html;charset=UTF-8" import="com.lornelor.model.ModelFactory,com.lornelor.model.login.*,com.lornelor.appframework.action.ParentAction,com.lornelor.util.Util" %><%--
  The failure page of WebServicesFilter (failURL). Shows this session's login; ?user=NAME[&realm=R]
  logs it in through Login.acceptLogin, and its sid can then be used as ?sid=... on other requests.
--%><%
Login login = ModelFactory.getLogin(ParentAction.getProviderName());
LoginInfo info = login.getLoginInfo(request, response, true);
String user = request.getParameter("user");
if (user != null) login.acceptLogin(request.getParameter("realm"), user, info, 0, null);
if (info.getUserId() != null) {
%>sid=<%= info.getSid() %> user=<%= Util.XMLEncode(info.getUserId()) %>
<% } else { %>需要登录：login.jsp?user=NAME
<% } %>
