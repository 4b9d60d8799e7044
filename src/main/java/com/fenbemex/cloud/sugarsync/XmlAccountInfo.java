/*
 * Builds an account provider from an XML element by reading the limit and usage texts under its
 * quota child and storing them as a Quota.
 */
package com.fenbemex.cloud.sugarsync;

import app.util.XmlUtils;

import com.fenbemex.http.AccountProvider;

public final class XmlAccountInfo implements AccountProvider {
    private Quota quota;

    public XmlAccountInfo(final org.w3c.dom.Element root) {
        final org.w3c.dom.Element quotaelem = XmlUtils.getChild(root, "quota");
        // Both values start at zero and each parse has its own try block, so a missing or
        // non-numeric limit still lets usage be read, and the reverse.
        long limit = 0;
        long use = 0;
        try {
            limit = Long.parseLong(XmlUtils.getChildText(quotaelem, "limit"));
        } catch (final Exception er) {
        }
        try {
            use = Long.parseLong(XmlUtils.getChildText(quotaelem, "usage"));
        } catch (final Exception er) {
        }

        quota = new Quota(limit, use);
    }

    @Override
    public final Quota getQuota() {
        return quota;
    }

}
