<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Laufende ETL-Tasks</h1>
<table>
<tr><th>Job</th><th>Version</th><th>Status</th><th>Ausführung</th><th>Start</th><th></th></tr>
<c:forEach var="t" items="${taskInfos}">
<tr><td><c:out value="${t.etlJobDefinition.identifier}"/></td><td><c:out value="${t.etlJobDefinition.version}"/></td>
	<td><c:out value="${t.status}"/></td><td><c:out value="${t.executionId}"/></td><td><c:out value="${t.startTime.toString('dd.MM.yyyy HH:mm:ss')}"/></td>
	<td><a href="<c:url value='/etltask/cancel/${t.executionId}'/>">Abbrechen</a></td></tr>
</c:forEach>
</table>
<c:if test="${empty taskInfos}"><p>Keine laufenden Tasks.</p></c:if>
</body>
</html>
