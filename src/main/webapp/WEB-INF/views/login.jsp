<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Anmeldung - <c:out value="${serverName}"/></title></head>
<body>
<h1>Anmeldung</h1>
<c:if test="${param.error != null}"><p class="error">Anmeldung fehlgeschlagen: Benutzername oder Passwort falsch.</p></c:if>
<c:if test="${param.logout != null}"><p class="message">Sie wurden abgemeldet.</p></c:if>
<form method="post" action="<c:url value='/login'/>">
	<p><label>Benutzer (DOMÄNE\Name) <input type="text" name="username" autofocus></label></p>
	<p><label>Passwort <input type="password" name="password"></label></p>
	<p><button type="submit">Anmelden</button></p>
</form>
</body>
</html>
