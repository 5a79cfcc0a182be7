// Stands in for iText 7's PdfFontFactory, doing the work through OpenPDF.
package com.itextpdf.kernel.font;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.util.Set;

public final class PdfFontFactory {

    public enum EmbeddingStrategy {
        FORCE_EMBEDDED, PREFER_EMBEDDED, PREFER_NOT_EMBEDDED
    }

    /** The 14 standard PDF fonts; OpenPDF draws them only with a single-byte encoding. */
    private static final Set<String> STANDARD_FONTS = Set.of(
            BaseFont.COURIER, BaseFont.COURIER_BOLD, BaseFont.COURIER_OBLIQUE, BaseFont.COURIER_BOLDOBLIQUE,
            BaseFont.HELVETICA, BaseFont.HELVETICA_BOLD, BaseFont.HELVETICA_OBLIQUE, BaseFont.HELVETICA_BOLDOBLIQUE,
            BaseFont.TIMES_ROMAN, BaseFont.TIMES_BOLD, BaseFont.TIMES_ITALIC, BaseFont.TIMES_BOLDITALIC,
            BaseFont.SYMBOL, BaseFont.ZAPFDINGBATS);

    private PdfFontFactory() {
    }

    /** A TrueType font from its file bytes (subset-embedded unless PREFER_NOT_EMBEDDED). */
    public static PdfFont createFont(byte[] fontProgram, String encoding, EmbeddingStrategy strategy)
            throws IOException {
        try {
            // The ".ttf" name only tells OpenPDF the type; not cached, so each call reads its own bytes.
            return new PdfFont(BaseFont.createFont("font.ttf", encoding,
                    strategy != EmbeddingStrategy.PREFER_NOT_EMBEDDED, false, fontProgram, null));
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    /**
     * A standard font by name (e.g. "Helvetica"). As in iText, a name that is not a known font
     * (e.g. "Arial") fails with an unchecked exception.
     */
    public static PdfFont createFont(String fontName, String encoding, EmbeddingStrategy strategy)
            throws IOException {
        try {
            boolean standard = STANDARD_FONTS.contains(fontName);
            return new PdfFont(BaseFont.createFont(fontName, standard ? BaseFont.WINANSI : encoding,
                    !standard && strategy != EmbeddingStrategy.PREFER_NOT_EMBEDDED));
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }
}
