package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the theme, update, feedback and download servers, which cannot be had here: one
 * HTTP server on loopback answering from its data folder (JDK only).
 *
 * GET any file of the data folder (Range gives 206 with Content-Range, an MD5 header is sent);
 * POST /ndnewtopic/topic, the theme protocol chosen by "protocol" (60001 to 60005), signed as
 * the SDK signs its requests; GET /check?app=ID&amp;token=T, the self-update check; POST
 * /device/get and /feedback/put, the feedback server. Data: topics.tsv, update.tsv, replies.tsv
 * (tab-separated, header row first) and the files they name, given as paths on this server.
 *
 * Run: java stubs/server/stub/StubServer.java PORT [DATA_FOLDER]
 */
public class StubServer {

	private final HttpServer server;
	private final File data;
	private final List<Map<String, String>> downloadLogs = new ArrayList<>();
	private final List<Map<String, String>> feedbacks = new ArrayList<>();
	private final Map<String, String> deviceCodes = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("stub server on http://127.0.0.1:" + s.port() + "/ serving " + s.data);
	}

	public StubServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Map<String, String>> downloadLogs() {
		return new ArrayList<>(downloadLogs);
	}

	public synchronized List<Map<String, String>> feedbacks() {
		return new ArrayList<>(feedbacks);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/ndnewtopic/topic")) {
				topic(ex, form(ex));
			} else if (path.equals("/check")) {
				update(ex, query(ex.getRequestURI().getRawQuery()));
			} else if (path.equals("/device/get")) {
				Map<String, String> p = form(ex);
				send(ex, 200, p.get("key") == null ? "{\"error\":\"key missing\"}"
						: "{\"devicecode\":\"" + deviceCode(p.get("key")) + "\"}", false);
			} else if (path.equals("/feedback/put")) {
				Map<String, String> p = form(ex);
				if (p.get("content") == null || p.get("content").isEmpty() || p.get("key") == null) {
					send(ex, 200, "{\"error\":\"content missing\"}", false);
				} else {
					synchronized (this) {
						feedbacks.add(p);
					}
					send(ex, 200, "{\"result\":\"ok\"}", false);
				}
			} else {
				file(ex, new File(data, path));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "{\"error\":\"" + e + "\"}", false);
		} finally {
			ex.close();
		}
	}

	private synchronized String deviceCode(String key) {
		if (!deviceCodes.containsKey(key)) {
			deviceCodes.put(key, "DC" + (deviceCodes.size() + 1) + "-" + key);
		}
		return deviceCodes.get(key);
	}

	/** A data file, whole or the asked byte range. */
	private void file(HttpExchange ex, File f) throws Exception {
		if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) {
			send(ex, 404, "not found", false);
			return;
		}
		long total = f.length(), from = 0, to = total - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0]);
			if (!r[1].isEmpty()) to = Math.min(Long.parseLong(r[1]), total - 1);
			if (from >= total) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		ex.getResponseHeaders().set("MD5", md5(f));
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
		if (ex.getRequestMethod().equals("HEAD")) return;
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[8192];
			for (long left = to - from + 1; left > 0; ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	/** The theme server's protocol. */
	private void topic(HttpExchange ex, Map<String, String> p) throws Exception {
		boolean gzip = "true".equals(p.get("gzip"));
		if (!signed(p)) {
			send(ex, 200, answer(1001, "sign error", ""), gzip);
			return;
		}
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		List<Map<String, String>> topics = table("topics.tsv");
		switch (p.getOrDefault("protocol", "")) {
		case "60001": {
			long size = Long.parseLong(p.get("pagesize")), from = (Long.parseLong(p.get("pageindex")) - 1) * size;
			StringBuilder list = new StringBuilder();
			for (long i = from; i < topics.size() && i < from + size; i++) {
				Map<String, String> t = new LinkedHashMap<>(topics.get((int) i));
				t.put("firstTopicPic", host + t.get("firstTopicPic"));
				t.put("topicPicList", host + t.get("topicPicList").replace(",", "," + host));
				t.put("apk", host + t.get("apk"));
				t.put("topicIcon", host + t.get("topicIcon"));
				list.append(list.length() == 0 ? "" : ",").append(json(t));
			}
			send(ex, 200, answer(0, "ok", ",\"topics\":[" + list + "]"), gzip);
			break;
		}
		case "60002":
			for (Map<String, String> t : topics) {
				if (t.get("topicSno").equals(p.get("topicSno"))) {
					send(ex, 200, answer(0, "ok", ",\"topicDesc\":" + quote(t.get("topicDesc")) + ",\"topicUpLog\":"
							+ quote(t.get("topicUpLog")) + ",\"packageName\":" + quote(t.get("packageName"))), gzip);
					return;
				}
			}
			send(ex, 200, answer(4004, "no such topic", ""), gzip);
			break;
		case "60003":
			synchronized (this) {
				downloadLogs.add(p);
			}
			send(ex, 200, answer(0, "ok", ""), gzip);
			break;
		case "60004":
			if (p.get("feedBack") == null || p.get("feedBack").isEmpty()) {
				send(ex, 200, answer(4001, "feedBack missing", ""), gzip);
				return;
			}
			int sno;
			synchronized (this) {
				feedbacks.add(p);
				sno = feedbacks.size();
			}
			send(ex, 200, answer(0, "ok", ",\"userFeedbackSno\":" + sno), gzip);
			break;
		case "60005": {
			StringBuilder list = new StringBuilder();
			for (Map<String, String> r : table("replies.tsv")) {
				list.append(list.length() == 0 ? "" : ",").append(json(r));
			}
			send(ex, 200, list.length() == 0 ? answer(4015, "no reply", "")
					: answer(0, "ok", ",\"replys\":[" + list + "]"), gzip);
			break;
		}
		default:
			send(ex, 200, answer(4000, "unknown protocol", ""), gzip);
		}
	}

	/** The self-update check: the app's entry of update.tsv, with its APK's checksum and length. */
	private void update(HttpExchange ex, Map<String, String> q) throws Exception {
		for (Map<String, String> a : table("update.tsv")) {
			if (a.get("app").equals(q.get("app"))) {
				File apk = new File(data, a.get("apk"));
				CRC32 crc = new CRC32();
				crc.update(Files.readAllBytes(apk.toPath()));
				send(ex, 200, "{\"app\":{\"version\":" + quote(a.get("version")) + ",\"issuedate\":" + quote(a.get("issuedate"))
						+ ",\"download\":" + quote("http://" + ex.getRequestHeaders().getFirst("Host") + a.get("apk"))
						+ ",\"checksum\":\"" + crc.getValue() + "\",\"imprint\":" + quote(a.get("imprint"))
						+ ",\"filelength\":\"" + apk.length() + "\",\"required\":" + a.get("required") + "}}", false);
				return;
			}
		}
		send(ex, 200, "{\"error\":\"no such app\"}", false);
	}

	/** Checks "sign": HMAC-SHA1 keyed by "key" over the other pairs in order, as name=value joined by '&'. */
	private static boolean signed(Map<String, String> p) throws Exception {
		if (p.get("key") == null || p.get("sign") == null) return false;
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("key") && !e.getKey().equals("sign")) {
				text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(p.get("key").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String sign = Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
		return sign.equals(p.get("sign"));
	}

	private static String answer(int error, String message, String more) {
		return "{\"status\":200,\"error\":" + error + ",\"message\":" + quote(message) + more + "}";
	}

	private static String json(Map<String, String> row) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : row.entrySet()) {
			sb.append(sb.length() == 0 ? "{" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		return sb.append('}').toString();
	}

	/** A JSON string in ASCII, whatever charset the reader decodes with. */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	private List<Map<String, String>> table(String name) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		File f = new File(data, name);
		if (!f.isFile()) return rows;
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t");
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty()) continue;
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++) row.put(head[i], cells[i]);
			rows.add(row);
		}
		return rows;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return query(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> p = new LinkedHashMap<>();
		if (raw == null) return p;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void send(HttpExchange ex, int status, String body, boolean gzip) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (gzip) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(bytes);
			}
			bytes = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String md5(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
