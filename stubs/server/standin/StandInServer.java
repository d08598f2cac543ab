// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): an HTTP server on a loopback port (reached through Relay), in the test JVM, answering from state kept in memory (Store).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	private final HttpServer http;
	private final Relay relay;
	private final ExecutorService pool = Executors.newFixedThreadPool(12);
	private final String url;
	private final Store store;
	private final Publico publico;
	private final Conta conta;
	private final Noticias noticias;

	private StandInServer() throws IOException, JSONException {
		// answers at once to "Expect: 100-continue" posts (HttpClient's default), instead of after a 40 ms delayed ACK
		System.setProperty("sun.net.httpserver.nodelay", "true");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		relay = new Relay(http.getAddress().getPort());
		url = "http://127.0.0.1:" + relay.port();
		try {
			store = new Store(new File("stubs/server/standin/data"), url);
		} catch (IOException | JSONException e) {
			relay.close();
			http.stop(0);
			throw e;
		}
		publico = new Publico(store);
		conta = new Conta(store);
		noticias = new Noticias(store);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public static StandInServer start() {
		try {
			StandInServer server = new StandInServer();
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("stand-in data files: " + e.getMessage(), e);
		}
	}

	/** "http://127.0.0.1:PORT", what the app's ambiente is set to. */
	public String url() {
		return url;
	}

	/** The server's state: accounts, ads, contacts, PINs issued, feedback, e-mails, devices... */
	public Store store() {
		return store;
	}

	public void stop() {
		try {
			relay.close();
		} catch (IOException e) {
			// already closed
		}
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		Object out;
		try {
			Request r = new Request(ex);
			synchronized (store) {
				out = publico.answer(r);
				if (out == null)
					out = conta.answer(r);
				if (out == null)
					out = noticias.answer(r);
			}
			if (out == null)
				out = new Reply(404, "application/json; charset=utf-8", reply(404).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			out = new Reply(400, "application/json; charset=utf-8", ("{\"Status\":{\"HasError\":true,\"Code\":49,\"Message\":"
					+ JSONObject.quote(String.valueOf(e)) + "}}").getBytes(StandardCharsets.UTF_8));
		}
		Reply reply = out instanceof Reply ? (Reply) out
				: new Reply(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		if (reply.location != null)
			ex.getResponseHeaders().set("Location", reply.location);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply.body);
		}
	}

	/** A JSON answer: the given key/value pairs plus Status{HasError, Code} (code 0 = no error). */
	static JSONObject reply(int code, Object... keyValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2)
			o.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
		o.put("Status", new JSONObject().put("HasError", code != 0).put("Code", code));
		return o;
	}

	/** .NET JSON date, as Utils.getData and Utils.daysBetween parse it. */
	static String netDate(long millis) {
		return "/Date(" + millis + "+0000)/";
	}

	/** One request: path segments (leading slashes collapsed, ".json" cut, empty segments kept) and the merged parameters. */
	static final class Request {
		final String[] all;
		final String first, route;
		private final Map<String, String> params = new HashMap<>();

		Request(HttpExchange ex) throws IOException, JSONException {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			if (path.toLowerCase(Locale.ROOT).endsWith(".json"))
				path = path.substring(0, path.length() - 5);
			all = path.split("/", -1);
			first = all[0].toLowerCase(Locale.ROOT);
			route = all.length >= 3 ? (all[0] + "/" + all[1] + "/" + all[2]).toLowerCase(Locale.ROOT) : "";
			form(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
			if (type.contains("json") || body.startsWith("{")) {
				JSONObject json = new JSONObject(body);
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String k = keys.next();
					params.put(k.toLowerCase(Locale.ROOT), json.isNull(k) ? "" : String.valueOf(json.get(k)));
				}
			} else
				form(body);
		}

		private void form(String s) {
			if (s == null || s.isEmpty())
				return;
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		/** Parameter by name, any case; "" when absent. */
		String get(String name) {
			String v = params.get(name.toLowerCase(Locale.ROOT));
			return v == null ? "" : v;
		}

		/** Path segment i after Area/Controller/Method; "" when absent. */
		String arg(int i) {
			return i + 3 < all.length ? all[i + 3] : "";
		}
	}

	/** A non-JSON answer: XML, an image, a redirect. */
	static final class Reply {
		final int code;
		final String type, location;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this(code, type, body, null);
		}

		Reply(int code, String type, byte[] body, String location) {
			this.code = code;
			this.type = type;
			this.body = body;
			this.location = location;
		}

		static Reply xml(String xml) {
			return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		static Reply png(byte[] png) {
			return new Reply(200, "image/png", png);
		}
	}
}
