<?xml version="1.0" encoding="UTF-8"?>
<!-- NDSBrowser: a folder of the directory tree, each child a link that browses into it -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/folder">
    <xsl:variable name="c" select="substring-after(@path, '/eDir')"/>
    <html>
      <head><title>Directory: <xsl:value-of select="$c"/></title></head>
      <body>
        <h1>Directory: <xsl:value-of select="$c"/>/</h1>
        <ul>
          <xsl:for-each select="*">
            <li><a href="/NetStorage/servlet/NDSBrowser?c={$c}/{@name}"><xsl:value-of select="@name"/></a></li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
