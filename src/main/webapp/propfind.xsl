<?xml version="1.0" encoding="UTF-8"?>
<!-- FileProps and Salvagable: the WebDAV properties of a file (fileprops), PROPPATCH replies, and errors -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:a="DAV:" exclude-result-prefixes="a">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>Properties</title></head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="fileprops">
    <xsl:for-each select=".//a:response">
      <h1>Properties of <xsl:value-of select=".//a:displayname"/></h1>
      <table>
        <tr><td>Address</td><td><xsl:value-of select="a:href"/></td></tr>
        <tr><td>Folder</td><td><xsl:value-of select="boolean(.//a:resourcetype/a:collection)"/></td></tr>
        <tr><td>Size</td><td><xsl:value-of select=".//a:getcontentlength"/></td></tr>
        <tr><td>Modified</td><td><xsl:value-of select=".//a:getlastmodified"/></td></tr>
      </table>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="a:multistatus">
    <xsl:for-each select="a:response">
      <h1>Changes to <xsl:value-of select="href"/></h1>
      <ul>
        <xsl:for-each select="a:propstat/a:prop/*">
          <li><xsl:value-of select="local-name()"/>: <xsl:value-of select="../../a:status"/></li>
        </xsl:for-each>
      </ul>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="error">
    <h1>Error</h1>
    <p><xsl:value-of select="description"/></p>
  </xsl:template>
</xsl:stylesheet>
