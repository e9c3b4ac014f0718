<?xml version="1.0" encoding="UTF-8"?>
<!-- email: the message sent, an error, or the question for the mail server's username and password -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>E-mail</title></head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="success">
    <h1>The message was sent</h1>
    <p><xsl:value-of select="filename"/> to <xsl:value-of select="to"/>: <xsl:value-of select="subject"/></p>
  </xsl:template>

  <xsl:template match="error">
    <h1>Error</h1>
    <p><xsl:value-of select="description"/></p>
    <p><xsl:value-of select="exception" disable-output-escaping="yes"/></p>
  </xsl:template>

  <xsl:template match="auth">
    <h1>The mail server <xsl:value-of select="host"/> asks you to sign in</h1>
    <form method="post" action="/NetStorage/servlet/email">
      <input type="hidden" name="smtpServer" value="Other"/>
      <input type="hidden" name="smtpHost" value="{host}"/>
      <input type="hidden" name="file" value="{filename}"/>
      <input type="hidden" name="subject" value="{subject}"/>
      <input type="hidden" name="from" value="{from}"/>
      <input type="hidden" name="to" value="{to}"/>
      <xsl:if test="cc != 'null'"><input type="hidden" name="cc" value="{cc}"/></xsl:if>
      <xsl:if test="bcc != 'null'"><input type="hidden" name="bcc" value="{bcc}"/></xsl:if>
      <input type="hidden" name="session" value="{session}"/>
      <input type="hidden" name="message" value="{body}"/>
      <p>Username: <input type="text" name="username"/></p>
      <p>Password: <input type="password" name="password"/></p>
      <input type="submit" value="Send"/>
    </form>
  </xsl:template>
</xsl:stylesheet>
