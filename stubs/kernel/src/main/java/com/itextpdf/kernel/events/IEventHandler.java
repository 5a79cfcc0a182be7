// Stands in for iText 7's IEventHandler, doing the work through OpenPDF.
package com.itextpdf.kernel.events;

public interface IEventHandler {
    void handleEvent(Event event);
}
