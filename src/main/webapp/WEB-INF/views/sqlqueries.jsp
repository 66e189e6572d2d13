<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>DB-Werkzeuge</h1>
<c:if test="${pageContext.request.isUserInRole('IMPORT_TABLES')}"><p><a href="<c:url value='/tableimport'/>">Tabellen-Import</a></p></c:if>
<p><textarea id="sql" rows="8" cols="120"></textarea></p>
<p><button id="query">Abfrage ausführen</button> <button id="update">Update ausführen</button></p>
<p id="info" class="message"></p><p id="error" class="error"></p>
<table id="result"></table>
<script>
function call(url) {
	document.getElementById('info').textContent = document.getElementById('error').textContent = '';
	var body = new URLSearchParams({pageIndex: 1, pageSize: 1000, sqlQuery: document.getElementById('sql').value});
	return fetch(url, {method: 'POST', body: body}).then(function (r) { return r.json(); }).then(function (d) {
		document.getElementById('info').textContent = d.info || '';
		document.getElementById('error').textContent = d.error || '';
		return d;
	});
}
document.getElementById('query').onclick = function () {
	call('<c:url value="/sqlqueries/data"/>').then(function (d) {
		var t = document.getElementById('result'), res = d.result || {};
		t.innerHTML = '';
		var h = t.createTHead().insertRow();
		(res.fields || []).forEach(function (f) { var th = document.createElement('th'); th.textContent = f; h.appendChild(th); });
		(res.data || []).forEach(function (row) {
			var tr = t.insertRow();
			row.forEach(function (v) { tr.insertCell().textContent = v == null ? 'NULL' : v; });
		});
	});
};
document.getElementById('update').onclick = function () { call('<c:url value="/sqlqueries/update"/>'); };
</script>
</body>
</html>
