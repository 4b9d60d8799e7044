package security.tls;

import app.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * TLS settings for sockets, and the key the app's own servers (web, TCP) present: a self-signed
 * RSA certificate made on first use and kept in the app's private files.
 */
public final class TlsSockets {

	private static final String STORE_FILE = "tls_server.p12";
	private static final char[] STORE_PASSWORD = "tls_server".toCharArray();
	private static final byte[] OID_SHA256_RSA = { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b };
	private static final byte[] OID_COMMON_NAME = { 0x55, 0x04, 0x03 };

	private static KeyStore keyStore;

	/** Limits the socket to TLS 1.2 and 1.3 where it supports them. */
	public static void configure(SSLSocket socket) {
		socket.setEnabledProtocols(modernProtocols(socket.getSupportedProtocols()));
	}

	public static void configure(SSLServerSocket socket) {
		socket.setEnabledProtocols(modernProtocols(socket.getSupportedProtocols()));
	}

	private static String[] modernProtocols(String[] supported) {
		List<String> list = new ArrayList<>();
		for (String p : supported) {
			if ("TLSv1.2".equals(p) || "TLSv1.3".equals(p)) {
				list.add(p);
			}
		}
		return list.isEmpty() ? supported : list.toArray(new String[0]);
	}

	public static synchronized KeyStore getKeyStore() throws GeneralSecurityException, IOException {
		if (keyStore == null) {
			File file = new File(CommonUtils.appContext.getFilesDir(), STORE_FILE);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					ks.load(in, STORE_PASSWORD);
				}
			} else {
				ks.load(null, STORE_PASSWORD);
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(2048);
				KeyPair kp = kpg.generateKeyPair();
				ks.setKeyEntry("server", kp.getPrivate(), STORE_PASSWORD, new Certificate[] { selfSigned(kp, "localhost") });
				try (OutputStream out = new FileOutputStream(file)) {
					ks.store(out, STORE_PASSWORD);
				}
			}
			keyStore = ks;
		}
		return keyStore;
	}

	public static KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(getKeyStore(), STORE_PASSWORD);
		return kmf.getKeyManagers();
	}

	// X.509 v3 certificate, DER encoded, valid from yesterday for ten years
	private static Certificate selfSigned(KeyPair kp, String commonName) throws GeneralSecurityException {
		byte[] algorithm = der(0x30, der(0x06, OID_SHA256_RSA), der(0x05));
		byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, OID_COMMON_NAME), der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
				der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
		byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })), der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm, name,
				validity, name, kp.getPublic().getEncoded());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(kp.getPrivate());
		signer.update(tbs);
		byte[] sig = signer.sign();
		byte[] bits = new byte[sig.length + 1];
		System.arraycopy(sig, 0, bits, 1, sig.length);
		byte[] cert = der(0x30, tbs, algorithm, der(0x03, bits));
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
	}

	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		int len = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (len < 128) {
			out.write(len);
		} else {
			int n = len < 256 ? 1 : len < 65536 ? 2 : 3;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(len >> (8 * i));
			}
		}
		out.write(body.toByteArray(), 0, len);
		return out.toByteArray();
	}
}
