// Stand-in for android.net.http.AndroidHttpClient, which left the platform: an Apache
// httpclient 4.5 DefaultHttpClient with the given user agent. https runs on a socket factory
// over javax.net.ssl, because inside Robolectric android-all's leftover org.apache.http.conn.ssl
// classes replace httpclient's own and its default https scheme fails.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient() {
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		// Only the user agent is set here. The platform's newInstance also set connection and
		// socket timeouts and turned redirects off, so this client waits without limit and follows
		// redirects.
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	public void close() {
		getConnectionManager().shutdown();
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TlsSocketFactory()));
		// BasicClientConnectionManager holds one connection at a time, unlike the platform's
		// AndroidHttpClient, which used a thread-safe pooling manager.
		return new BasicClientConnectionManager(registry);
	}

	/** TLS over the JVM's default SSL context, checking the server's name as https does. */
	private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpParams params) throws IOException {
			Socket plain = sock != null ? sock : new Socket();
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			return createLayeredSocket(plain, remoteAddress.getHostName(), remoteAddress.getPort(), params);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters sslParameters = ssl.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParameters);
			ssl.startHandshake();
			return ssl;
		}

		public boolean isSecure(Socket sock) {
			return true;
		}
	}
}
