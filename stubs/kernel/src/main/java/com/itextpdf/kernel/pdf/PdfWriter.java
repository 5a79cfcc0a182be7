// Stands in for iText 7's PdfWriter, doing the work through OpenPDF.
package com.itextpdf.kernel.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The output file; it is created (empty) at once, as in iText. */
public class PdfWriter implements AutoCloseable {
    private final OutputStream out;

    public PdfWriter(File file) throws FileNotFoundException {
        out = new FileOutputStream(file);
    }

    /** The stream OpenPDF writes the document to. */
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
