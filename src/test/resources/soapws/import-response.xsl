<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/response"><testResponse xmlns="urn:t">imported <xsl:value-of select="imported/@text"/></testResponse></xsl:template>
</xsl:stylesheet>
