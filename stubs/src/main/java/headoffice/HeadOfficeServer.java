// Head-office stand-in: a small HTTP server that answers the program's online queries by SQL over the
// head-office tables (stubs/src/main/resources/headoffice.sql) in the store's own database.
package headoffice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jpos.Settings;

public class HeadOfficeServer {
	static final Map<String, Query> QUERIES = new HashMap<>();
	static {
		ReservationQueries.register(QUERIES);
		StockReceiptQueries.register(QUERIES);
		AusPostQueries.register(QUERIES);
		CustOrderQueries.register(QUERIES);
		TransferQueries.register(QUERIES);
	}

	private final HttpServer server;
	private final Connection conn;

	private HeadOfficeServer(HttpServer server, Connection conn) {
		this.server = server;
		this.conn = conn;
	}

	public static HeadOfficeServer start(int port, Connection conn) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HeadOfficeServer ho = new HeadOfficeServer(server, conn);
		server.createContext("/ping", ex -> ho.reply(ex, 200, "ok".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/query", ho::query);
		server.createContext("/files/", ho::file);
		server.start();
		return ho;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void query(HttpExchange ex) throws IOException {
		String name = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^name=", ""), StandardCharsets.UTF_8);
		Query q = QUERIES.get(name);
		if (q == null) {
			reply(ex, 404, new byte[0]);
			return;
		}
		String params;
		try (InputStream in = ex.getRequestBody()) {
			params = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try {
			Element root;
			synchronized (conn) {
				root = q.answer(conn, params);
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			}
			if (root == null) {
				reply(ex, 204, null);
			} else {
				reply(ex, 200, new XMLOutputter().outputString(root).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void file(HttpExchange ex) throws IOException {
		Path dir = Paths.get(Settings.get("ho.files.path", "ho-files"));
		Path f = dir.resolve(ex.getRequestURI().getPath().substring("/files/".length()));
		if (!Files.isRegularFile(f)) {
			reply(ex, 404, new byte[0]);
		} else {
			reply(ex, 200, Files.readAllBytes(f));
		}
	}

	private void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		Settings.load(System.getProperty("pos.settings", "pos.properties"));
		Connection conn = DriverManager.getConnection(Settings.get("ho.db.url"), Settings.get("db.user"), Settings.get("db.password"));
		int port = java.net.URI.create(Settings.get("ho.url")).getPort();
		start(port, conn);
		System.out.println("Head-office stand-in listening on 127.0.0.1:" + port);
	}
}
