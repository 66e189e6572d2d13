<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Job <c:out value="${job.jobDefinition.identifier} ${job.jobDefinition.version}"/></h1>
<form:form modelAttribute="job" action="${pageContext.request.contextPath}/job/save/${job.id}" method="post">
	<form:hidden path="jobDefinition.identifier"/><form:hidden path="jobDefinition.version"/>
	<p><label>Trigger (Cron) <form:input path="jobDefinition.trigger" size="30"/></label> <form:errors path="jobDefinition.trigger" cssClass="error"/></p>
	<p><label><form:checkbox path="jobDefinition.enabled"/> aktiv</label>
	<label><form:checkbox path="bindToServerId"/> an diesen Server binden (<c:out value="${serverID}"/>)</label></p>
	<c:forEach var="g" items="${jobGroups}"><fieldset><legend><c:out value="${g.groupName}"/></legend>
	<c:forEach var="p" items="${job.jobDefinition.jobParameters}" varStatus="s"><c:if test="${g.jobParameters.contains(p)}">
		<c:set var="path" value="jobDefinition.jobParameters[${s.index}]"/>
		<p><form:hidden path="${path}.name"/><form:hidden path="${path}.displayName"/><form:hidden path="${path}.typeName"/>
		<label><c:out value="${p.displayName}"/> (<c:out value="${p.typeName}"/>)
		<c:choose><c:when test="${p.typeName eq 'PASSWORD'}"><form:password path="${path}.value" showPassword="true"/></c:when>
		<c:otherwise><form:input path="${path}.value" size="40"/></c:otherwise></c:choose></label>
		<form:errors path="${path}.value" cssClass="error"/></p>
	</c:if></c:forEach></fieldset></c:forEach>
	<p><button type="submit">Speichern</button> <a href="<c:url value='/job/list'/>">Zurück</a></p>
</form:form>
</body>
</html>
