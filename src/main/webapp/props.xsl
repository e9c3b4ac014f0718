<?xml version="1.0" encoding="UTF-8"?>
<!-- FileProps and Salvagable: the storage-management replies (file information, each operation's result) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>Properties</title></head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="archiveReply">
    <h1>Error</h1>
    <p><xsl:value-of select="error"/></p>
  </xsl:template>

  <xsl:template match="getFileInfo" priority="1">
    <h1>Properties of <xsl:value-of select="fileName"/></h1>
    <table>
      <tr><td>Server</td><td><xsl:value-of select="HostName"/> (<xsl:value-of select="HostDNSName"/>)</td></tr>
      <tr><td>Volume</td><td><xsl:value-of select="VolumeName"/></td></tr>
      <tr><td>Path</td><td><xsl:value-of select="DevicePath"/></td></tr>
      <tr><td>Size</td><td><xsl:value-of select="standardInfo/size"/></td></tr>
      <tr><td>Folder</td><td><xsl:value-of select="standardInfo/directory"/></td></tr>
      <tr><td>Created</td><td><xsl:value-of select="timeInfo/created"/></td></tr>
      <tr><td>Modified</td><td><xsl:value-of select="timeInfo/modified"/></td></tr>
      <tr><td>Accessed</td><td><xsl:value-of select="timeInfo/accessed"/></td></tr>
      <tr><td>Rights</td><td><xsl:for-each select="rightsInfo/*"><xsl:value-of select="name()"/>&#160;</xsl:for-each></td></tr>
    </table>
  </xsl:template>

  <xsl:template match="*[result]">
    <p>
      <xsl:value-of select="name()"/>&#160;<xsl:value-of select="fileName | dstParentPath"/>:
      <xsl:choose>
        <xsl:when test="result = 0">done</xsl:when>
        <xsl:otherwise>error <xsl:value-of select="result"/></xsl:otherwise>
      </xsl:choose>
    </p>
  </xsl:template>

  <xsl:template match="text()"/>
</xsl:stylesheet>
