/*
 * Stand-in for the game's download server, which cannot be had here. It serves over HTTP on this machine
 * Audio.zip, Maps.zip, spritesheets.zip and Chatter.zip with their Content-Length, each a zip of a plain
 * placeholder file for its kind, larger than one 1 MiB block, encoded with the archives' XOR chain that
 * SquidsActivity.decrypter() and nativeUncrypt decode (same placeholder key). Any other path answers 404.
 * Alone: java -cp target/classes server.DownloadServer <port>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadServer {
	private static final byte[] KEY = "YOUR_KEY".getBytes();

	// the archives served, by path
	public static final Map<String, byte[]> ARCHIVES = new ConcurrentHashMap<String, byte[]>();

	static {
		// Audio spans two 1 MiB blocks and a head, the others one block and a head
		ARCHIVES.put("/Audio.zip", encode(zip("Audio", 5 << 19)));
		ARCHIVES.put("/Maps.zip", encode(zip("Maps", 3 << 19)));
		ARCHIVES.put("/spritesheets.zip", encode(zip("spritesheets", 3 << 19)));
		ARCHIVES.put("/Chatter.zip", encode(zip("Chatter", 3 << 19)));
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ARCHIVES.get(exchange.getRequestURI().getPath());
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	// a zip holding <kind>/placeholder.txt of about size bytes, stored without compression
	public static byte[] zip(String kind, int size) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.setLevel(Deflater.NO_COMPRESSION);
			zip.putNextEntry(new ZipEntry(kind + "/placeholder.txt"));
			byte[] line = ("placeholder for " + kind + "\n").getBytes();
			for (int written = 0; written < size; written += line.length) {
				zip.write(line);
			}
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// the archives' XOR chain: each byte is mixed with the encoded byte before it and the key byte at its position
	public static byte[] encode(byte[] data) {
		byte[] encoded = new byte[data.length];
		encoded[0] = (byte) (data[0] ^ KEY[0]);
		for (int i = 1; i < data.length; i++) {
			encoded[i] = (byte) (data[i] ^ encoded[i - 1] ^ KEY[i & 7]);
		}
		return encoded;
	}
}
