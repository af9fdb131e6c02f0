package com.elromex.live255.api;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Hands out the Apache HttpClient that every API request goes through (HttpRequestUtils and the
 * login/register task of UserAPIClient).
 *
 * One client is shared by all requests: a DefaultHttpClient over a thread-safe connection
 * manager, from the org.apache.http that Android itself ships. https goes through the default
 * SSL socket factory, which trusts the system trust store. Callers change the client's own
 * params (they turn off Expect: 100-continue), and those params stay writable.
 */
@SuppressWarnings("deprecation")
public class HttpClientUtils {
    /** Time allowed to open a connection, in milliseconds. */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    /** Time allowed between two packets of a reply, in milliseconds. */
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    /**
     * Created on first use and kept for the process. getHttpClient is synchronized, so two first
     * calls cannot build two clients.
     */
    private static HttpClient sHttpClient = null;

    /**
     * The url does not change the client: one pooled, thread-safe client serves http and https
     * for every host, so requests running on the AsyncTask pool can share it.
     */
    public static synchronized HttpClient getHttpClient(String url) {
        // The settings are fixed when the client is first built; changing the constants takes
        // effect only in a new process.
        if (sHttpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            // Used for request bodies that name no charset of their own.
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            // A slow server can take up to 30 s to connect, then up to 60 s of silence between
            // packets, before the request fails.
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
            // A request waits at most this long for a free pooled connection, so a connection
            // that is never released ends as an IOException instead of a hang.
            HttpClientParams.setConnectionManagerTimeout(params, CONNECTION_TIMEOUT);
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // The same params object configures both the connection manager and the client.
            sHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        }
        return sHttpClient;
    }
}
