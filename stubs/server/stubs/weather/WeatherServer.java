// Stand-in for the outside weather service TempoMain downloads its forecast from: answers the
// forecast request (GET .../weather.ashx?q=...&format=xml&num_of_days=N) with the XML TempoMain
// reads, built from the forecast data file it is started with (stubs/data/weather.json).
package stubs.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a forecast over HTTP on the given port. start reads the JSON data file once, and each
 * request to /free/v1/weather.ashx is then answered with XML built from that data: the current
 * condition, then the first num_of_days days, each with its children in a fixed order. Fahrenheit
 * and mile values that the data omits are derived from Celsius and km/h. A nonzero failWith makes
 * every later request return that status with no body. A non-numeric num_of_days gives 400, and
 * missing data gives 500.
 */
public class WeatherServer {

	/** Children of current_condition and of each weather element, in the order TempoMain reads them by position. */
	private static final String[] CURRENT = { "observation_time", "temp_C", "weatherIconUrl", "weatherDesc" };
	private static final String[] DAY = { "date", "tempMaxC", "tempMaxF", "tempMinC", "tempMinF", "windspeedMiles",
			"windspeedKmph", "winddirection", "winddir16Point", "winddirDegree", "weatherCode", "weatherIconUrl",
			"weatherDesc", "precipMM" };

	private final HttpServer server;
	private final JSONObject data;
	/** While not 0, every request is answered with this HTTP status and no forecast (the service failing). */
	public volatile int failWith;

	private WeatherServer(int port, Path dataFile) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad forecast data " + dataFile, e);
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/free/v1/weather.ashx", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	public static WeatherServer start(int port, Path dataFile) throws IOException {
		WeatherServer weather = new WeatherServer(port, dataFile);
		weather.server.start();
		return weather;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		if (failWith != 0) {
			exchange.sendResponseHeaders(failWith, -1);
			exchange.close();
			return;
		}
		byte[] body;
		int status = 200;
		try {
			body = forecast(param(exchange.getRequestURI().getRawQuery(), "num_of_days"),
					param(exchange.getRequestURI().getRawQuery(), "q")).getBytes(StandardCharsets.UTF_8);
		} catch (NumberFormatException e) {
			status = 400;
			body = "<data><error><msg>num_of_days must be a number</msg></error></data>".getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			status = 500;
			body = ("<data><error><msg>" + escape(e.getMessage()) + "</msg></error></data>").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The first numDays days of the data (all of them when not asked), with no whitespace between
	 * elements: TempoMain takes children by position, and text nodes would shift them.
	 */
	private String forecast(String numDays, String query) throws JSONException {
		JSONArray days = data.getJSONArray("weather");
		int n = numDays == null ? days.length() : Math.max(0, Math.min(Integer.parseInt(numDays), days.length()));

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><request><type>City</type><query>");
		xml.append(escape(query != null ? query : data.optString("area"))).append("</query></request>");
		element(xml, "current_condition", CURRENT, data.getJSONObject("current_condition"));
		for (int i = 0; i < n; i++) {
			element(xml, "weather", DAY, days.getJSONObject(i));
		}
		return xml.append("</data>").toString();
	}

	private static void element(StringBuilder xml, String name, String[] children, JSONObject values)
			throws JSONException {
		xml.append('<').append(name).append('>');
		for (String child : children) {
			xml.append('<').append(child).append('>').append(escape(value(values, child))).append("</").append(child).append('>');
		}
		xml.append("</").append(name).append('>');
	}

	/** A field the data leaves out is empty, except Fahrenheit and miles, worked out from Celsius and km/h. */
	private static String value(JSONObject values, String field) throws JSONException {
		if (values.has(field)) {
			return values.get(field).toString();
		}
		if (field.endsWith("F") && values.has(field.substring(0, field.length() - 1) + "C")) {
			return String.valueOf(Math.round(values.getDouble(field.substring(0, field.length() - 1) + "C") * 9 / 5 + 32));
		}
		if (field.equals("windspeedMiles") && values.has("windspeedKmph")) {
			return String.valueOf(Math.round(values.getDouble("windspeedKmph") / 1.609344));
		}
		return "";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String param(String rawQuery, String name) throws IOException {
		if (rawQuery == null) {
			return null;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}
}
