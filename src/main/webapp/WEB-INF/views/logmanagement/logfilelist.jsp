<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Log-Dateien</h1>
<form action="<c:url value='/logmanagement/download'/>" method="post">
<input type="hidden" name="logFileFolder" value="${logFileFolder}"><input type="hidden" name="selectfiles" value="1">
<table>
<tr><th></th><th>Datei</th><th>Bytes</th></tr>
<c:forEach var="f" items="${logFileList}"><tr><td><input type="checkbox" name="<c:out value='${f.path}'/>"></td><td><c:out value="${f.path}"/></td><td>${f.length()}</td></tr></c:forEach>
</table>
<p><button>Auswahl herunterladen</button> <a href="<c:url value='/logmanagement/logviewer'/>">Zurück</a></p>
</form>
</body>
</html>
