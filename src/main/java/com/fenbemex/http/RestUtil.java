/*
 * Builds configured OkHttp clients and the helpers that REST requests use. buildClient sets
 * timeouts, protocols, redirects and the cookie jar, hands TLS setup to configureTls (which may
 * install TlsSocketFactory), and then adds three interceptors in order: one for the User-Agent and
 * Connection headers, one that rewrites the URL through route(), and a logger that masks values.
 * route() reads cloudServer() on every request, so a change to the setting or property applies to
 * clients already built. parseDate and buildAuthHeader stand alone: the first turns GMT date
 * strings into epoch milliseconds, and the second builds Authorization values from a numeric type.
 */
package com.fenbemex.http;

import app.util.AndroidVersion;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

import security.tls.TlsSockets;
import security.tls.TrustManagers;

public final class RestUtil {
    /**
     * One shared zone object. parseDate compares against it by identity, so a formatter is changed
     * only if it holds a different TimeZone instance.
     */
    private static TimeZone gmtZone = TimeZone.getTimeZone("GMT");

    static final boolean allowHost() {
        return true;
    }

    /**
     * The server the cloud services are reached through: the "cloud_server" setting, else the system property
     * "cloud.server"; null when neither is set, and the services' own hosts are asked.
     */
    static String cloudServer() {
        // Without an app context, the preferences cannot be read and only the system property is
        // consulted.
        String server = CommonUtils.appContext != null
                ? PreferenceManager.getDefaultSharedPreferences(CommonUtils.appContext).getString("cloud_server", null) : null;
        if (TextUtils.isEmpty(server)) {
            server = System.getProperty("cloud.server");
        }
        // Trailing slashes are removed so that route() can append "/" + host without doubling it;
        // for example, "x//" becomes "x".
        return TextUtils.isEmpty(server) ? null : server.replaceAll("/+$", "");
    }

    /**
     * Where a request to url goes: {cloud_server}/{host}{path}?{query} when a cloud server is set and url names
     * its server by host name; an address of this machine (an IP literal, localhost) is reached as it is.
     */
    public static String route(String url) {
        String server = cloudServer();
        // The URL is parsed only when a cloud server is set. In every other case host stays null
        // and the URL is returned unchanged.
        Uri uri = server != null && url != null ? Uri.parse(url) : null;
        String host = uri != null ? uri.getHost() : null;
        // Both && comparisons bind tighter than ||, so the URL passes through when there is no
        // host, when the scheme is neither http nor https, when the host is localhost, or when the
        // host is a dotted-digit or bracketed literal.
        if (host == null || !"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                || host.equalsIgnoreCase("localhost") || host.matches("[0-9.]+|\\[.*\\]")) {
            return url;
        }
        // Finds the first '/' after the scheme separator. Everything from there (path and query)
        // is kept, while the port is not carried into the result.
        int start = url.indexOf('/', url.indexOf("://") + 3);
        // Example: for host Api.Host with the rest /v1/items?x=1, the result is
        // {server}/api.host/v1/items?x=1. With no '/' after the host, the result is
        // {server}/api.host/.
        return server + "/" + host.toLowerCase() + (start < 0 ? "/" : url.substring(start));
    }

    /**
     * SSLSocketFactory that delegates all socket creation to a context built on the given trust
     * manager. It passes every SSLSocket it returns through TlsSockets.configure before handing it
     * out.
     */
    static final class TlsSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory delegate;

        TlsSocketFactory(X509TrustManager tm) throws KeyManagementException, NoSuchAlgorithmException {
            // A null key-manager array means no client certificate is offered, and SecureRandom
            // seeds the handshake.
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(null, new TrustManager[]{tm}, new SecureRandom());
            this.delegate = c.getSocketFactory();
        }

        private static Socket enableTls(Socket socket) {
            // The double negative reduces to this: configure only when the socket is a non-null
            // SSLSocket. Anything else is returned untouched.
            if (!(socket == null || !(socket instanceof SSLSocket))) {
                TlsSockets.configure((SSLSocket) socket);
            }
            return socket;
        }

        @Override
        public final String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        @Override
        public final String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        @Override
        public final Socket createSocket(String host, int port) throws IOException {
            return enableTls(this.delegate.createSocket(host, port));
        }

        @Override
        public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public final Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(this.delegate.createSocket(host, port));
        }

        @Override
        public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * This layering overload wraps an existing socket s. The result still goes through
         * enableTls, so sockets tunnelled through a proxy get the same configuration.
         */
        @Override
        public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls(this.delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public final Socket createSocket() throws IOException {
            return enableTls(this.delegate.createSocket());
        }
    }

    public static long parseDate(String date, SimpleDateFormat formatt) {
        return parseDate(date, formatt, true);
    }

    /**
     * The method is static synchronized, so every call is serialized on the class. This keeps a
     * SimpleDateFormat shared between callers from being mutated and parsed by two threads at
     * once.
     */
    public static synchronized long parseDate(String date, SimpleDateFormat formatter, boolean log) {
        // Returns -1 for null or empty input, and also (below) for any parse failure, so callers
        // cannot tell these cases apart from the return value.
        if (TextUtils.isEmpty(date)) {
            return -1;
        }
        try {
            // The zone is forced to GMT before parsing, so a string without its own zone is read
            // as GMT. The change stays on the caller's formatter afterwards.
            if (formatter.getTimeZone() != gmtZone) {
                formatter.setTimeZone(gmtZone);
            }
            return formatter.parse(date).getTime();
        } catch (Throwable e) {
            if (log) {
                DebugLog.logError("ParseDate", "REST", PathUtils.getErrorMessage(e));
            }
            return -1;
        }
    }

    /**
     * Returns null when rt is null or authType is not 1 to 6. Types 3 to 6 use only rt.key; type 1
     * uses rt.key and rt.secret; type 2 also needs a non-null consumer.
     */
    public static String buildAuthHeader(Credentials consumer, Credentials rt, int authType) throws InvalidKeyException {
        if (rt == null) {
            return null;
        }
        switch (authType) {
            case 1:
                // Basic: base64 of "key:secret". A null secret is concatenated as the text "null".
                return "Basic " + Base64Codec.encode((rt.key + ":" + rt.secret).getBytes(), 2);
            case 2: {
                // OAuth 1.0 with the PLAINTEXT method. The signature is not a hash but the
                // URL-encoded "consumerSecret&tokenSecret".
                String signatureMethod = "PLAINTEXT";
                StringBuilder header = new StringBuilder();
                header.append("realm=\"\", oauth_version=\"1.0\"");
                header.append(", oauth_signature_method=\"");
                header.append(signatureMethod);
                header.append("\"");
                header.append(", oauth_consumer_key=\"");
                header.append(UriUtils.encode(consumer.key));
                header.append("\"");
                header.append(", oauth_signature=\"");
                if (!"PLAINTEXT".equals(signatureMethod)) {
                    throw new InvalidKeyException();
                }
                String signature;
                if (!TextUtils.isEmpty(rt.secret)) {
                    // Example: consumer secret "c" and token secret "t" give the signature "c&t".
                    // With an empty token secret it is "c&", which keeps the trailing ampersand.
                    signature = consumer.secret + "&" + rt.secret;
                } else {
                    signature = consumer.secret + "&";
                }
                header.append(UriUtils.encode(signature));
                header.append("\"");
                if (rt.key != null) {
                    header.append(", oauth_token=\"").append(UriUtils.encode(rt.key)).append("\"");
                }
                // The nonce is a random int from 0 to 99999999, and the timestamp is in whole
                // seconds since the epoch.
                header.append(", oauth_nonce=\"").append((int) (Math.random() * 1.0E8d)).append("\"").append(", oauth_timestamp=\"").append(System.currentTimeMillis() / 1000).append("\"");
                return "OAuth " + header.toString();
            }
            case 3:
                return "Bearer " + rt.key;
            case 4:
                return rt.key;
            case 5:
                return "OAuth " + rt.key;
            case 6:
                // Unlike case 3, the key is base64-encoded first. A null key throws a
                // NullPointerException here, whereas case 3 would produce "Bearer null".
                return "Bearer " + Base64Codec.encode(rt.key.getBytes(), 2);
            default:
                return null;
        }
    }

    static OkHttpClient.Builder configureTls(OkHttpClient.Builder builder, boolean allowAll) {
        try {
            if (allowAll) {
                X509TrustManager tm = new X509TrustManager() {
                    @Override
                    public final void checkClientTrusted(X509Certificate[] chain, String auth) {
                    }

                    @Override
                    public final void checkServerTrusted(X509Certificate[] chain, String auth) {
                    }

                    @Override
                    public final X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                builder = builder.sslSocketFactory(new TlsSocketFactory(tm), tm);
                HostnameVerifier allowAllHostnameVerifier = AllowAllHostnameVerifier.ALLOW_ALL;
                if (allowAllHostnameVerifier == null) {
                    throw new NullPointerException("hostnameVerifier == null");
                }
                builder.hostnameVerifier(allowAllHostnameVerifier);
            } else if (!AndroidVersion.atLeastSdk21()) {
                X509TrustManager trustManager = TrustManagers.getTrustManager(true);
                builder = builder.sslSocketFactory(new TlsSocketFactory(trustManager), trustManager);
            }
            return builder;
        } catch (Exception e) {
            DebugLog.logErrorException("RestUtil", e);
            throw new RuntimeException(e);
        }
    }

    static OkHttpClient buildClient(boolean allowAll, String proxyUri, boolean stayAlive, final String userAgent, CookieJar cookieJar) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().writeTimeout(30, TimeUnit.SECONDS);
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        List<String> protocols = Arrays.asList(new String[]{"quic", "h2", "http/1.1"});
        // The list is copied because Arrays.asList returns a fixed-size list, which does not
        // support the removal done further on.
        List<String> list = new ArrayList(protocols);
        // These checks follow OkHttp's rules for a protocol list: http/1.1 or h2_prior_knowledge
        // must be present, h2_prior_knowledge must stand alone, and http/1.0 and null are
        // rejected.
        if (list.contains("h2_prior_knowledge") || list.contains("http/1.1")) {
            if (list.contains("h2_prior_knowledge") && list.size() > 1) {
                throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + list);
            } else if (list.contains("http/1.0")) {
                throw new IllegalArgumentException("protocols must not contain http/1.0: " + list);
            } else if (list.contains(null)) {
                throw new IllegalArgumentException("protocols must not contain null");
            } else {
                list.remove("spdy/3.1");
                List<Protocol> protocolList = new ArrayList<>();
                // Keeps each Protocol constant whose string form appears in the list, in enum
                // order rather than list order. Names with no matching constant are dropped
                // without error.
                for (Protocol protocol : Protocol.values()) {
                    if (list.contains(protocol.toString())) {
                        protocolList.add(protocol);
                    }
                }
                builder.protocols(protocolList);
                builder.followRedirects(true);
                builder.followSslRedirects(true);
                builder.cookieJar(cookieJar);
                configureTls(builder, allowAll).build();
                // Application interceptors run in the order they are added. This one sets the
                // headers first, and the logger added last therefore sees the final headers and
                // the routed URL.
                builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent)
                        .header("Connection", stayAlive ? "keep-alive" : "close").build()));
                builder.addInterceptor(chain -> {
                    String to = route(chain.request().url().toString());
                    // The request is rebuilt only when route() changes the URL; otherwise the
                    // original request object proceeds.
                    return chain.proceed(to.equals(chain.request().url().toString()) ? chain.request() : chain.request().newBuilder().url(to).build());
                });
                // Hides authorization values and query strings in logged lines
                HttpLoggingInterceptor logger = new HttpLoggingInterceptor(message -> {
                    String line = message;
                    // Lines containing "://files.example" are logged in full. An Authorization
                    // line becomes "Authorization xxxxxxxx", with its colon dropped. Any other
                    // line is cut at its first '?', so "GET /p?a=1 http/1.1" is logged as "GET
                    // /p?xxxxxxxx".
                    if (line != null && !line.contains("://files.example")) {
                        if (line.startsWith("Authorization:")) {
                            line = line.substring(0, line.indexOf(":")) + " xxxxxxxx";
                        } else {
                            int idx = line.indexOf("?");
                            if (idx >= 0) {
                                line = line.substring(0, idx) + "?xxxxxxxx";
                            }
                        }
                    }
                    DebugLog.logDebugTag("RestUtil", line);
                });
                // HEADERS logs request and response lines and their headers, but not bodies.
                logger.level(HttpLoggingInterceptor.Level.HEADERS);
                builder.addInterceptor(logger);
                if (!TextUtils.isEmpty(proxyUri)) {
                    // Only the host and port of the URI are used, and the proxy type is always
                    // HTTP whatever scheme the URI names.
                    Uri proxy = UriUtils.parse(proxyUri);
                    // An address without a port goes to HTTP's 80.
                    builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort() < 0 ? 80 : proxy.getPort())));
                }
                return builder.build();
            }
        }
        // Reached when the list holds neither http/1.1 nor h2_prior_knowledge.
        throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + list);
    }
}
