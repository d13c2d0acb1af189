<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format">

    <xsl:template match="/InvoiceRequest | /ProformaInvoiceRequest">
        <fo:root>
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body">
                    <fo:block font-size="18pt" font-weight="bold" space-after="12pt">
                        <xsl:choose>
                            <xsl:when test="self::ProformaInvoiceRequest">Proforma invoice</xsl:when>
                            <xsl:otherwise>Invoice</xsl:otherwise>
                        </xsl:choose>
                        <xsl:text> </xsl:text>
                        <xsl:value-of select="Invoice/Number"/>
                    </fo:block>
                    <fo:table width="100%">
                        <fo:table-column column-width="60%"/>
                        <fo:table-column column-width="20%"/>
                        <fo:table-column column-width="20%"/>
                        <fo:table-header font-weight="bold">
                            <fo:table-row>
                                <fo:table-cell><fo:block>Description</fo:block></fo:table-cell>
                                <fo:table-cell><fo:block text-align="end">Quantity</fo:block></fo:table-cell>
                                <fo:table-cell><fo:block text-align="end">Price</fo:block></fo:table-cell>
                            </fo:table-row>
                        </fo:table-header>
                        <fo:table-body>
                            <xsl:for-each select="Invoice/InvoiceItems/InvoiceItem">
                                <fo:table-row>
                                    <fo:table-cell><fo:block><xsl:value-of select="Description"/></fo:block></fo:table-cell>
                                    <fo:table-cell><fo:block text-align="end"><xsl:value-of select="Quantity"/></fo:block></fo:table-cell>
                                    <fo:table-cell><fo:block text-align="end"><xsl:value-of select="Price"/></fo:block></fo:table-cell>
                                </fo:table-row>
                            </xsl:for-each>
                        </fo:table-body>
                    </fo:table>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>
</xsl:stylesheet>
