<?xml version="1.0" encoding="UTF-8"?>
<!-- UploadFile: the upload page, a form that posts one file to the folder -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/UploadFile">
    <html>
      <head><title><xsl:value-of select="msgTitle"/></title></head>
      <body>
        <h1><xsl:value-of select="msgUploadFile"/></h1>
        <form method="post" enctype="multipart/form-data" action="{action}">
          <p><xsl:value-of select="msgSelectFile"/></p>
          <p><xsl:value-of select="msgFile"/>&#160;<input type="file" name="UploadFile"/></p>
          <p><xsl:value-of select="msgNote"/></p>
          <input type="submit" value="{msgUploadButton}"/>
          <input type="button" value="{msgCancelButton}" onclick="window.close()"/>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
