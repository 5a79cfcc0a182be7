// Stands in for iText 7's PdfResources, doing the work through OpenPDF.
package com.itextpdf.kernel.pdf;

/** OpenPDF keeps page resources with its content byte, so this carries nothing. */
public class PdfResources {
}
