// Stands in for iText 7's Event, doing the work through OpenPDF.
package com.itextpdf.kernel.events;

public class Event {
}
