package security.tls;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509 trust managers: the system's certificate check, or one that accepts any certificate (for
 * peers that present a self-signed one, such as another device's TCP or web server).
 */
public final class TrustManagers {

	public static X509TrustManager getTrustManager(boolean validate) {
		if (validate) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			throw new IllegalStateException("No X509 trust manager");
		}
		return new AcceptAll();
	}

	public static X509TrustManager create(boolean validate) {
		return getTrustManager(validate);
	}

	private static final class AcceptAll implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
