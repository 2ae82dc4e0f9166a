<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://www.lornelor.com/tags" prefix="lo" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>suphtml</title>
<lo:suphtmlscript/>
</head>
<body>
<form method="post" enctype="multipart/form-data" action="upload.jsp">
<p>单个文件：<lo:suphtml name="doc" text="选择文件" size="30" value="未选择"/></p>
<p>多个文件：<lo:suphtml name="files" multiple="true"/></p>
<p><input type="submit" value="上传"></p>
</form>
</body>
</html>
