<?xml version="1.0" encoding="UTF-8"?>
<!-- Included by order-to-invoice.xsl: one line per item, and the total of quantity * price. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:o="urn:example:order" xmlns="urn:example:invoice" exclude-result-prefixes="o">
  <xsl:template match="o:item">
    <line>
      <description><xsl:value-of select="concat(o:quantity, ' x ', o:article)"/></description>
      <amount><xsl:value-of select="format-number(o:quantity * o:price, '0.00')"/></amount>
    </line>
  </xsl:template>

  <xsl:template name="total">
    <xsl:param name="items"/>
    <xsl:param name="sum" select="0"/>
    <xsl:choose>
      <xsl:when test="$items">
        <xsl:call-template name="total">
          <xsl:with-param name="items" select="$items[position() &gt; 1]"/>
          <xsl:with-param name="sum" select="$sum + $items[1]/o:quantity * $items[1]/o:price"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="format-number($sum, '0.00')"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
