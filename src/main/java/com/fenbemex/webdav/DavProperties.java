/*
 * Copies the text of the getlastmodified, creationdate, getcontentlength, getcontenttype and
 * resourcetype children of a prop element as raw strings, which DavFileEntry later parses.
 */
package com.fenbemex.webdav;

import app.util.XmlUtils;

import org.w3c.dom.Element;

final class DavProperties {

    String lastModified;
    private String creationDate;
    String resourceType;
    String contentLength;
    String contentType;

    DavProperties(Element prop) {
        lastModified = XmlUtils.getChildText(prop, "getlastmodified");
        creationDate = XmlUtils.getChildText(prop, "creationdate");
        contentLength = XmlUtils.getChildText(prop, "getcontentlength");
        contentType = XmlUtils.getChildText(prop, "getcontenttype");
        resourceType = XmlUtils.getChildText(prop, "resourcetype");
    }
}
