<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<c:set var="s" value="${LogMgmtService}"/>
<h1>Logausgaben</h1>
<p>Ringpuffer: <c:out value="${s.rbAppenderExists ? (s.rbAppenderActive ? 'aktiv' : 'pausiert') : 'nicht angelegt'}"/> &ndash;
	<a href="<c:url value='/logmanagement/createRBAppender'/>">Anlegen</a>
	<a href="<c:url value='/logmanagement/${s.rbAppenderActive ? "pause" : "resume"}'/>">${s.rbAppenderActive ? 'Pausieren' : 'Fortsetzen'}</a>
	<a href="<c:url value='/logmanagement/clear'/>">Leeren</a>
	<a href="<c:url value='/logmanagement/stop'/>">Beenden und zurücksetzen</a>
	<a href="<c:url value='/logmanagement/reset'/>">Log-Level zurücksetzen</a>
	<a href="<c:url value='/logmanagement/info'/>">Server-Info loggen</a>
	<a href="<c:url value='/logmanagement/logviewer'/>">Aktualisieren</a>
	<c:if test="${isLogConfigEnabled}"><a href="<c:url value='/logmanagement/edit'/>">Log-Konfiguration</a></c:if></p>
<c:choose><c:when test="${usePrettyPrint}"><pre style="max-height:30em;overflow:auto;border:1px solid #ccc"><c:out value="${s.logMessages}"/></pre></c:when>
<c:otherwise><textarea rows="25" cols="160" readonly><c:out value="${s.logMessages}"/></textarea></c:otherwise></c:choose>
<form action="<c:url value='/logmanagement/setmaxloggerlines'/>"><label>Max. Zeilen <input type="number" name="maxLoggerLines" value="${s.maxRBAppenderLines}"></label> <button>Setzen</button></form>
<form action="<c:url value='/logmanagement/setmaxMessageSize'/>"><label>Max. Nachrichtengröße <input type="number" name="setmaxMessageSize" value="${s.maxMessageSize}"></label> <button>Setzen</button></form>
<form action="<c:url value='/logmanagement/setresettrigger'/>"><label>Log-Level zurücksetzen nach Minuten <input type="number" name="LogTriggerMinutes" value="${s.resetLogConfAfterNMinutes}"></label> <button>Setzen</button></form>
<form action="<c:url value='/logmanagement/setshowexceptions'/>"><label><input type="checkbox" name="ShowExceptions" ${s.rbAppenderShowExceptions ? 'checked' : ''}> Exceptions anzeigen</label> <button>Setzen</button></form>
<form action="<c:url value='/logmanagement/setuseprettyprint'/>"><label><input type="checkbox" name="UsePrettyPrint" ${usePrettyPrint ? 'checked' : ''}> Formatierte Anzeige</label> <button>Setzen</button></form>
<h2>Log-Dateien herunterladen</h2>
<c:forEach var="f" items="${logFilePathList}" varStatus="i">
<form action="<c:url value='/logmanagement/download'/>" method="post"><input type="hidden" name="logFileFolder" value="${i.index}">
	<c:out value="${f}"/>: <label>Endungen <input type="text" name="extensionsOfLogFiles" value="<c:out value='${extensionsOfLogFiles}'/>"></label> <button>Herunterladen</button>
	<a href="<c:url value='/logmanagement/listLogFiles?logFileFolder=${i.index}'/>">Dateien auswählen</a></form>
</c:forEach>
<c:if test="${empty logFilePathList}"><p>Keine Log-Ordner.</p></c:if>
</body>
</html>
