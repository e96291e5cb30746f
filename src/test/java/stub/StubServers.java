/*
 * Starts one shared StubServer the first time any accessor runs. First it copies the stubs/data
 * tree into a fresh temporary folder, so tests can change files without touching the originals.
 * Then it points three server system properties at the server's base URL. data() and base() both
 * go through get(), so whichever is called first starts the server, and later calls reuse it.
 * ignoringRange is separate: each call starts and returns a new, independent server.
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stub server shared by the tests, on a free loopback port, serving a copy of stubs/data
 * that a test may change; the app's server settings point at it.
 */
public final class StubServers {

	/**
	 * Null until the first get(); get() is synchronized so that concurrent first calls create only
	 * one server.
	 */
	private static StubServer server;
	private static File data;

	public static synchronized StubServer get() throws IOException {
		if (server == null) {
			data = Files.createTempDirectory("stubdata").toFile();
			Path from = Paths.get("stubs/data");
			List<Path> files;
			// Files.walk lists a directory before its contents, so each folder is created before
			// files are copied into it. Closing the stream releases the directory handles.
			try (Stream<Path> walk = Files.walk(from)) {
				files = walk.collect(Collectors.toList());
			}
			for (Path p : files) {
				// The walk's first entry is stubs/data itself, which relativizes to an empty path
				// and maps to the temporary folder; createDirectories accepts it already existing.
				Path to = data.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
			// Port 0 lets the system pick a free port, which base() reads back through port().
			server = new StubServer(0, data);
			// Set once, after the server is listening, so the URL always names a live port.
			System.setProperty("thememarket.server", base());
			System.setProperty("velririx.feedback.server", base());
			System.setProperty("velririx.update.server", base());
		}
		return server;
	}

	/** The served data folder. */
	public static File data() throws IOException {
		get();
		return data;
	}

	public static String base() throws IOException {
		return "http://127.0.0.1:" + get().port();
	}

	/** A server that ignores Range and answers every request with 200 and the whole body. */
	public static HttpServer ignoringRange(final byte[] body) throws IOException {
		HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		whole.createContext("/", ex -> {
			// The request is never read, so a Range of bytes=10-19 on a 100-byte body still gets
			// 200 and all 100 bytes. With an empty body the length argument is 0, which HttpServer
			// treats as chunked output with nothing written.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		whole.start();
		return whole;
	}
}
