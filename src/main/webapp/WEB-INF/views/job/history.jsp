<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Historie</h1>
<p><c:out value="${jobInfo}"/> &ndash; <a href="<c:url value='/job/list'/>">Zurück</a></p>
<form action="<c:url value='/job/historysearch/${jobId}'/>" method="get">
	<input type="text" name="searchText" value="<c:out value='${searchText}'/>"> <button type="submit">Suchen</button>
	<a href="<c:url value='/job/history/${jobId}'/>">Alle</a>
	<a href="<c:url value='/job/history/deleteAll/${jobId}'/>" onclick="return confirm('Alle Einträge löschen?')">Alle löschen</a>
</form>
<table>
<tr><th>Nr.</th><th>Start</th><th>Ende</th><th>Status</th><th>Anzahl</th></tr>
<c:forEach var="e" items="${entryList}">
<tr class="${e.id eq entryId ? 'active' : ''}"><td><a href="<c:url value='/job/history/${jobId}/${e.id}'><c:if test='${not empty searchText}'><c:param name='searchText' value='${searchText}'/></c:if></c:url>"><c:out value="${e.executionIndexFormatted}"/></a></td>
	<td><c:out value="${e.started.toString('dd.MM.yyyy HH:mm:ss')}"/></td><td><c:out value="${e.finished.toString('dd.MM.yyyy HH:mm:ss')}"/></td>
	<td><c:out value="${e.localisedStatus}"/></td><td><c:out value="${e.items}"/></td></tr>
</c:forEach>
</table>
<c:if test="${historyEntry != null}">
<h2>Ausführung <c:out value="${historyEntry.executionIndexFormatted}"/></h2>
<p><c:out value="${historyEntry.localisedStatus}, ${historyEntry.items}"/> &ndash;
	<a href="<c:url value='/job/history/delete/${jobId}/${entryId}'/>">Eintrag löschen</a></p>
<table>
<tr><th>Parameter</th><th>Wert</th></tr>
<c:forEach var="p" items="${historyEntryParameter}"><tr><td><c:out value="${p.name}"/></td><td><c:out value="${p.value}"/></td></tr></c:forEach>
</table>
<c:if test="${not empty historyEntry.error}"><pre class="error"><c:out value="${historyEntry.error}"/></pre></c:if>
</c:if>
</body>
</html>
