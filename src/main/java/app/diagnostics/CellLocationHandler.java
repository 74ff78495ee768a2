/*
 * Parses an XML response with SAX, taking latitude and longitude from a cell element's attributes
 * and setting both to "error" when an error element starts. Text is gathered per element, and at
 * its end a result element's text, or "error", is stored in result.
 */
package app.diagnostics;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CellLocationHandler extends DefaultHandler {

    /**
     * lat and lon stay empty if no cell or error element appears, and become null if a cell lacks
     * those attributes.
     */
    private String lat = "";
    private String lon = "";
    private String result = "";
    private String text;
    private Context context;

    public CellLocationHandler(Context context) {
        this.context = context;
    }

    public String getLat() {
        return lat;
    }

    @Override
    public void characters(char[] buffer, int start, int length) {
        // Each call appends to text, so all chunks since the last start tag are kept.
        text += new String(buffer, start, length);
    }

    public String getLon() {
        return lon;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equalsIgnoreCase("result")) {
            result = text;
        }
        if (localName.equals("error")) {
            result = "error";
        }
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Resetting here keeps only characters read since the latest start tag.
        text = "";
        if (localName.equals("result")) {
        } else if (localName.equals("error")) {
            lat = "error";
            lon = "error";
        } else if (localName.toLowerCase().equals("cell")) {
            lat = atts.getValue("lat");
            lon = atts.getValue("lon");
        } else if (localName.toLowerCase().equals("rsp")) {
        }
    }
}
