<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="urn:t"
	xmlns:resp="http://www.garrinor.de/extensions/xml-response" extension-element-prefixes="resp">
	<xsl:param name="userName"/>
	<xsl:template match="t:testRequest">
		<import>
			<declaration>
				<tableDefinition id="I" target-table="SOAP_IMPORT">
					<fieldDefinition id="text" target-field="TEXT"/>
					<fieldDefinition id="user" target-field="USER_NAME"/>
				</tableDefinition>
			</declaration>
			<encapsulation><r d="I"><f d="text"><xsl:value-of select="t:text"/></f><f d="user"><xsl:value-of select="$userName"/></f></r></encapsulation>
		</import>
		<xsl:variable name="result"><imported text="{t:text}"/></xsl:variable>
		<resp:addNodesetToResponse node-set="$result"/>
	</xsl:template>
</xsl:stylesheet>
