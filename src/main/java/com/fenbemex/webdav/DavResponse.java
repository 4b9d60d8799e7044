/*
 * Holds the href and the propstat of one response element. getPropStat creates an empty
 * DavPropStat when none is set, so callers never get null from it.
 */
package com.fenbemex.webdav;

import app.util.XmlUtils;

import org.w3c.dom.Element;

final class DavResponse {

    String href;
    private DavPropStat propStat;

    DavResponse(Element response) {
        href = XmlUtils.getChildText(response, "href");
        propStat = new DavPropStat(XmlUtils.getChild(response, "propstat"));
    }

    final DavPropStat getPropStat() {
        if (propStat == null) {
            propStat = new DavPropStat();
        }
        return propStat;
    }

}
