<?xml version="1.0" encoding="utf-8"?>
<!-- Rewrites an AAR's res/values*/*.xml (written for aapt2) into a form Debian's aapt (aapt1, 10.0.0) accepts.
     Applied in place to target/aar/*/res/values*/*.xml by the antrun step in pom.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="utf-8"/>

  <!-- identity: copy everything else unchanged -->
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <!-- aapt2 shorthand <id name="x"/>; aapt1: "Found tag id where item is expected" -->
  <xsl:template match="/resources/id">
    <item type="id"><xsl:apply-templates select="@*|node()"/></item>
  </xsl:template>

  <!-- <attr name="android:alpha" format="float"/> inside a declare-styleable only refers to the framework
       attribute, but aapt1 takes the format as a new definition: "Attribute "android:alpha" has already been defined" -->
  <xsl:template match="declare-styleable/attr[starts-with(@name, 'android:')]">
    <attr name="{@name}"/>
  </xsl:template>

  <!-- the same attribute listed twice in one declare-styleable: keep the first -->
  <xsl:template match="declare-styleable/attr[@name = preceding-sibling::attr/@name]" priority="2"/>
</xsl:stylesheet>
