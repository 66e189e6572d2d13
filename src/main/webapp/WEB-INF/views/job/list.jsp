<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Jobs</h1>
<p><a href="<c:url value='/job/schedule'/>">Alle Jobs einplanen</a>
<c:choose><c:when test="${isPreparedForShutdown}">Weitere Ausführungen sind unterbunden. <a href="<c:url value='/job/unhaltAll'/>">Jobs wieder zulassen</a></c:when>
<c:otherwise><a href="<c:url value='/job/haltAll'/>">Weitere Ausführungen unterbinden</a></c:otherwise></c:choose></p>
<table>
<tr><th>Job</th><th>Version</th><th>Beschreibung</th><th>Status</th><th>Trigger</th><th>Server</th><th>Queue</th><th>Letzte Ausführung</th><th></th></tr>
<c:forEach var="j" items="${jobs}"><c:set var="d" value="${j.jobDefinition}"/><c:set var="e" value="${j.lastExecution}"/>
<tr><td><c:out value="${d.identifier}"/></td><td><c:out value="${d.version}"/></td><td><c:out value="${d.description}"/></td>
	<td><c:out value="${j.status}"/> <c:out value="${j.progressText}"/></td><td><c:out value="${d.trigger}"/></td><td><c:out value="${d.serverId}"/></td>
	<td><c:out value="${j.queueCount}"/></td>
	<td><c:if test="${e != null}"><c:out value="${e.started.toString('dd.MM.yyyy HH:mm:ss')} ${e.status} ${e.items}"/> <c:out value="${e.errorMessage}"/></c:if></td>
	<td><c:if test="${j.startable}"><a href="<c:url value='/job/start/${j.id}'/>">Starten</a></c:if>
	<c:if test="${j.stoppable}"><a href="<c:url value='/job/stop/${j.id}'/>">Abbrechen</a></c:if>
	<c:if test="${j.queueCount > 0}"><a href="<c:url value='/job/clearQueue/${j.id}'/>">Queue leeren</a></c:if>
	<c:if test="${j.editable}"><a href="<c:url value='/job/edit/${j.id}'/>">Bearbeiten</a></c:if>
	<a href="<c:url value='/job/history/${j.id}'/>">Historie</a></td></tr>
</c:forEach>
</table>
</body>
</html>
