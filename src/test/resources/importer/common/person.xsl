<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:db="http://www.garrinor.de/extensions/database" xmlns:dt="http://www.garrinor.de/extensions/datetime"
	xmlns:uuid="http://www.garrinor.de/extensions/uuidgen">
	<xsl:template match="person">
		<r d="P">
			<f d="id"><xsl:value-of select="@id"/></f>
			<f d="name"><xsl:value-of select="."/></f>
			<f d="city"><xsl:value-of select="db:lookup('SELECT NAME FROM CITY WHERE ZIP = :1', @zip)"/></f>
			<f d="guid"><xsl:value-of select="uuid:generateGuid()"/></f>
			<f d="validTo"><xsl:value-of select="dt:addperiod($validFrom, '1', '', '', '')"/></f>
		</r>
	</xsl:template>
</xsl:stylesheet>
