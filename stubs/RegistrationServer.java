/*
 * Stand-in for the product-code registration server that UpgradeActivity calls
 * (R.string.url_register_pcode). The real server can't be had, so this one always refuses:
 * it answers every GET with <mebooks><error>N</error></mebooks>, where N is never 0:
 * 50 when the sn or uid parameter is missing or empty, 62 (product code not valid) otherwise.
 *
 * Start it on this machine's loopback address: java stubs/RegistrationServer.java [port]
 * (port 8765 by default, the one url_register_pcode names).
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RegistrationServer {
	static final int ERROR_MISSING_PARAMETER = 50;
	static final int ERROR_PRODUCT_CODE = 62;

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			int error = errorFor(parseQuery(exchange.getRequestURI().getRawQuery()));
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mebooks><error>" + error + "</error></mebooks>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("registration stand-in listening on 127.0.0.1:" + port);
	}

	static int errorFor(Map<String, String> params) {
		if (isEmpty(params.get("sn")) || isEmpty(params.get("uid")))
			return ERROR_MISSING_PARAMETER;
		return ERROR_PRODUCT_CODE;
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = (eq < 0) ? pair : pair.substring(0, eq);
			String value = (eq < 0) ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
