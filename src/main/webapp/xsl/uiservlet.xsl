<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>

<xsl:template match="/">
	<html>
	<head><title>Person</title></head>
	<body>
	<p><xsl:value-of select="*/return_message"/></p>
	<xsl:apply-templates select="return_form|return_report"/>
	</body>
	</html>
</xsl:template>

<xsl:template match="return_form">
	<form method="post" action="UIServlet">
	<table>
	<xsl:for-each select="form_person/form_item/*">
		<tr>
		<td><xsl:value-of select="name()"/></td>
		<td><input type="text" name="{name()}" value="{.}"/></td>
		</tr>
	</xsl:for-each>
	</table>
	<input type="submit" name="userAction" value="Get Form"/>
	<input type="submit" name="userAction" value="Search"/>
	<input type="submit" name="userAction" value="Add"/>
	<input type="submit" name="userAction" value="Update"/>
	<input type="submit" name="userAction" value="Delete"/>
	<input type="submit" name="userAction" value="Clear"/>
	<input type="submit" name="userAction" value="Get Report"/>
	<input type="submit" name="userAction" value="Quit"/>
	</form>
</xsl:template>

<xsl:template match="return_report">
	<table>
	<xsl:for-each select="report_person/report_item/*">
		<tr>
		<td><xsl:value-of select="name()"/></td>
		<td><xsl:value-of select="."/></td>
		</tr>
	</xsl:for-each>
	</table>
	<form method="post" action="UIServlet">
	<input type="submit" name="userAction" value="Get Form"/>
	</form>
</xsl:template>

</xsl:stylesheet>
