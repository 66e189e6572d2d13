<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="source"/>
	<xsl:param name="userName"/>
	<xsl:template match="/order">
		<import>
			<declaration>
				<tableDefinition id="O" target-table="ORDER_IN">
					<fieldDefinition id="id" target-field="ID"/>
					<fieldDefinition id="source" target-field="SOURCE"/>
				</tableDefinition>
			</declaration>
			<encapsulation><r d="O"><f d="id"><xsl:value-of select="@id"/></f><f d="source"><xsl:value-of select="concat($source, ' ', $userName)"/></f></r></encapsulation>
		</import>
	</xsl:template>
</xsl:stylesheet>
