/*
 * Stand-in for the certificate reader library; written from the caller in
 * com.fenbemex.resources.MetadataHelper. Reads with the platform's X.509 CertificateFactory.
 */
package com.cert.reader;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

public final class CertificateReader {

	/**
	 * The certificates of a DER or PEM file, or of a PKCS#7 bundle, in file order.
	 */
	public static List<Certificate> read(byte[] data) throws CertificateException {
		return new ArrayList<Certificate>(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)));
	}
}
