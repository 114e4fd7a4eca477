<?xml version="1.0" encoding="UTF-8"?>
<!-- Example XSLT mapping order -> invoice; the line and total templates come from an include. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:o="urn:example:order" xmlns="urn:example:invoice" exclude-result-prefixes="o">
  <xsl:include href="invoice-lines.xsl"/>
  <!-- the invoice's currency; "" (not given) takes the order's -->
  <xsl:param name="CURRENCY"/>

  <xsl:template match="/o:order">
    <invoice order="{@id}">
      <xsl:attribute name="currency">
        <xsl:choose>
          <xsl:when test="string($CURRENCY) != ''"><xsl:value-of select="$CURRENCY"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="o:currency"/></xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:for-each select="o:customer | o:country | o:carrier">
        <xsl:element name="{local-name()}"><xsl:value-of select="."/></xsl:element>
      </xsl:for-each>
      <xsl:apply-templates select="o:item"/>
      <total><xsl:call-template name="total"><xsl:with-param name="items" select="o:item"/></xsl:call-template></total>
    </invoice>
  </xsl:template>
</xsl:stylesheet>
