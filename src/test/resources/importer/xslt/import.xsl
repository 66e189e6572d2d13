<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:db="http://www.garrinor.de/extensions/database" xmlns:dt="http://www.garrinor.de/extensions/datetime"
	xmlns:uuid="http://www.garrinor.de/extensions/uuidgen" xmlns:log="http://www.garrinor.de/extensions/log"
	xmlns:resp="http://www.garrinor.de/extensions/xml-response"
	extension-element-prefixes="log resp" exclude-result-prefixes="db dt uuid">
	<xsl:include href="../common/person.xsl"/>
	<xsl:param name="validFrom"/>
	<xsl:template match="/persons">
		<import>
			<declaration>
				<tableDefinition id="P" target-table="PERSON">
					<fieldDefinition id="id" target-field="ID"><xsl:processing-instruction name="opt">update-row-if="valuesEqual"</xsl:processing-instruction></fieldDefinition>
					<fieldDefinition id="name" target-field="NAME"/>
					<fieldDefinition id="city" target-field="CITY"/>
					<fieldDefinition id="guid" target-field="GUID"><xsl:processing-instruction name="opt">allow-update="false"</xsl:processing-instruction></fieldDefinition>
					<fieldDefinition id="validTo" target-field="VALID_TO"/>
				</tableDefinition>
			</declaration>
			<encapsulation method="transaction"><xsl:apply-templates select="person"/></encapsulation>
		</import>
		<xsl:variable name="count" select="count(person)"/>
		<log:writeLog action-id="IMPORT" message="concat('persons: ', $count)" count1="$count"/>
		<log:writeLog action-id="DONE" message="'done'"/>
		<xsl:variable name="result"><imported count="{$count}"/></xsl:variable>
		<resp:addNodesetToResponse node-set="$result"/>
	</xsl:template>
</xsl:stylesheet>
