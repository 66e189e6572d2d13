-- Example XML job for trying the job engine by hand (see the README): job EXAMPLE runs a Groovy
-- flow that logs its greeting parameter and counts one item. Rerunnable.
MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, CONTENT) KEY (ID) VALUES ('EXAMPLE_FLOW', 'DEMO', 'example-flow.xml', STRINGTOUTF8('
<groovy-flow xmlns="http://www.vendor.example/schema/groovy-flow" xmlns:p="http://www.garrinor.de/schema/xmljobparameter" version="1.0">
	<job-parameters>
		<p:job-parameter><p:name>greeting</p:name><p:type>STRING</p:type><p:default-value>Hello</p:default-value></p:job-parameter>
	</job-parameters>
	<groovy-class>
		import de.garrinor.xmljobs.flow.*
		class ExampleFlow implements XmlFlow {
			void execute(FlowContext context) {
				def greeting = context.jobParameters.find { it.name == "greeting" }.value
				org.slf4j.LoggerFactory.getLogger(ExampleFlow).info("${greeting} from job ${context.jobExecution.jobName}")
				context.jobExecution.addItems(1)
			}
		}
	</groovy-class>
</groovy-flow>'));
MERGE INTO XML_JOB_DEFINITION (ID, CONTEXT, IDENTIFIER, VERSION, DESCRIPTION, ENABLED, SERVER_ID, FLOW_FILE_ID)
	KEY (ID) VALUES ('EXAMPLE', 'DEMO', 'EXAMPLE', '1', 'Example Groovy flow that logs', 1, 'server1', 'EXAMPLE_FLOW');
