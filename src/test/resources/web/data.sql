-- Web UI test data: a job whose flow has two parameters, its history, and protocol entries of one group.
MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, CONTENT) KEY (ID) VALUES ('webflow', 'WEB', 'flow.xml', STRINGTOUTF8(
'<xml-push xmlns="http://www.garrinor.de/schema/xmlpush" xmlns:p="http://www.garrinor.de/schema/xmljobparameter" version="1.0"><job-parameters>
<p:job-parameter><p:name>limit</p:name><p:type>INTEGER</p:type><p:default-value>5</p:default-value><p:rendering-hints><p:hint name="group" value="Grenzen"/></p:rendering-hints></p:job-parameter>
<p:job-parameter><p:name>secret</p:name><p:type>PASSWORD</p:type></p:job-parameter>
</job-parameters></xml-push>'));
MERGE INTO XML_JOB_DEFINITION (ID, CONTEXT, IDENTIFIER, VERSION, DESCRIPTION, JOB_TRIGGER, SUPPORTED_SERVER_VERSIONS, FLOW_FILE_ID)
	KEY (ID) VALUES ('webjob', 'WEB', 'WEBJOB', '1', 'Web-Job', NULL, '* - *', 'webflow');
MERGE INTO JOB_EXECUTION_HISTORY KEY (ID) VALUES
	('webhist1', 'webjob', 1, TIMESTAMP '2024-01-02 10:00:00', TIMESTAMP '2024-01-02 10:01:00', 'FINISHED', 3, NULL, '[{"name":"limit","value":"5"}]'),
	('webhist2', 'webjob', 2, TIMESTAMP '2024-01-03 10:00:00', TIMESTAMP '2024-01-03 10:01:00', 'ERROR', 0, 'Timeout', '[]');
MERGE INTO VIS_D91 (ID, MLEVEL, CODE, BEZ, BEM, INFO_1, REF_CODE, REF_LFDNR, INS_DATE, TV_LVL) KEY (ID) VALUES
	('webp1', 0, 'DEMO_WEB', 'webui start', 'a
b', 'x', 'webgroup', 1, TIMESTAMP '2024-01-02 10:00:00', 0),
	('webp2', 4, 'DEMO_WEB', 'webui failed', NULL, 'y', 'webgroup', 2, TIMESTAMP '2024-01-02 10:00:01', 1),
	('webp3', 0, 'OTHER', 'webui other', NULL, 'z', NULL, 1, TIMESTAMP '2024-01-02 10:00:02', 0);
