/*
 * Stand-in for android.net.http.AndroidHttpClient, Android's legacy HTTP client, which SDK 35 no
 * longer ships. It is the served Apache HttpClient 4.0.3 (DefaultHttpClient) with a thread-safe
 * connection manager, as the one client HttpProxy shares between threads needs, and the given
 * user agent. Only newInstance, the one member HttpProxy calls, is added.
 */
package android.net.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(ClientConnectionManager manager, HttpParams params) {
        super(manager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return new AndroidHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
