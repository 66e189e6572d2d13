<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Protokolleintrag</h1>
<p><a href="<c:url value='/protocol'/>">Zurück</a></p>
<table>
<tr><th>Datum</th><td><c:out value="${ps.formattedCreatedDate}"/></td></tr>
<tr><th>Level</th><td><c:out value="${ps.mlevel}"/></td></tr>
<tr><th>Verfahren</th><td><c:out value="${ps.code}"/></td></tr>
<tr><th>Meldung</th><td><c:out value="${ps.message}"/></td></tr>
<tr><th>Info</th><td><c:out value="${ps.info1}"/><br><c:out value="${ps.info2}"/><br><c:out value="${ps.info3}"/><br><c:out value="${ps.info4}"/></td></tr>
<tr><th>Zähler</th><td><c:out value="${ps.count1} ${ps.count2} ${ps.count3} ${ps.count4}"/></td></tr>
<tr><th>Referenz</th><td><c:out value="${ps.refTable} ${ps.refId} ${ps.refObj} ${ps.refCode0}"/></td></tr>
<tr><th>Gruppe</th><td><c:out value="${ps.groupId}"/> Nr. <c:out value="${ps.lfdNr}"/></td></tr>
<tr><th>Benutzer</th><td><c:out value="${ps.createdBy} (${ps.mandant})"/></td></tr>
<tr><th>Datei</th><td><c:out value="${ps.filename}"/></td></tr>
<tr><th>Bemerkung</th><td><c:forEach var="l" items="${bemLines}"><c:out value="${l}"/><br></c:forEach></td></tr>
</table>
<c:if test="${not empty protocolList}">
<h2>Einträge der Gruppe</h2>
<table>
<tr><th>Datum</th><th>Level</th><th>Verfahren</th><th>Meldung</th></tr>
<c:forEach var="p" items="${protocolList}">
<tr class="${p.id eq ps.id ? 'active' : ''}"><td><a href="<c:url value='/protocol/info/${p.id}'/>"><c:out value="${p.formattedCreatedDate}"/></a></td>
	<td><c:out value="${p.mlevel}"/></td><td><c:out value="${p.code}"/></td><td><c:out value="${p.message}"/></td></tr>
</c:forEach>
</table>
</c:if>
</body>
</html>
