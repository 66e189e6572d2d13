-- SOAP endpoint configurations of SoapEndpointTest, their FileResources (from this folder) and the
-- import, export and ETL definitions their scripts use; the ETL's Kettle zip is added by the test.
CREATE TABLE IF NOT EXISTS SOAP_IMPORT (TEXT VARCHAR2(50), USER_NAME VARCHAR2(50));
MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, CONTENT) KEY (ID) VALUES
	('SOAPWS_TEST_XSD', 'SOAPWS', 'test.xsd', FILE_READ('classpath:soapws/test.xsd')),
	('SOAPWS_TYPES_XSD', 'SOAPWS', 'types.xsd', FILE_READ('classpath:soapws/types.xsd')),
	('SOAPWS_WSDL', 'SOAPWS', 'stored.wsdl', FILE_READ('classpath:soapws/stored.wsdl')),
	('SOAPWS_ETL_GROOVY', 'SOAPWS', 'Etl.groovy', FILE_READ('classpath:soapws/Etl.groovy')),
	('SOAPWS_IMPORT_GROOVY', 'SOAPWS', 'Import.groovy', FILE_READ('classpath:soapws/Import.groovy')),
	('SOAPWS_IMPORT_XSL', 'SOAPWS', 'import.xsl', FILE_READ('classpath:soapws/import.xsl')),
	('SOAPWS_RESPONSE_XSL', 'SOAPWS', 'import-response.xsl', FILE_READ('classpath:soapws/import-response.xsl')),
	('SOAPWS_EXPORT_GROOVY', 'SOAPWS', 'Export.groovy', FILE_READ('classpath:soapws/Export.groovy')),
	('SOAPWS_MAPPING', 'SOAPWS', 'export-mapping.xml', FILE_READ('classpath:soapws/export-mapping.xml')),
	('SOAPWS_TEMPLATE', 'SOAPWS', 'export-template.xml', FILE_READ('classpath:soapws/export-template.xml'));
MERGE INTO ETL_JOB_DEFINITION KEY (ID) VALUES ('SOAPWS_ETL', 'SOAPWS', 'ETL', '1', 'SOAPWS_ETL_ZIP', 'root');
MERGE INTO XML_IMPORT_DEFINITION (ID, CONTEXT, IDENTIFIER, VERSION, XSLT_FILE_ID, RESPONSE_TRANSFORM_FILE_ID) KEY (ID)
	VALUES ('SOAPWS_IMPORT', 'SOAPWS', 'IMPORT', '1', 'SOAPWS_IMPORT_XSL', 'SOAPWS_RESPONSE_XSL');
MERGE INTO XML_EXPORT_DEFINITION (ID, CONTEXT, IDENTIFIER, VERSION, MAPPING_FILE_ID, TEMPLATE_FILE_ID) KEY (ID)
	VALUES ('SOAPWS_USERS', 'SOAPWS', 'USERS', '1', 'SOAPWS_MAPPING', 'SOAPWS_TEMPLATE');
MERGE INTO SOAP_ENDPOINT_CONFIGURATION (ID, SERVICE_NAME, CONTEXT, SUPPORTED_SERVER_VERSIONS, XSD_FILE_ID, WSDL_FILE_ID,
	GROOVY_IMPL_FILE_ID, ETL_JOB_ID) KEY (ID) VALUES
	('SOAPWS_STORED', 'TestStored', 'DEMO', NULL, 'SOAPWS_TEST_XSD', 'SOAPWS_WSDL', NULL, NULL),
	('SOAPWS_ETL', 'TestEtl', 'DEMO', NULL, 'SOAPWS_TEST_XSD', NULL, 'SOAPWS_ETL_GROOVY', 'SOAPWS_ETL'),
	('SOAPWS_ETL_FAIL', 'TestEtlFail', 'DEMO', NULL, 'SOAPWS_TEST_XSD', NULL, 'SOAPWS_ETL_GROOVY', 'SOAPWS_MISSING'),
	('SOAPWS_IMPORT', 'TestImport', 'DEMO', NULL, 'SOAPWS_TEST_XSD', NULL, 'SOAPWS_IMPORT_GROOVY', NULL),
	('SOAPWS_EXPORT', 'TestExport', 'DEMO', NULL, 'SOAPWS_TEST_XSD', NULL, 'SOAPWS_EXPORT_GROOVY', NULL),
	('SOAPWS_ECHO_V2', 'EchoV2', 'DEMO', '2.0 - *', 'EXAMPLE_ECHO_XSD', NULL, 'EXAMPLE_ECHO_GROOVY', NULL),
	('SOAPWS_ECHO_OTHER', 'EchoOther', 'OTHER', NULL, 'EXAMPLE_ECHO_XSD', NULL, 'EXAMPLE_ECHO_GROOVY', NULL);
