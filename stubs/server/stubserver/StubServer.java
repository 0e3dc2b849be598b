/*
 * Stand-in for the outside servers the app calls (see res/values/strings.xml): licensing (always
 * refuses, never issues a licence), content catalogue and .eh books, training video address,
 * essential content, update centre, push-token sync and MIS sync, plus a notification image and the
 * terms / forgot-password pages. One small JDK HTTP server on localhost:8081. Its data folder is
 * generated at start by DataGenerator from stubs/data; every answer is computed from that folder and
 * from what the request sent.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

public class StubServer {

	public static final int PORT = 8081;
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/** Only plain collections and boxed values may come in a serialized upload or book index. */
	static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("com.eh.rtm.book.*;java.lang.*;java.util.*;!*");

	interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File dataDir;
	private final String base;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** MIS rows per product key, keyed by row md5 in upload order. */
	private final Map<String, LinkedHashMap<String, Map<String, Object>>> misRows = new ConcurrentHashMap<>();
	/** Per product key: the md5 and id of the last row stored. */
	private final Map<String, Object[]> misLast = new ConcurrentHashMap<>();

	/** Generates the data folder from stubs/data (or -Dstubserver.source) and starts serving on port. */
	public static StubServer start(int port, File dataDir) throws Exception {
		DataGenerator.generate(new File(System.getProperty("stubserver.source", "stubs/data")), dataDir);
		return new StubServer(port, dataDir);
	}

	private StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.base = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		route("/licensing", this::licensing);
		route("/content", this::catalogue);
		route("/trainingVideoURL", this::trainingVideo);
		route("/essentialContent", this::essentialContent);
		route("/updateCenter", this::updateCenter);
		route("/firebaseTokenSync", this::tokenSync);
		route("/mis/handshake", this::misHandshake);
		route("/mis/savefile", this::misSaveFile);
		route("/files/", ex -> sendFile(ex, ex.getRequestURI().getPath().substring("/files/".length())));
		route("/termsAndConditions", ex -> sendFile(ex, "pages/termsAndConditions.html"));
		route("/forgotPassword", ex -> sendFile(ex, "pages/forgotPassword.html"));
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String baseUrl() {
		return base;
	}

	/** The push token last posted for this serial string, or null. */
	public String tokenFor(String serial) {
		return tokens.get(serial);
	}

	/** The MIS rows stored for this product key (row md5 to row), in upload order. */
	public Map<String, Map<String, Object>> misRowsFor(String productKey) {
		LinkedHashMap<String, Map<String, Object>> rows = misRows.get(productKey);
		return rows == null ? Collections.emptyMap() : Collections.unmodifiableMap(rows);
	}

	private void route(String path, Handler h) {
		server.createContext(path, ex -> {
			try {
				h.handle(ex);
			} catch (Exception e) {
				try {
					send(ex, 500, "text/plain", "error: " + e);
				} catch (IOException alreadySent) {
					// The reply had started; the client sees it cut short.
				}
			} finally {
				ex.close();
			}
		});
	}

	/** Form POST from PostLoginDetails: always refused, with the errorMsg reply it parses. */
	void licensing(HttpExchange ex) throws IOException {
		Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String mail = form.get("userMailId");
		JsonObject error = new JsonObject();
		error.addProperty("msgKey", "noLicenceAvailable");
		error.addProperty("value", mail == null || mail.isEmpty() ? "No licence is available without an e-mail address."
				: "No licence is available for " + mail + ".");
		JsonObject reply = new JsonObject();
		reply.add("errorMsg", error);
		sendJson(ex, 200, reply);
	}

	/** The books in books/: id, filedisplayname (the book's title), filesize in MB, url. */
	void catalogue(HttpExchange ex) throws Exception {
		JsonArray books = new JsonArray();
		for (File f : DataGenerator.sorted(new File(dataDir, "books").listFiles((d, n) -> n.endsWith(".eh")))) {
			JsonObject book = new JsonObject();
			book.addProperty("id", f.getName().substring(0, f.getName().length() - 3));
			book.addProperty("filedisplayname", bookTitle(f));
			// In MB, rounded up to three decimals.
			book.addProperty("filesize", Math.ceil(f.length() / 1048.576) / 1000);
			book.addProperty("url", base + "/files/books/" + f.getName());
			books.add(book);
		}
		sendJson(ex, 200, books);
	}

	/** The address of the first video in video/. */
	void trainingVideo(HttpExchange ex) throws IOException {
		File[] videos = DataGenerator.sorted(new File(dataDir, "video").listFiles((d, n) -> n.endsWith(".mp4")));
		if (videos.length == 0) {
			send(ex, 404, "text/plain", "no training video");
		} else {
			send(ex, 200, "text/plain", base + "/files/video/" + videos[0].getName());
		}
	}

	/** The files in essential/: componentName (file name, ".zip" dropped), combinedFileSizeBytes, url, md5. */
	void essentialContent(HttpExchange ex) throws Exception {
		JsonArray components = new JsonArray();
		for (File f : DataGenerator.sorted(new File(dataDir, "essential").listFiles())) {
			JsonObject c = new JsonObject();
			c.addProperty("componentName", f.getName().replaceAll("\\.zip$", ""));
			c.addProperty("combinedFileSizeBytes", f.length());
			c.addProperty("url", base + "/files/essential/" + f.getName());
			c.addProperty("md5", md5(Files.readAllBytes(f.toPath())));
			components.add(c);
		}
		JsonObject reply = new JsonObject();
		reply.add("components", components);
		sendJson(ex, 200, reply);
	}

	/**
	 * POST {schoolCode, os} to /updateCenter gives the address of the update list for that os;
	 * /updateCenter/build lists the files in updates/ with their versions read from the files.
	 */
	void updateCenter(HttpExchange ex) throws Exception {
		if (ex.getRequestURI().getPath().startsWith("/updateCenter/build")) {
			Properties props = DataGenerator.load(new File(dataDir, "updates/update.properties"));
			JsonObject min = new JsonObject();
			min.addProperty("version", props.getProperty("minimumVersion"));
			JsonArray components = new JsonArray();
			for (File f : DataGenerator.sorted(new File(dataDir, "updates").listFiles((d, n) -> !n.endsWith(".properties")))) {
				String name = f.getName().replaceAll("\\.zip$", "");
				String version = f.getName().endsWith(".zip") ? DataGenerator.voiceProperties(f).getProperty("version")
						: DataGenerator.dbVersion(f);
				JsonObject c = new JsonObject();
				c.addProperty("mandatory", ("," + props.getProperty("mandatory", "") + ",").contains("," + name + ","));
				c.addProperty("componentName", name);
				c.addProperty("componentVersion", version);
				c.addProperty("sizeBytes", f.length());
				c.addProperty("url", base + "/files/updates/" + f.getName());
				c.addProperty("md5", md5(Files.readAllBytes(f.toPath())));
				components.add(c);
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("minimumRequirement", min.toString());
			reply.add("components", components);
			sendJson(ex, 200, reply);
			return;
		}
		JsonObject request = readJson(ex);
		String os = string(request, "os");
		JsonObject reply = new JsonObject();
		if (os == null || os.isEmpty()) {
			reply.addProperty("errorMsg", "No os in the request.");
			sendJson(ex, 400, reply);
			return;
		}
		String school = string(request, "schoolCode");
		reply.addProperty("buildUpdateJsonUrl", base + "/updateCenter/build?os=" + URLEncoder.encode(os, "UTF-8")
				+ "&schoolCode=" + URLEncoder.encode(school == null ? "" : school, "UTF-8"));
		sendJson(ex, 200, reply);
	}

	/** Stores firebaseToken under serialString; no token gets an error without successMsg. */
	void tokenSync(HttpExchange ex) throws IOException {
		JsonObject request = readJson(ex);
		String token = string(request, "firebaseToken");
		String serial = string(request, "serialString");
		JsonObject reply = new JsonObject();
		if (token == null || token.isEmpty()) {
			reply.addProperty("errorMsg", "No firebaseToken in the request.");
			sendJson(ex, 400, reply);
			return;
		}
		serial = serial == null ? "" : serial;
		tokens.put(serial, token);
		reply.addProperty("successMsg", "Token saved for serial string \"" + serial + "\".");
		sendJson(ex, 200, reply);
	}

	/** {md5String, productKey}: the md5 and id of the last row stored for that key, or -1 and the md5 sent. */
	void misHandshake(HttpExchange ex) throws IOException {
		JsonObject request = readJson(ex);
		String productKey = string(request, "productKey");
		JsonObject reply = new JsonObject();
		if (productKey == null) {
			reply.addProperty("failureMsg", "No productKey in the request.");
		} else {
			Object[] last = misLast.get(productKey);
			reply.addProperty("id", last == null ? -1L : (Long) last[1]);
			reply.addProperty("md5String", last == null ? string(request, "md5String") : (String) last[0]);
		}
		sendJson(ex, 200, reply);
	}

	/** Multipart upload from MisUtils.uploadObjFileOnServer: checks md5CheckSum, stores the serialized rows. */
	@SuppressWarnings("unchecked")
	void misSaveFile(HttpExchange ex) throws Exception {
		Map<String, byte[]> parts = parseMultipart(ex);
		byte[] file = parts.get("file");
		String productKey = parts.containsKey("productKey") ? new String(parts.get("productKey"), StandardCharsets.UTF_8) : null;
		String checksum = parts.containsKey("md5CheckSum") ? new String(parts.get("md5CheckSum"), StandardCharsets.UTF_8) : "";
		if (file == null || productKey == null) {
			send(ex, 400, "text/plain", "error: file and productKey are required");
			return;
		}
		if (!md5(file).equalsIgnoreCase(checksum.trim())) {
			send(ex, 400, "text/plain", "error: md5CheckSum " + checksum + " does not match the file (" + md5(file) + ")");
			return;
		}
		Map<String, Map<String, Object>> rows;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(file))) {
			in.setObjectInputFilter(FILTER);
			rows = (Map<String, Map<String, Object>>) in.readObject();
		}
		LinkedHashMap<String, Map<String, Object>> stored = misRows.computeIfAbsent(productKey, k -> new LinkedHashMap<>());
		String lastMd5 = null;
		synchronized (stored) {
			for (Map.Entry<String, Map<String, Object>> row : rows.entrySet()) {
				stored.put(row.getKey(), new HashMap<>(row.getValue()));
				lastMd5 = row.getKey();
			}
		}
		if (lastMd5 != null) {
			misLast.put(productKey, new Object[] {lastMd5, ((Number) rows.get(lastMd5).get("id")).longValue()});
		}
		send(ex, 200, "text/plain", "saved " + rows.size() + " rows for " + productKey
				+ (lastMd5 == null ? "" : "; last id " + misLast.get(productKey)[1]));
	}

	/** A file under the data folder (not outside it). */
	void sendFile(HttpExchange ex, String relative) throws IOException {
		File f = new File(dataDir, URLDecoder.decode(relative, "UTF-8")).getCanonicalFile();
		if (!f.isFile() || !f.getPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
			send(ex, 404, "text/plain", "not found: " + relative);
			return;
		}
		String name = f.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		// For the JDK server a length of 0 means chunked; -1 means no body.
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	static String bookTitle(File eh) throws Exception {
		try (ZipFile zip = new ZipFile(eh); ObjectInputStream in = new ObjectInputStream(zip.getInputStream(zip.getEntry("index.eh.obj")))) {
			in.setObjectInputFilter(FILTER);
			return ((com.eh.rtm.book.RTMBook) in.readObject()).getBookTitle();
		}
	}

	/** Fields of a multipart/form-data body by name (the boundary comes from Content-Type). */
	static Map<String, byte[]> parseMultipart(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		Map<String, byte[]> parts = new HashMap<>();
		if (b < 0) {
			return parts;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (m.find()) {
				// The part's content ends with the CRLF that comes before the next delimiter.
				parts.put(m.group(1), java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			}
			start = next;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	static JsonObject readJson(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			JsonElement e = JsonParser.parseString(body);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", GSON.toJson(json));
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Arguments: [data folder, default target/stub-data] [seconds to run, default until stopped]. */
	public static void main(String[] args) throws Exception {
		File dataDir = new File(args.length > 0 ? args[0] : "target/stub-data");
		StubServer server = start(PORT, dataDir);
		System.out.println("Stand-in server on " + server.baseUrl() + " with data in " + dataDir.getAbsolutePath());
		if (args.length > 1) {
			Thread.sleep(Long.parseLong(args[1]) * 1000);
			server.stop();
		}
	}
}
