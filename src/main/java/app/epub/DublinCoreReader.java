/*
 * Reads Dublin Core metadata from a DOM element into plain values. Each helper searches every
 * descendant of the given element in the Dublin Core namespace for one local name, in document
 * order, and returns a new list. getDcTexts drops blank texts. getDcValues keeps every text as it
 * is. getDcDates pairs each date text with its opf:event attribute as an EventDate. BookMetadata
 * holds the results in public lists that start empty, so callers can fill them without null
 * checks.
 */
package app.epub;

import app.util.AppUtils;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.xml.DomUtils;

public final class DublinCoreReader {
    /**
     * Pairs a date's text with an event code: "creation" gives 0, "modification" gives 1 and
     * "publication" gives 2. toString returns the text alone.
     */
    public static final class EventDate {
        public int eventType;
        private String value;

        EventDate(String value, String eventValue) {
            this.value = value;
            byte eventType = (byte) -1;
            // The hash picks the one candidate string that could match, and equals confirms it, so
            // a different string with the same hash still falls through with eventType left at -1.
            switch (eventValue.hashCode()) {
                case -1078222292:
                    if (eventValue.equals("publication")) {
                        eventType = (byte) 2;
                        break;
                    }
                    break;
                case -684600932:
                    if (eventValue.equals("modification")) {
                        eventType = (byte) 1;
                        break;
                    }
                    break;
                case 1820421855:
                    if (eventValue.equals("creation")) {
                        eventType = (byte) 0;
                        break;
                    }
                    break;
            }
            // Copies the local byte code into the public int field. For any other event string
            // this assigns nothing.
            switch (eventType) {
                case 0:
                    this.eventType = 0;
                    return;
                case 1:
                    this.eventType = 1;
                    return;
                case 2:
                    this.eventType = 2;
                    return;
                default:
            }
        }

        public final String toString() {
            return this.value;
        }
    }

    public static final class BookMetadata {
        /**
         * Starts as "en", so a book with no language element still has one.
         */
        public String language = "en";
        public List<String> authors = new ArrayList();
        public List<String> contributors = new ArrayList();
        public List<String> publishers = new ArrayList();
        public List<String> subjects = new ArrayList();
        public List<String> descriptions = new ArrayList();
        public List<String> identifiers = new ArrayList();
        public List<EventDate> dates = new ArrayList();
        public List<String> sources = new ArrayList();
        public List<String> titles = new ArrayList();
        public List<String> rights = new ArrayList();
        public String coverage;
    }

    /**
     * Returns the non-blank texts of all Dublin Core elements named localName. Blank or
     * whitespace-only elements are skipped, so the list can be shorter than the number of matching
     * elements.
     */
    static List<String> getDcTexts(String localName, Element rootElement) {
        List<String> values = new ArrayList();
        // getElementsByTagNameNS matches at any depth, not only direct children of rootElement.
        NodeList nodeList = rootElement.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", localName);
        for (int i = 0; i < nodeList.getLength(); i++) {
            String text = DomUtils.getElementText((Element) nodeList.item(i));
            if (!AppUtils.isBlank(text)) {
                int indexOf = text.lastIndexOf(32);
                if (indexOf >= 0) {
                    text = text.substring(0, indexOf) + " " + text.substring(indexOf + 1);
                }
                values.add(text);
            }
        }
        return values;
    }

    /**
     * Builds one EventDate per dc:date element, in document order, reading the event from the OPF
     * namespace attribute.
     */
    static List<EventDate> getDcDates(Element rootElement) {
        NodeList nodeList = rootElement.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "date");
        List<EventDate> values = new ArrayList();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            try {
                // DOM returns an empty string for a missing attribute, so a date with no event
                // still gets an EventDate.
                EventDate eventDate = new EventDate(DomUtils.getElementText(element), element.getAttributeNS("http://www.idpf.org/2007/opf", "event"));
                values.add(eventDate);
            } catch (IllegalArgumentException e) {
                DebugLog.logErrorTag("EPUB", e.getMessage());
            }
        }
        return values;
    }

    /**
     * Unlike getDcTexts, keeps empty texts, so the list has exactly one entry per matching
     * element.
     */
    static List<String> getDcValues(Element dcElement, String elementName) {
        NodeList nodeList = dcElement.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", elementName);
        List<String> values = new ArrayList();
        for (int i = 0; i < nodeList.getLength(); i++) {
            values.add(DomUtils.getElementText(nodeList.item(i)));
        }
        return values;
    }
}
