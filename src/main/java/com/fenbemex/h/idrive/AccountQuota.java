/*
 * Builds a Quota from the totalquota and usedquota child texts of an account XML element and
 * returns that same object from every getQuota call.
 */
package com.fenbemex.h.idrive;

import app.util.XmlUtils;

import com.fenbemex.http.AccountProvider;

import org.w3c.dom.Element;

public final class AccountQuota implements AccountProvider {

	private long totalQuota;

	private long usedQuota;

	private Quota quota;

	/**
	 * A missing or non-numeric child leaves its value at 0, so the Quota is still built and the
	 * constructor never fails on bad input.
	 */
	public AccountQuota(Element xml) {
		try {
			totalQuota = Long.parseLong(XmlUtils.getChildText(xml, "totalquota"));
		} catch (Exception e) {
		}
		try {
			usedQuota = Long.parseLong(XmlUtils.getChildText(xml, "usedquota"));
		} catch (Exception e) {
		}
		quota = new Quota(totalQuota, usedQuota);
	}

	@Override
	public Quota getQuota() {
		return quota;
	}

}
