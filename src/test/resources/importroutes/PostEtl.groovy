import de.garrinor.core.importer.script.PostEtlImportParameter
import de.garrinor.core.importer.script.PostEtlImportScript

class PostEtl implements PostEtlImportScript {
	void execute(PostEtlImportParameter p, OutputStream out) {
		out << (p.etlExecutionException ? "failed: ${p.etlExecutionException.message}"
				: "done: ${p.etlResult.class.simpleName} ${p.parameter.INPUT_XML.contains('<persons>')}")
	}
}
