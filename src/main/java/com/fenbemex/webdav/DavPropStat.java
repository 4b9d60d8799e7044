/*
 * Holds the properties and status text of one propstat element; the no-argument constructor leaves
 * props null, which parseContentLength checks for.
 */
package com.fenbemex.webdav;

import app.util.XmlUtils;

import org.w3c.dom.Element;

final class DavPropStat {

    DavProperties props;
    private String status;

    DavPropStat() {
    }

    DavPropStat(Element propStat) {
        props = new DavProperties(XmlUtils.getChild(propStat, "prop"));
        status = XmlUtils.getChildText(propStat, "status");
    }
}
