package com.elromex.live255.api;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Hands out the Apache HttpClient that every API request goes through (HttpRequestUtils and the
 * login/register task of UserAPIClient).
 *
 * One client is shared by all requests. It is built from the platform defaults: TLS trusts the
 * system trust store (javax.net.ssl.* properties), and proxy, keep-alive and pool size come from
 * the standard system properties. Callers change the client's own params (they turn off
 * Expect: 100-continue), so those params must stay writable; the client is therefore the
 * params-based SystemDefaultHttpClient and not the immutable HttpClientBuilder kind.
 */
@SuppressWarnings("deprecation")
public class HttpClientUtils {
    /** Time allowed to open a connection, in milliseconds. */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    /** Time allowed between two packets of a reply, in milliseconds. */
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private static HttpClient sHttpClient = null;

    /**
     * The url does not change the client: one pooled, thread-safe client serves http and https
     * for every host, so requests running on the AsyncTask pool can share it.
     */
    public static synchronized HttpClient getHttpClient(String url) {
        if (sHttpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
            // A request waits at most this long for a free pooled connection, so a connection
            // that is never released ends as an IOException instead of a hang.
            HttpClientParams.setConnectionManagerTimeout(params, CONNECTION_TIMEOUT);
            sHttpClient = new SystemDefaultHttpClient(params);
        }
        return sHttpClient;
    }
}
