package com.cert.reader;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the certificate file reader the app was built with: hands on to the platform's
 * X.509 CertificateFactory, which reads DER and PEM certificates and PKCS#7 bundles (.p7b, an
 * APK's META-INF/*.RSA).
 */
public final class CertificateReader {

	private CertificateReader() {
	}

	public static List<Certificate> read(byte[] data) throws CertificateException {
		return new ArrayList<Certificate>(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)));
	}
}
