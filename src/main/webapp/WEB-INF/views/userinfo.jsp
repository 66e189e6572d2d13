<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Benutzer</h1>
<table>
<tr><th>Benutzer</th><td><c:out value="${username}"/></td></tr>
<tr><th>Angemeldet</th><td><c:out value="${logged ? 'ja' : 'nein'}"/></td></tr>
<tr><th>Server</th><td><c:out value="${serverName}"/> (<c:out value="${serverID}"/>)</td></tr>
<tr><th>Profil</th><td><c:out value="${bssProfile}"/></td></tr>
<tr><th>Jobs aktiv</th><td><c:out value="${isJobServiceEnabled}"/></td></tr>
</table>
</body>
</html>
