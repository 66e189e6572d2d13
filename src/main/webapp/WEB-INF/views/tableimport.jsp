<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Tabellen-Import</h1>
<form action="<c:url value='/tableimport/importZipFile'/>" method="post" enctype="multipart/form-data">
	<label>Signiertes Paket (ZIP) <input type="file" name="file" accept=".zip"></label> <button>Importieren</button>
</form>
</body>
</html>
