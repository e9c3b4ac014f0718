<?xml version="1.0" encoding="UTF-8"?>
<!-- Lock: a file someone holds, a new lock, a refreshed lock, and an unlocked file -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:a="DAV:" exclude-result-prefixes="a">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>Lock</title></head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="isLocked">
    <h1>The file is already locked</h1>
    <p>Owner: <xsl:value-of select="owner"/></p>
  </xsl:template>

  <xsl:template match="a:prop">
    <h1>The file is locked for you</h1>
    <xsl:call-template name="lock"/>
  </xsl:template>

  <xsl:template match="refreshed">
    <h1>The lock is refreshed</h1>
    <xsl:call-template name="lock"/>
  </xsl:template>

  <xsl:template match="unlocked">
    <h1>The file is unlocked</h1>
  </xsl:template>

  <xsl:template name="lock">
    <xsl:for-each select=".//a:activelock">
      <p>Owner: <xsl:value-of select="a:owner"/></p>
      <p>Token: <xsl:value-of select="a:locktoken/a:href"/></p>
      <p>Timeout: <xsl:value-of select="a:timeout"/></p>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
