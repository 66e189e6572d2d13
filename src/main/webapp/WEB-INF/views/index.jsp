<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Start</h1>
<table>
<c:forEach var="row" items="${tileButtons}"><tr><c:forEach var="t" items="${row}">
	<td><a href="<c:url value='${t.url}'/>" class="<c:out value='${t.icon}'/>"><c:out value="${t.name}"/></a></td></c:forEach></tr>
</c:forEach>
</table>
<ul>
<c:if test="${pageContext.request.isUserInRole('RELOAD_SERVER_DEFINITIONS')}"><li><a href="<c:url value='/reloadDefinitions'/>">Schnittstellen-Definitionen neu laden</a></li></c:if>
<c:if test="${pageContext.request.isUserInRole('RESET_XMLGEN_CACHE')}"><li><a href="<c:url value='/clearXmlgenCache'/>">XML-Export Cache leeren</a></li></c:if>
<c:if test="${pageContext.request.isUserInRole('IMPORT_TABLES')}"><li><a href="<c:url value='/tableimport'/>">Tabellen-Import</a></li></c:if>
</ul>
</body>
</html>
