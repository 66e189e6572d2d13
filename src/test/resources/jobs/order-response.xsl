<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:param name="source"/>
	<xsl:template match="/">imported from <xsl:value-of select="$source"/></xsl:template>
</xsl:stylesheet>
