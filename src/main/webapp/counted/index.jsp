<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><html>
<head><title>counted page</title></head>
<body>
<p>This page passes through CounterFilter (counterName "page"); the counter follows it.</p>
</body>
</html>
