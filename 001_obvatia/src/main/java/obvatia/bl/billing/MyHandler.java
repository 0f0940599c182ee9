/*
 * Collects, while a SAX parser walks an answer, the trimmed text of the last CODE element as an
 * int and of the last STATUSMESSAGE or MESSAGE element as the status message. The getters are read
 * after parsing ends. Call initialize before the handler is used for another answer, since the
 * fields keep the values of the last one.
 */
package obvatia.bl.billing;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the answer of the FOAPAL validation servlet: the result code (1 means the code is invalid)
 * and its status message, each the text of an element of that name (any case).
 */
public class MyHandler extends DefaultHandler {
    private int code;
    private String statusMessage;
    private String currentElement;
    private StringBuilder text = new StringBuilder();

    /** Forgets what an earlier answer held. */
    public void initialize() {
        code = 0;
        statusMessage = null;
        currentElement = null;
        text.setLength(0);
    }

    public int getCode() {
        return code;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A namespace-aware parser fills localName and a plain one may leave it empty, so qName is
        // the fallback.
        currentElement = (localName != null && localName.length() > 0) ? localName : qName;
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The text of one element may come in several chunks, so they are joined here and read
        // only at the end tag.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        if ("CODE".equalsIgnoreCase(currentElement)) {
            try {
                // The text is trimmed first, so "<CODE> 0 </CODE>" gives 0.
                code = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Text that is not a number counts as code 1.
                code = 1;
            }
        } else if ("STATUSMESSAGE".equalsIgnoreCase(currentElement) || "MESSAGE".equalsIgnoreCase(currentElement)) {
            statusMessage = value;
        }
        // Clearing the element means the end tag of an enclosing element finds no name and changes
        // neither field.
        currentElement = null;
        text.setLength(0);
    }
}
