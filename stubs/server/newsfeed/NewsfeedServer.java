// Stand-in for the newsfeed server that the app calls, which can't be had here: a small working
// replacement on 127.0.0.1 (http on port 80, https on 443 with the key store stubs/server.p12).
// stubs/hosts points the app's server names and the newspapers' sites at it. Every answer is
// computed from the request and the data in stubs/data: newspapers.tsv, versions.properties,
// notifications/<id>.xml and sites/<host>/<page>.
package newsfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NewsfeedServer implements HttpHandler {

	public static final File DATA = new File("stubs/data");
	/** The reports and user-added newspapers the app sent since the server started, a line each. */
	public static final File REPORTS = new File("target/newsfeed-reports.txt");

	/** The country numbers that the app's country2code wraps in its code. */
	private static final String[] COUNTRY_NUMBERS = { "AR", "19", "AU", "21", "BE", "29", "BR", "30",
			"CA", "38", "CZ", "41", "CL", "48", "DK", "50", "DE", "54", "ES", "59", "FR", "61", "HK", "67",
			"IN", "70", "ID", "71", "IE", "74", "IT", "77", "MY", "81", "MX", "83", "NL", "85", "NO", "88",
			"AT", "91", "PL", "92", "RU", "93", "CH", "45", "SE", "66", "TR", "12", "GB", "96", "US", "16",
			"UA", "75", "TH", "51", "KR", "35", "CN", "84", "JP", "99" };

	/**
	 * Starts the server once per JVM. Each Robolectric sandbox loads this class anew, so the guard
	 * is a System property rather than a static field.
	 */
	public static synchronized void ensureStarted() throws Exception {
		if (System.getProperty("newsfeed.started") != null) {
			return;
		}
		REPORTS.delete();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		NewsfeedServer handler = new NewsfeedServer();

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, "newsfeed".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "newsfeed".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", handler);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		System.setProperty("newsfeed.started", "true");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		String body;
		if (path.equals("/news_test/news.php")) {
			List<String> sql = inserts("newspaper", isoOf(query.get("country")));
			body = sql.isEmpty() ? "error" : "newspapers#" + String.join("#", sql) + "#444\n";
		} else if (path.equals("/news_test/news_update.php")) {
			List<String> sql = inserts("newsupdate", isoOf(query.get("country")));
			body = sql.isEmpty() ? "error" : String.join("#", sql) + "#444\n";
		} else if (path.equals("/news_test/news_dbversion.php")) {
			String iso = query.get("country");
			String version = versions().getProperty(String.valueOf(iso));
			body = version == null || inserts("newspaper", iso).isEmpty() ? "error" : version + "\n";
		} else if (path.equals("/news_test/news_bug.php") || path.equals("/news_test/news_user.php")) {
			report(host(exchange) + " " + path.substring(path.lastIndexOf('/') + 1) + " " + query);
			body = "ok";
		} else {
			File file = path.equals("/notifications/n.php")
					? new File(DATA, "notifications/" + query.get("id") + ".xml")
					: new File(DATA, "sites/" + host(exchange) + (path.endsWith("/") ? path + "index.html" : path));
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(DATA.getCanonicalPath());
			status = found ? 200 : 404;
			type = file.getName().endsWith(".xml") ? "text/xml; charset=UTF-8" : "text/html; charset=UTF-8";
			body = found ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The ISO code of a country code made by country2code: its 3rd and 9th characters are the number. */
	static String isoOf(String code) {
		if (code == null || code.length() < 9) {
			return null;
		}
		String number = "" + code.charAt(2) + code.charAt(8);
		for (int i = 0; i < COUNTRY_NUMBERS.length; i += 2) {
			if (COUNTRY_NUMBERS[i + 1].equals(number)) {
				return COUNTRY_NUMBERS[i];
			}
		}
		return null;
	}

	/** The country's newspapers as SQL statements, the form in which the app takes its lists. */
	private static List<String> inserts(String table, String iso) throws IOException {
		List<String> sql = new ArrayList<String>();
		List<String> lines = Files.readAllLines(new File(DATA, "newspapers.tsv").toPath(), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split("\t", -1);
			if (f[0].equals(iso)) {
				sql.add("INSERT INTO " + table
						+ " (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) VALUES ("
						+ quote(f[2]) + ", " + quote(f[3]) + ", " + quote(f[4]) + ", " + quote(f[0]) + ", 1, 0, "
						+ Integer.parseInt(f[5]) + ", " + quote(f[1]) + ", '');");
			}
		}
		return sql;
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static Properties versions() throws IOException {
		Properties versions = new Properties();
		try (InputStream in = new FileInputStream(new File(DATA, "versions.properties"))) {
			versions.load(in);
		}
		return versions;
	}

	private static synchronized void report(String line) throws IOException {
		REPORTS.getParentFile().mkdirs();
		try (Writer out = new FileWriter(REPORTS, StandardCharsets.UTF_8, true)) {
			out.write(line + "\n");
		}
	}

	private static String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
	}

	private static Map<String, String> parameters(String rawQuery) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}
}
