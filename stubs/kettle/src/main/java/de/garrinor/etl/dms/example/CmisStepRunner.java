// Example host for the CMIS step (de.garrinor.etl.dms): does the part of Kettle, which is not served here, and no more.
package de.garrinor.etl.dms.example;

import de.garrinor.etl.dms.CmisStepMeta;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.xml.sax.InputSource;

/**
 * Builds the step from a step XML (loadXML), feeds it rows, calls processRow until it returns false
 * and prints the output and error rows. Arguments: the step XML file, a CSV file (";" separated,
 * the first line names the fields) and "errors" to give the step an error hop.
 */
public class CmisStepRunner {

	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(new File(args[1]).toPath());
		List<String> fields = Arrays.asList(lines.get(0).split(";"));
		List<Object[]> rows = new ArrayList<>();
		lines.subList(1, lines.size()).forEach(line -> rows.add(Arrays.copyOf(line.split(";", -1), fields.size(), Object[].class)));
		BaseStep step = run(Files.readString(new File(args[0]).toPath()), args.length > 2 && args[2].equals("errors"), fields,
				rows.toArray(new Object[0][]));
		step.getOutputRows().forEach(row -> System.out.println("output: " + Arrays.toString(row)));
		step.getErrorRows().forEach(row -> System.out.println("error: " + Arrays.toString(row)));
	}

	/**
	 * Runs the step of the step XML over the rows, whose values are in the order of the fields.
	 */
	public static BaseStep run(String stepXml, boolean errorHop, List<String> fields, Object[]... rows) throws Exception {
		CmisStepMeta meta = new CmisStepMeta();
		meta.loadXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(stepXml))).getDocumentElement(), null, null);
		StepMeta stepMeta = new StepMeta("CMIS");
		stepMeta.setDoingErrorHandling(errorHop);
		StepDataInterface data = meta.getStepData();
		BaseStep step = (BaseStep) meta.getStep(stepMeta, data, 0, null, null);
		RowMeta rowMeta = new RowMeta();
		fields.forEach(field -> rowMeta.addValueMeta(new ValueMetaString(field)));
		step.setInputRowMeta(rowMeta);
		Arrays.stream(rows).forEach(step::addInputRow);
		if (step.init(meta, data)) {
			while (step.processRow(meta, data)) {
			}
		}
		step.dispose(meta, data);
		return step;
	}
}
