// Stand-in for the thermal map server that ThermalMap posts its position to, which can't be had
// here. JDK only; run: java stubs/thermalmap/ThermalMapServer.java [port]   (default 8080)
// POST /thermalmap stores the report and answers, one tab-separated line a record
// (devid, HH:mm:ss, area, lat, lon, alt, mark), the pilots of the poster's area ("*", at their
// latest report) and the climbs of at least `strong` metres (the climb as mark), within `hist`
// minutes and `range` km of the poster.
package thermalmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThermalMapServer {
	record Report(String devid, long time, String area, double lat, double lon, double alt) {}

	private static final List<Report> reports = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/thermalmap", ThermalMapServer::handle);
		server.start();
		System.out.println("thermal map server on http://localhost:" + port + "/thermalmap");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		Report me = new Report(form.get("devid"), System.currentTimeMillis(), form.get("area"),
				Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lon")), Double.parseDouble(form.get("alt")));
		String answer = answer(me, Double.parseDouble(form.get("strong")), Double.parseDouble(form.get("hist")), Double.parseDouble(form.get("range")));
		System.out.println(me + "\n" + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static synchronized String answer(Report me, double strong, double hist, double range) {
		reports.add(me);
		long since = me.time() - (long) (hist * 60000);
		Map<String, Report> latest = new LinkedHashMap<>();
		StringBuilder climbs = new StringBuilder();
		for (Report r : reports) {
			if (!r.area().equals(me.area())) continue;
			Report before = latest.put(r.devid(), r);
			if (before != null && r.alt() - before.alt() >= strong && near(me, r, since, range))
				climbs.append(line(r, Long.toString(Math.round(r.alt() - before.alt()))));
		}
		StringBuilder pilots = new StringBuilder();
		for (Report r : latest.values())
			if (near(me, r, since, range)) pilots.append(line(r, "*"));
		return pilots.append(climbs).toString();
	}

	private static boolean near(Report me, Report r, long since, double rangeKm) {
		double dLat = Math.toRadians(r.lat() - me.lat());
		double dLon = Math.toRadians(r.lon() - me.lon());
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(me.lat())) * Math.cos(Math.toRadians(r.lat())) * Math.pow(Math.sin(dLon / 2), 2);
		return r.time() >= since && 6371 * 2 * Math.asin(Math.sqrt(a)) <= rangeKm;
	}

	private static String line(Report r, String mark) {
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date(r.time()));
		return String.join("\t", r.devid(), time, r.area(), Double.toString(r.lat()), Double.toString(r.lon()), Double.toString(r.alt()), mark) + "\n";
	}
}
