import de.garrinor.core.importer.script.PostScriptParameter
import de.garrinor.core.importer.script.PostXmlImportScript

class PostXml implements PostXmlImportScript {
	void execute(PostScriptParameter p, OutputStream out) {
		out << "<post user='${p.parameter.userSid}'>${p.xsltResponse.text.trim()}</post>"
	}
}
