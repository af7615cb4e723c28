/*
 * Stand-in for the aviation weather data server that MetarFetchTask asks for METAR reports.
 * Serves GET on any path: the stationString parameter (one station id or a comma list) picks the
 * reports, taken from a file of lines "<observation_time ISO 8601 Z> <raw METAR>", the first word
 * of the raw METAR being the station id. The answer lists that station's reports newest first,
 * in the XML that MetarXmlParser reads. Other parameters (hoursBeforeNow) are not applied.
 */
package metarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MetarServer {

	private final HttpServer server;
	private final List<String[]> reports = new ArrayList<String[]>();

	/** Port 0 takes any free port; the server listens on 127.0.0.1 only. */
	public MetarServer(int port, String reportsFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(reportsFile), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2) {
				// observation time, raw text, station id
				reports.add(new String[] { parts[0], parts[1], parts[1].split("\\s+")[0] });
			}
		}
		// Newest first, as MetarFetchTask uses only the first record.
		reports.sort((a, b) -> b[0].compareTo(a[0]));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		List<String> stations = new ArrayList<String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals("stationString")) {
				for (String id : URLDecoder.decode(kv[1], "UTF-8").split("[,\\s]+")) {
					stations.add(id.toUpperCase());
				}
			}
		}
		StringBuilder metars = new StringBuilder();
		int count = 0;
		for (String[] report : reports) {
			if (stations.contains(report[2].toUpperCase())) {
				metars.append("<METAR><raw_text>").append(report[1]).append("</raw_text><station_id>")
						.append(report[2]).append("</station_id><observation_time>").append(report[0])
						.append("</observation_time></METAR>");
				count++;
			}
		}
		// Each report carries only raw text, station id and observation time, and the response
		// holds only the data element, whereas the public service's answer has further fields and
		// elements.
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>"
				+ (count == 0 ? "<data num_results=\"0\"/>" : "<data num_results=\"" + count + "\">" + metars + "</data>")
				+ "</response>\n";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Usage: MetarServer PORT REPORTS_FILE */
	public static void main(String[] args) throws IOException {
		MetarServer server = new MetarServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("METAR stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}
}
