package com.sina.push.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the push service's HTTP side (not the real service), for tests and the example.
 * HTTPS on 443 (api.push.example): POST /2/push/register gives a gdid generated once per app and
 * device; an error queued with {@link #failNextRegister} is answered as the API's error JSON.
 * Plain HTTP on 80 (api.pushservice.example and the others): the same handlers, plus
 * POST /2/push/unregister and GET /files/NAME for the bytes a test or the example put there.
 * The host names reach 127.0.0.1 through stubs/hosts; TLS uses the default SSLContext, whose key
 * store the build makes.
 */
public class StubHttpApi {

	public static final String BOUNDARY_KEY = "boundary=";

	private HttpsServer https;
	private HttpServer http;
	private final Map<String, String> gdids = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final List<Map<String, String>> registers = Collections.synchronizedList(new ArrayList<>());
	private volatile String nextRegisterError;

	public synchronized void start() throws Exception {
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/", this::handle);
		https.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public synchronized void stop() {
		if (https != null) {
			https.stop(0);
			http.stop(0);
			https = null;
			http = null;
		}
	}

	/** The next register request is answered with this API error instead of a gdid. */
	public void failNextRegister(String errno) {
		nextRegisterError = errno;
	}

	public void putFile(String name, byte[] content) {
		files.put(name, content);
	}

	public String gdidOf(String appId, String deviceSerial) {
		return gdids.get(appId + "/" + deviceSerial);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/2/push/register")) {
				Map<String, String> form = readForm(ex);
				registers.add(form);
				String error = nextRegisterError;
				nextRegisterError = null;
				if (error != null) {
					reply(ex, 200, "{\"errno\":\"" + error + "\",\"errmsg\":\"register refused\"}");
				} else {
					String gdid = gdids.computeIfAbsent(form.get("app_id") + "/" + form.get("device_serial"),
							k -> "gdid-" + UUID.randomUUID().toString().substring(0, 8));
					reply(ex, 200, "{\"data\":\"" + gdid + "\"}");
				}
			} else if (path.equals("/2/push/unregister")) {
				Map<String, String> form = readForm(ex);
				gdids.keySet().removeIf(k -> k.startsWith(form.get("app_id") + "/"));
				reply(ex, 200, "{\"data\":\"" + form.get("app_id") + "\"}");
			} else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				byte[] body = files.get(path.substring(7));
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} else {
				reply(ex, 404, "{\"errno\":\"404\",\"errmsg\":\"not found\"}");
			}
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** The form fields of a multipart/form-data body. */
	static Map<String, String> readForm(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf(BOUNDARY_KEY) + BOUNDARY_KEY.length());
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String part : body.split(boundary)) {
			int nameAt = part.indexOf("name=\"");
			int valueAt = part.indexOf("\r\n\r\n");
			if (nameAt < 0 || valueAt < 0) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(valueAt + 4);
			form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return form;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
