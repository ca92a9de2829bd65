/*
 * Stand-in for the geolocation service that Main's LocationRun asks (GET /v3/ip-city/?key=...&ip=A),
 * which this machine cannot reach. It answers one line of ';'-separated fields,
 * status;message;ip;countryCode;countryName;region;city;zip;latitude;longitude;timeZone, looked up
 * in a table of address ranges (ip-city.txt: range/bits;countryCode;countryName;region;city;zip;
 * latitude;longitude;timeZone). An address outside the table gets '-' and '0' fields.
 * The app reaches it as a proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Usage: GeoServer PORT TABLE
 */
package ipinfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class GeoServer {
	private static final String UNKNOWN = "-;-;-;-;-;0;0;-";

	private GeoServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("GeoServer on port " + server.getAddress().getPort());
	}

	/** Starts the server on PORT (0 picks a free one) with the table at the given path. */
	public static HttpServer start(int port, String table) throws IOException {
		final List<String> ranges = Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v3/ip-city/", exchange -> {
			String ip = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&"))
				if (param.startsWith("ip="))
					ip = param.substring(3);
			byte[] body = ("OK;;" + ip + ";" + lookup(ranges, ip)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String lookup(List<String> ranges, String ip) {
		long address = toLong(ip);
		if (address < 0)
			return UNKNOWN;
		for (String line : ranges) {
			int slash = line.indexOf('/');
			int semi = line.indexOf(';');
			if (slash < 0 || semi < slash)
				continue;
			int bits = Integer.parseInt(line.substring(slash + 1, semi));
			long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
			if ((address & mask) == (toLong(line.substring(0, slash)) & mask))
				return line.substring(semi + 1);
		}
		return UNKNOWN;
	}

	/** The IPv4 address as a number, or -1 when the text is not one. */
	private static long toLong(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4)
			return -1;
		long value = 0;
		for (String part : parts) {
			try {
				int n = Integer.parseInt(part);
				if (n < 0 || n > 255)
					return -1;
				value = value * 256 + n;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return value;
	}
}
