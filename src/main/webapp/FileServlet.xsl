<?xml version="1.0" encoding="UTF-8"?>
<!-- FileServlet: errors, the questions it asks, and the results of copy, move, rename, delete and mkdir -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>NetStorage</title></head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="error">
    <h1>Error <xsl:value-of select="code"/></h1>
    <p>
      <xsl:choose>
        <xsl:when test="code = 0">No method was given.</xsl:when>
        <xsl:when test="code = 1">No file was given for <xsl:value-of select="method"/>.</xsl:when>
        <xsl:when test="code = 2"><xsl:value-of select="method"/> failed.</xsl:when>
        <xsl:otherwise><xsl:value-of select="method"/>: <xsl:value-of select="description"/></xsl:otherwise>
      </xsl:choose>
    </p>
  </xsl:template>

  <xsl:template match="prompt">
    <form method="post" action="/NetStorage/servlet/FileServlet">
      <input type="hidden" name="method" value="{method}"/>
      <xsl:choose>
        <xsl:when test="method = 'delete'">
          <input type="hidden" name="filename" value="{srcDisp}"/>
          <p>Delete <xsl:value-of select="srcDisp"/>?</p>
          <input type="submit" value="Delete"/>
        </xsl:when>
        <xsl:when test="method = 'mkdir'">
          <input type="hidden" name="parent" value="{srcDisp}"/>
          <p>New folder in <xsl:value-of select="srcDisp"/>: <input type="text" name="filename"/></p>
          <input type="submit" value="Create"/>
        </xsl:when>
        <xsl:when test="method = 'rename'">
          <input type="hidden" name="filename" value="{srcDisp}"/>
          <p>Rename <xsl:value-of select="srcDisp"/> to: <input type="text" name="newName" value="{destDisp}"/></p>
          <input type="submit" value="Rename"/>
        </xsl:when>
        <xsl:otherwise>
          <input type="hidden" name="filename" value="{srcDisp}"/>
          <p><xsl:value-of select="method"/>&#160;<xsl:value-of select="srcDisp"/> to the folder: <input type="text" name="newName"/></p>
          <input type="submit" value="{method}"/>
        </xsl:otherwise>
      </xsl:choose>
    </form>
  </xsl:template>

  <xsl:template match="overwrite">
    <form method="post" action="/NetStorage/servlet/FileServlet">
      <input type="hidden" name="method" value="{method}"/>
      <input type="hidden" name="newName" value="{destDisp}"/>
      <input type="hidden" name="overwrite" value="1"/>
      <p>These already exist in <xsl:value-of select="destDisp"/>; the ones you keep checked are replaced:</p>
      <ul>
        <xsl:for-each select="resource">
          <li>
            <xsl:choose>
              <xsl:when test="prompt">
                <input type="checkbox" name="filename" value="{src}" checked="checked"/>
                <xsl:value-of select="srcDisp"/> (exists)
              </xsl:when>
              <xsl:otherwise>
                <input type="hidden" name="filename" value="{src}"/>
                <xsl:value-of select="srcDisp"/>
              </xsl:otherwise>
            </xsl:choose>
          </li>
        </xsl:for-each>
      </ul>
      <input type="submit" value="{method}"/>
    </form>
  </xsl:template>

  <xsl:template match="completed">
    <h1><xsl:value-of select="method"/> completed</h1>
    <xsl:if test="src">
      <p><xsl:value-of select="src"/>
        <xsl:if test="destDisp != 'null'"> to <xsl:value-of select="destDisp"/></xsl:if></p>
    </xsl:if>
    <ul>
      <xsl:for-each select="file">
        <li>
          <xsl:value-of select="src | name"/>:
          <xsl:choose>
            <xsl:when test="success">done</xsl:when>
            <xsl:otherwise>error: <xsl:value-of select="error/description"/></xsl:otherwise>
          </xsl:choose>
        </li>
      </xsl:for-each>
    </ul>
  </xsl:template>
</xsl:stylesheet>
