<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:ex="urn:example">
  <xsl:param name="greeting" select="'none'"/>
  <xsl:template match="/">
    <out greeting="{$greeting}"><xsl:for-each select="//item"><entry><xsl:value-of select="@name"/></entry></xsl:for-each></out>
  </xsl:template>
</xsl:stylesheet>
