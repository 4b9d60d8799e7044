/*
 * Parses a multistatus root into one DavResponse per "response" child, in document order, and
 * keeps its response description text. listFolder relies on that order when it skips the first
 * entry.
 */
package com.fenbemex.webdav;

import app.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

final class DavMultiStatus {

    List<DavResponse> responses;
    private String description;

    DavMultiStatus(Element root) {
        responses = new ArrayList<DavResponse>();
        for (Element response : XmlUtils.getChildren(root, "response")) {
            responses.add(new DavResponse(response));
        }
        description = XmlUtils.getChildText(root, "responsedescription");
    }

}
