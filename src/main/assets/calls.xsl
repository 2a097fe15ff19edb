<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a call log backup file (<calls count="N"><call .../></calls>) as an HTML table when
     the file is opened in a web browser. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>Call Log Backup</title>
        <style type="text/css">
          body { font-family: sans-serif; font-size: 14px; }
          table { border-collapse: collapse; }
          th, td { border: 1px solid #999999; padding: 4px 8px; text-align: left; }
          th { background-color: #dddddd; }
          tr.incoming td.type { color: #2e7d32; }
          tr.outgoing td.type { color: #1565c0; }
          tr.missed td.type { color: #c62828; }
        </style>
      </head>
      <body>
        <h2>Call Log Backup</h2>
        <p>Number of calls: <xsl:value-of select="calls/@count"/></p>
        <table>
          <tr>
            <th>Type</th>
            <th>Number</th>
            <th>Contact</th>
            <th>Date</th>
            <th>Duration (seconds)</th>
          </tr>
          <xsl:for-each select="calls/call">
            <tr>
              <xsl:attribute name="class">
                <xsl:choose>
                  <xsl:when test="@type = 1">incoming</xsl:when>
                  <xsl:when test="@type = 2">outgoing</xsl:when>
                  <xsl:when test="@type = 3">missed</xsl:when>
                  <xsl:otherwise>other</xsl:otherwise>
                </xsl:choose>
              </xsl:attribute>
              <td class="type">
                <xsl:choose>
                  <xsl:when test="@type = 1">Incoming</xsl:when>
                  <xsl:when test="@type = 2">Outgoing</xsl:when>
                  <xsl:when test="@type = 3">Missed</xsl:when>
                  <xsl:when test="@type = 4">Voicemail</xsl:when>
                  <xsl:when test="@type = 5">Rejected</xsl:when>
                  <xsl:when test="@type = 6">Blocked</xsl:when>
                  <xsl:otherwise><xsl:value-of select="@type"/></xsl:otherwise>
                </xsl:choose>
              </td>
              <td><xsl:value-of select="@number"/></td>
              <td><xsl:value-of select="@contact_name"/></td>
              <td>
                <xsl:choose>
                  <xsl:when test="string(@readable_date) != ''">
                    <xsl:value-of select="@readable_date"/>
                  </xsl:when>
                  <xsl:otherwise><xsl:value-of select="@date"/></xsl:otherwise>
                </xsl:choose>
              </td>
              <td><xsl:value-of select="@duration"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
