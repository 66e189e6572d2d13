<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/layout.jspf" %>
<h1>Server-Protokoll</h1>
<form id="filter">
	<label>Verfahren <select name="filterCode"><c:forEach var="f" items="${filterCodes}"><option ${f eq filterCode ? 'selected' : ''}><c:out value="${f}"/></option></c:forEach></select></label>
	<label>Level <select name="mlevel"><c:forEach var="l" items="${mlevels}"><option value="${l.code}"><c:out value="${l.name}"/></option></c:forEach></select></label>
	<label>Von <input type="text" name="dateFrom" size="10" value="${dateFrom}"></label>
	<label>Bis <input type="text" name="dateTo" size="10" placeholder="tt.mm.jjjj"></label>
	<label>Suche <input type="text" name="searchText"></label>
	<label><input type="checkbox" name="rootEntries" value="true"> nur Haupteinträge</label>
	<button>Suchen</button>
</form>
<p><button id="prev">&lt;</button> Seite <span id="page"></span> von <span id="pages"></span> (<span id="count"></span> Einträge) <button id="next">&gt;</button></p>
<table><thead><tr><th data-f="formattedCreatedDate">Datum</th><th data-f="mlevel">Level</th><th data-f="code">Verfahren</th><th data-f="message">Meldung</th><th data-f="info1">Info</th><th data-f="createdBy">Benutzer</th></tr></thead>
<tbody id="rows"></tbody></table>
<script>
var st = {pageIndex: 1, pageSize: 50, sortField: 'formattedCreatedDate', sortOrder: 'desc'}, pages = 1;
function load() {
	var p = new URLSearchParams(new FormData(document.getElementById('filter')));
	for (var k in st) p.set(k, st[k]);
	fetch('<c:url value="/protocol/data"/>?' + p).then(function (r) { return r.json(); }).then(function (d) {
		var rows = document.getElementById('rows'), fs = ['formattedCreatedDate', 'mlevel', 'code', 'message', 'info1', 'createdBy'];
		rows.innerHTML = '';
		d.data.forEach(function (e) {
			var tr = rows.insertRow();
			fs.forEach(function (f, i) {
				var td = tr.insertCell();
				if (i == 0) { var a = document.createElement('a'); a.href = '<c:url value="/protocol/info/"/>' + encodeURIComponent(e.id); a.textContent = e[f]; td.appendChild(a); }
				else td.textContent = e[f] == null ? '' : e[f];
			});
		});
		pages = Math.max(1, Math.ceil(d.itemsCount / st.pageSize));
		document.getElementById('page').textContent = st.pageIndex;
		document.getElementById('pages').textContent = pages;
		document.getElementById('count').textContent = d.itemsCount;
	});
}
document.getElementById('filter').onsubmit = function (ev) { ev.preventDefault(); st.pageIndex = 1; load(); };
document.getElementById('prev').onclick = function () { if (st.pageIndex > 1) { st.pageIndex--; load(); } };
document.getElementById('next').onclick = function () { if (st.pageIndex < pages) { st.pageIndex++; load(); } };
document.querySelectorAll('th[data-f]').forEach(function (th) {
	th.style.cursor = 'pointer';
	th.onclick = function () {
		st.sortOrder = st.sortField == th.dataset.f && st.sortOrder == 'asc' ? 'desc' : 'asc';
		st.sortField = th.dataset.f; load();
	};
});
load();
</script>
</body>
</html>
