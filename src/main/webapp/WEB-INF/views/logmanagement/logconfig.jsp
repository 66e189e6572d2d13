<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Log-Konfiguration</h1>
<p><a href="<c:url value='/logmanagement/logviewer'/>">Logausgaben</a> <a href="<c:url value='/logmanagement/reset'/>">Zurücksetzen</a></p>
<c:if test="${not empty etlJobs}"><form action="<c:url value='/logmanagement/setEtlJoblevel'/>" method="post">ETL-Job
	<select name="selectedEtlJobId"><c:forEach var="j" items="${etlJobs}"><option value="${j.id}"><c:out value="${j.context} ${j.identifier} ${j.version}"/></option></c:forEach></select>
	Level <select name="kettlelogLevel"><c:forEach var="l" items="${kettleLogLevels}"><option><c:out value="${l}"/></option></c:forEach></select>
	<button>Setzen</button></form></c:if>
<form action="<c:url value='/logmanagement/modifylevel'/>" method="post"><label>Logger und Level <input type="text" name="LevelModifierInput" size="50" placeholder="de.garrinor DEBUG"></label> <button>Setzen</button></form>
<form action="<c:url value='/logmanagement/dumplogger'/>" method="get">Logger ausgeben:
	<label><input type="radio" name="optionsLoggerDump" value="logDumpSet" checked> mit gesetztem Level</label>
	<label><input type="radio" name="optionsLoggerDump" value="logDumpAll"> alle</label> <button>Ausgeben</button></form>
<c:if test="${loggerdump != null}"><pre><c:out value="${loggerdump}"/></pre></c:if>
</body>
</html>
