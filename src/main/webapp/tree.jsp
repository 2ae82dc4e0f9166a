<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.io.File, com.lornelor.ui.tree.*" %>
<%@ taglib uri="http://www.lornelor.com/tags" prefix="lo" %>
<%!
	/** The page's data: a department with its sub-departments (null when it has none). */
	public static class Dept extends TreeNodeObjectAbstract {
		private static final long serialVersionUID = 1L;
		private final String id;
		private final String name;
		private Dept[] down;

		public Dept(Dept root, Dept parent, String id, String name) {
			super(root, parent);
			this.id = id;
			this.name = name;
		}

		Dept add(String id, String name) {
			Dept d = new Dept(getRootNode() == null ? this : (Dept) getRootNode(), this, id, name);
			down = (down == null) ? new Dept[1] : java.util.Arrays.copyOf(down, down.length + 1);
			down[down.length - 1] = d;
			return d;
		}

		public String getId() { return id; }
		public String getName() { return name; }
		public TreeNodeObject[] getDownTreeNodeObject() { return down; }
	}
%>
<%
	// style=ztree|list|table, tree=<tree name>, extra=1 adds a department to the data,
	// save=1 saves the tree after printing it, load=1 prints the tree saved under this name
	String style = request.getParameter("style");
	if (!"list".equals(style) && !"table".equals(style)) style = "ztree";
	int htmlStyle = "list".equals(style) ? HtmlTree.HTML_STYLE_TREEVIEW
			: "table".equals(style) ? HtmlTree.HTML_STYLE_TABLE : HtmlTree.HTML_STYLE_ZTREE;
	String name = request.getParameter("tree");
	if (name == null || !name.matches("\\w+")) name = "demo";
	String self = request.getContextPath() + "/tree.jsp?style=" + style + "&tree=" + name;
	File file = new File((File) application.getAttribute("javax.servlet.context.tempdir"), "tree-" + name + ".ser");

	Dept company = new Dept(null, null, "0", "公司");
	Dept hq = company.add("1", "总部");
	Dept rd = hq.add("2", "研发");
	rd.add("4", "Java组");
	rd.add("5", "Web组");
	hq.add("3", "销售");
	company.add("6", "档案室");
	if (request.getParameter("extra") != null) company.add("7", "新部门");

	HtmlTree tree;
	if (request.getParameter("load") != null) {
		tree = HtmlTree.loadFromFile(file.getPath(), Dept.class.getClassLoader());
		if (tree != null) tree.setRequest(request);
	} else {
		tree = new HtmlTree(request, company);
		tree.setTreeName(name);
	}
	request.setAttribute("deptTree", tree);
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>HtmlTree</title>
<script type="text/javascript">
function doSubmit(id) { var f = document.forms["menu"]; f.appId.value = id; f.submit(); }
</script>
</head>
<body>
<p><a href="tree.jsp?style=ztree&tree=<%= name %>">ztree</a> | <a href="tree.jsp?style=list&tree=<%= name %>">list</a>
 | <a href="tree.jsp?style=table&tree=<%= name %>">table</a> | <a href="<%= self %>&openall=1">open all</a>
 | <a href="<%= self %>&openall=-1">close all</a> | <a href="<%= self %>&extra=1&reload=1">reload with 新部门</a>
 | <a href="<%= self %>&save=1">save</a> | <a href="<%= self %>&load=1">load</a></p>
<% if (request.getParameter("appId") != null) { %><p id="chosen">chosen: <%= request.getParameter("appId").replaceAll("\\W", "") %></p><% } %>
<% if (tree == null) { %><p id="loaded">no saved tree</p><% } %>
<lo:htmlTree name="deptTree" htmlStyle="<%= htmlStyle %>" treePage="<%= self %>" action="<%= self %>"
	scroll="false"><p class="tree-after">部门树</p></lo:htmlTree>
<% if (tree != null && request.getParameter("save") != null) { %><p id="saved">saved: <%= tree.saveToFile(file.getPath()) %></p><% } %>
</body>
</html>
