/*
 * Answers a JSON HTTP API from in-memory state loaded from the data file. Each request goes
 * through handle, which decodes the path, query and body, then calls answer while holding this
 * object's monitor. The test methods take that same lock, so their edits never interleave with a
 * request. A Fail becomes its own status with an ERROR body, and any other exception becomes 500.
 * Change dates are fixed-width UTC strings compared as text, and nextDate makes each new one later
 * than all before it, so a since query with the last date seen returns every later edit.
 */
package stubs.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the event's back office, the server the app's services.BackOfficeRequest talks
 * to. JDK HTTP server + org.json; it works from the event content it is started with
 * (stubs/data/backoffice.json) and keeps what the app sends while it runs.
 *
 * Protocol (paths under the base address, query parameters, JSON objects back; lists in ROWS;
 * anything else than 200 is a failure). Every path but ping and token needs token=<a token it
 * gave>, else 401.
 *   GET  ping                                   {PING}
 *   GET  token                                  {TOKEN, DATE}
 *   GET  params                                 {DATA_FIM, TIME_GPS, MAIL_CONTACTO}
 *   GET  points                                 ROWS {LATITUDE, LONGITUDE, DESCRIPTION, URL, IMAGES}
 *   GET  changes                                {NEWS, AGENDA, INFO, THEMES:{theme: date}}  newest change dates
 *   GET  news|agenda|info ?theme&since&offset&limit
 *        without since: the current rows; with since: the rows changed after it, deleted ones
 *        included (DELETED true), oldest change first. Also TOTAL (rows matching), LAST_UPDT
 *        (newest change of the table, or of the theme), and for info THEMES.
 *   GET  news/item|info/item ?id                {ROW} (null when unknown or deleted)
 *   GET  statistics                             ROWS {DISTRICT ("null" for none), PERCENTAGE (fraction, whole percents rounded down)}
 *   GET  participants ?offset&limit             ROWS by dorsal, TOTAL
 *   GET  participants/find ?type&value          ROWS (0 or 1): type 0 dorsal, 1 identification
 *   POST users/login {EMAIL, PASSWORD}          {ID} (null when wrong)
 *   POST users/register {NAME, EMAIL, PASSWORD, APP}  {ID} (null when the e-mail is taken)
 *   POST users/social {NAME, EMAIL, APP}        {ID} (found or made)
 *   POST users/update {ID, VISIBILITY, FRONTAL} {ID}   visibility 0 public, 1 by e-mail, 2 hidden
 *   GET  users/public ?user                     ROWS {ROW_ID, NAME, ACTIVE_USER} of public users but user
 *   GET  users/find ?user&email                 {ROW} the user of the e-mail unless hidden (or user)
 *   GET  friends ?user                          ROWS {FRIEND_ID, USERNAME, COLOUR, ACTIVE_USER}
 *   POST friends ?user  [{friend_id, colour}]   replaces the friends; more than 9: 400
 *   GET  friends/positions ?user                ROWS {FRIEND_ID, USERNAME, COLOUR, LATITUDE, LONGITUDE, LAST_UPDT_TMZ, FLAG}
 *                                               of friends not hidden who sent a position; FLAG/ACTIVE_USER 1 while recent
 *   POST positions {USER, LATITUDE, LONGITUDE}  {}
 */
public final class BackOfficeServer {

	/** Change date of a table or theme with no row. */
	static final String BASE_DATE = "2014-01-01T00:00:00.000Z";
	/** A position counts as online this long. */
	static final long ONLINE_MS = 2 * 60 * 1000;
	private static final int MAX_FRIENDS = 9;
	private static final String[] TEXTS = { "TITLE", "SUB_TITLE", "TEXT_DESCRIPTION", "URL", "IMAGES", "IMAGES_MINI" };

	private final HttpServer http;
	private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private final JSONObject images;
	private final JSONObject params;
	private final List<JSONObject> points = new ArrayList<JSONObject>();
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private final List<String> themes = new ArrayList<String>();
	private final List<JSONObject> participants = new ArrayList<JSONObject>();
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final Map<Integer, JSONArray> friends = new HashMap<Integer, JSONArray>();
	private final Map<Integer, JSONObject> positions = new HashMap<Integer, JSONObject>();
	private final Set<String> tokens = new HashSet<String>();
	private long lastChange;

	/** Starts a back office on port holding the event content of dataFile. */
	public static BackOfficeServer start(int port, Path dataFile) throws IOException {
		try {
			return new BackOfficeServer(port, new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("Bad back office data " + dataFile, e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	// // FOR TESTS // //

	/**
	 * Adds a row to "news", "agenda" or "info", or replaces the one with its ROW_ID, as changed
	 * now; "@name" image values name an image of the data file. Returns the change date.
	 */
	public synchronized String put(String table, JSONObject row) {
		List<JSONObject> rows = table(table);
		try {
			JSONObject copy = normalize(table, new JSONObject(row.toString()));
			String date = nextDate();
			copy.put("LAST_UPDT", date);
			copy.put("DELETED", false);
			if ("news".equals(table) && !row.has("CREATED"))
				copy.put("CREATED", date);
			int at = indexOf(rows, copy.getString("ROW_ID"));
			if (at < 0)
				rows.add(copy);
			else
				rows.set(at, copy);
			return date;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Deletes the row of a table as changed now (clients asking for changes see it go). */
	public synchronized String delete(String table, String id) {
		List<JSONObject> rows = table(table);
		int at = indexOf(rows, id);
		if (at < 0)
			throw new IllegalArgumentException("No row " + id + " in " + table);
		try {
			String date = nextDate();
			rows.get(at).put("DELETED", true).put("LAST_UPDT", date);
			return date;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A copy of the account of this e-mail with its FRIENDS and last POSITION, or null. */
	public synchronized JSONObject user(String email) {
		try {
			JSONObject user = byEmail(email);
			if (user == null)
				return null;
			JSONObject copy = new JSONObject(user.toString());
			int id = user.getInt("ID");
			copy.put("FRIENDS", friends.containsKey(id) ? new JSONArray(friends.get(id).toString()) : new JSONArray());
			copy.put("POSITION", positions.containsKey(id) ? new JSONObject(positions.get(id).toString()) : JSONObject.NULL);
			return copy;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// // LOADING // //

	private BackOfficeServer(int port, JSONObject data) throws IOException, JSONException {
		dates.setTimeZone(TimeZone.getTimeZone("UTC"));
		images = data.optJSONObject("images") != null ? data.getJSONObject("images") : new JSONObject();
		params = data.getJSONObject("params");
		JSONArray list = data.getJSONArray("themes");
		for (int i = 0; i < list.length(); i++)
			themes.add(list.getString(i));
		for (String table : new String[] { "news", "agenda", "info" }) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			list = data.optJSONArray(table);
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject row = normalize(table, list.getJSONObject(i));
				if (!row.has("LAST_UPDT"))
					row.put("LAST_UPDT", BASE_DATE);
				if ("news".equals(table) && !row.has("CREATED"))
					row.put("CREATED", row.getString("LAST_UPDT"));
				row.put("DELETED", row.optBoolean("DELETED"));
				lastChange = Math.max(lastChange, time(row.getString("LAST_UPDT")));
				rows.add(row);
			}
			tables.put(table, rows);
		}
		list = data.getJSONArray("points");
		for (int i = 0; i < list.length(); i++)
			points.add(images(list.getJSONObject(i)));
		participants(data.getJSONObject("participants"));
		list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++)
			users.add(list.getJSONObject(i));
		JSONObject lists = data.optJSONObject("friends");
		Iterator<?> keys = lists == null ? Collections.emptyIterator() : lists.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			friends.put(Integer.valueOf(key), lists.getJSONArray(key));
		}

		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				BackOfficeServer.this.handle(exchange);
			}
		});
		http.start();
	}

	/** The texts the app reads are there ("" when missing); ROW_ID is text; images resolved. */
	private JSONObject normalize(String table, JSONObject row) throws JSONException {
		row.put("ROW_ID", row.getString("ROW_ID"));
		for (String key : TEXTS)
			if (!row.has(key))
				row.put(key, "");
		if ("info".equals(table)) {
			if (!row.has("SUBCATEGORY"))
				row.put("SUBCATEGORY", JSONObject.NULL);
			if (!themes.contains(row.getString("THEME")))
				themes.add(row.getString("THEME"));
		}
		return images(row);
	}

	private JSONObject images(JSONObject row) throws JSONException {
		for (String key : new String[] { "IMAGES", "IMAGES_MINI" }) {
			String value = row.optString(key);
			if (value.startsWith("@"))
				row.put(key, images.getString(value.substring(1)));
		}
		return row;
	}

	/** The race's participants, made from a count and a seed: dorsal, name, identification, time, position... */
	private void participants(JSONObject spec) throws JSONException {
		String[] first = { "Ana", "Bruno", "Carlos", "Diana", "Eduardo", "Filipa", "Gonçalo", "Helena", "Inês", "João",
				"Luís", "Marta", "Nuno", "Paulo", "Rita", "Sofia", "Tiago", "Vasco", "Rui", "Pedro" };
		String[] last = { "Silva", "Santos", "Ferreira", "Pereira", "Oliveira", "Costa", "Rodrigues", "Martins", "Sousa",
				"Fernandes", "Gonçalves", "Gomes", "Lopes", "Marques", "Alves", "Almeida", "Ribeiro", "Pinto", "Carvalho", "Teixeira" };
		String[] classes = { "WTCC", "Turismo", "Clássicos", "Legends", "Mini" };
		String[] teams = { "Equipa Douro", "Marão Racing", "Vila Real Motorsport", "Corgo Team", "Trás-os-Montes Racing" };
		Random random = new Random(spec.optLong("seed", 2014));
		int count = spec.getInt("count");
		Set<String> names = new HashSet<String>();
		Set<String> identifications = new HashSet<String>();
		final Map<JSONObject, Integer> seconds = new HashMap<JSONObject, Integer>();
		for (int i = 1; i <= count; i++) {
			String name;
			do {
				name = first[random.nextInt(first.length)] + " " + last[random.nextInt(last.length)] + " " + last[random.nextInt(last.length)];
			} while (!names.add(name));
			String identification;
			do {
				identification = String.valueOf(10000000 + random.nextInt(90000000));
			} while (!identifications.add(identification));
			int time = 1200 + random.nextInt(1200);
			JSONObject p = new JSONObject();
			p.put("DORSAL", String.valueOf(i));
			p.put("NAME", name);
			p.put("IDENTIFICATION", identification);
			p.put("TIMES", String.format(Locale.US, "%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60));
			p.put("X_VARCHAR_01", "Box " + (1 + random.nextInt(30)));
			p.put("X_VARCHAR_02", classes[random.nextInt(classes.length)]);
			p.put("NOME_EQUIPA", teams[random.nextInt(teams.length)]);
			participants.add(p);
			seconds.put(p, time);
		}
		List<JSONObject> byTime = new ArrayList<JSONObject>(participants);
		Collections.sort(byTime, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return seconds.get(a) - seconds.get(b);
			}
		});
		for (int i = 0; i < byTime.size(); i++)
			byTime.get(i).put("POSITION", String.valueOf(i + 1));
	}

	// // HTTP // //

	/** A failure answered with its HTTP code. */
	private static final class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String body = read(exchange.getRequestBody());
			synchronized (this) {
				answer = answer(exchange.getRequestMethod(), path, query, body).toString();
			}
		} catch (Fail e) {
			code = e.code;
			answer = "{\"ERROR\":" + JSONObject.quote(e.getMessage()) + "}";
		} catch (Exception e) {
			code = 500;
			answer = "{\"ERROR\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object answer(String method, String path, Map<String, String> q, String body) throws Exception {
		if (path.equals("ping"))
			return new JSONObject().put("PING", "OK");
		if (path.equals("token")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return new JSONObject().put("TOKEN", token).put("DATE", dates.format(System.currentTimeMillis()));
		}
		if (!tokens.contains(q.get("token")))
			throw new Fail(401, "No valid token");
		boolean post = method.equals("POST");
		if (path.equals("params"))
			return new JSONObject(params.toString());
		if (path.equals("points"))
			return new JSONObject().put("ROWS", new JSONArray(points));
		if (path.equals("changes")) {
			return new JSONObject().put("NEWS", changeDate("news", null)).put("AGENDA", changeDate("agenda", null))
					.put("INFO", changeDate("info", null)).put("THEMES", themeDates(null));
		}
		if (path.equals("news") || path.equals("agenda") || path.equals("info"))
			return rows(path, q);
		if (path.equals("news/item") || path.equals("info/item")) {
			String table = path.substring(0, path.indexOf('/'));
			int at = indexOf(table(table), q.get("id"));
			JSONObject row = at < 0 || table(table).get(at).getBoolean("DELETED") ? null : table(table).get(at);
			return new JSONObject().put("ROW", row == null ? JSONObject.NULL : row);
		}
		if (path.equals("statistics"))
			return statistics();
		if (path.equals("participants")) {
			return new JSONObject().put("ROWS", page(participants, q)).put("TOTAL", participants.size());
		}
		if (path.equals("participants/find"))
			return findParticipant(q.get("type"), q.get("value"));
		if (post && path.startsWith("users/"))
			return account(path.substring(6), new JSONObject(body));
		if (path.equals("users/public")) {
			JSONArray rows = new JSONArray();
			for (JSONObject user : users)
				if (user.optInt("VISIBILITY", 2) == 0 && user.getInt("ID") != userId(q))
					rows.put(person(user, "ROW_ID", "NAME"));
			return new JSONObject().put("ROWS", rows);
		}
		if (path.equals("users/find")) {
			JSONObject user = byEmail(q.get("email"));
			boolean found = user != null && user.optInt("VISIBILITY", 2) != 2 && user.getInt("ID") != userId(q);
			return new JSONObject().put("ROW", found ? person(user, "ROW_ID", "NAME") : JSONObject.NULL);
		}
		if (path.equals("friends") && post)
			return setFriends(userId(q), new JSONArray(body));
		if (path.equals("friends") || path.equals("friends/positions"))
			return friends(userId(q), path.equals("friends/positions"));
		if (path.equals("positions") && post) {
			JSONObject position = new JSONObject(body);
			int id = position.getInt("USER");
			if (byId(id) == null)
				throw new Fail(404, "No user " + id);
			positions.put(id, new JSONObject().put("LATITUDE", position.getDouble("LATITUDE"))
					.put("LONGITUDE", position.getDouble("LONGITUDE")).put("TIME", System.currentTimeMillis()));
			return new JSONObject();
		}
		throw new Fail(404, "Unknown " + method + " " + path);
	}

	/** Current rows, or the rows changed since a date (deleted ones too), a page of them. */
	private JSONObject rows(String table, Map<String, String> q) throws JSONException {
		String theme = table.equals("info") ? q.get("theme") : null;
		final String since = q.get("since");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (theme != null && !theme.equals(row.getString("THEME")))
				continue;
			if (since == null ? row.getBoolean("DELETED") : row.getString("LAST_UPDT").compareTo(since) <= 0)
				continue;
			found.add(row);
		}
		if (since != null) {
			Collections.sort(found, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return a.optString("LAST_UPDT").compareTo(b.optString("LAST_UPDT"));
				}
			});
		}
		JSONObject answer = new JSONObject().put("ROWS", page(found, q)).put("TOTAL", found.size())
				.put("LAST_UPDT", changeDate(table, theme));
		if (table.equals("info"))
			answer.put("THEMES", themeDates(theme));
		return answer;
	}

	/** Newest change date of each theme (only of the one named, if any). */
	private JSONObject themeDates(String only) throws JSONException {
		JSONObject themeDates = new JSONObject();
		for (String name : themes)
			if (only == null || only.equals(name))
				themeDates.put(name, changeDate("info", name));
		return themeDates;
	}

	private JSONArray page(List<JSONObject> rows, Map<String, String> q) {
		int offset = Math.max(0, number(q.get("offset"), 0));
		int limit = Math.max(0, number(q.get("limit"), Integer.MAX_VALUE));
		JSONArray page = new JSONArray();
		for (int i = offset; i < rows.size() && i - offset < limit; i++)
			page.put(rows.get(i));
		return page;
	}

	/** Newest change date of a table (of a theme for info), deletes included. */
	private String changeDate(String table, String theme) throws JSONException {
		String newest = BASE_DATE;
		for (JSONObject row : table(table))
			if ((theme == null || theme.equals(row.getString("THEME"))) && row.getString("LAST_UPDT").compareTo(newest) > 0)
				newest = row.getString("LAST_UPDT");
		return newest;
	}

	/** Share of the users per district, in whole percents rounded down; "null" for no district, always there. */
	private JSONObject statistics() throws JSONException {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		counts.put("null", 0);
		for (JSONObject user : users) {
			String district = user.isNull("DISTRICT") ? "null" : user.getString("DISTRICT");
			counts.put(district, counts.containsKey(district) ? counts.get(district) + 1 : 1);
		}
		JSONArray rows = new JSONArray();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			double share = users.isEmpty() ? 0 : Math.floor(entry.getValue() * 100.0 / users.size()) / 100.0;
			rows.put(new JSONObject().put("DISTRICT", entry.getKey()).put("PERCENTAGE", share));
		}
		return new JSONObject().put("ROWS", rows);
	}

	private JSONObject findParticipant(String type, String value) throws Exception {
		if (value == null || !("0".equals(type) || "1".equals(type)))
			throw new Fail(400, "Search by type 0 (dorsal) or 1 (identification) and a value");
		JSONArray rows = new JSONArray();
		for (JSONObject p : participants) {
			boolean match = type.equals("0") ? value.trim().replaceFirst("^0+(?=.)", "").equals(p.getString("DORSAL"))
					: value.trim().equals(p.getString("IDENTIFICATION"));
			if (match) {
				rows.put(p);
				break;
			}
		}
		return new JSONObject().put("ROWS", rows);
	}

	/** login, register, social, update. */
	private JSONObject account(String action, JSONObject body) throws Exception {
		JSONObject user = action.equals("update") ? byId(body.getInt("ID")) : byEmail(body.getString("EMAIL"));
		Object id = JSONObject.NULL;
		if (action.equals("login")) {
			if (user != null && !user.isNull("PASSWORD") && user.getString("PASSWORD").equals(body.optString("PASSWORD")))
				id = user.getString("ID");
		} else if (action.equals("register") || action.equals("social")) {
			if (user == null) {
				int next = 1;
				for (JSONObject u : users)
					next = Math.max(next, u.getInt("ID") + 1);
				user = new JSONObject().put("ID", next).put("NAME", body.getString("NAME")).put("EMAIL", body.getString("EMAIL").trim())
						.put("PASSWORD", action.equals("register") ? body.getString("PASSWORD") : JSONObject.NULL)
						.put("DISTRICT", JSONObject.NULL).put("VISIBILITY", 2).put("FRONTAL", 0).put("APP", body.optInt("APP"));
				users.add(user);
				id = String.valueOf(next);
			} else if (action.equals("social")) {
				id = user.getString("ID");
			}
		} else if (action.equals("update")) {
			if (user == null)
				throw new Fail(404, "No user " + body.optString("ID"));
			user.put("VISIBILITY", body.getInt("VISIBILITY")).put("FRONTAL", body.optInt("FRONTAL"));
			id = user.getString("ID");
		} else {
			throw new Fail(404, "Unknown users/" + action);
		}
		return new JSONObject().put("ID", id);
	}

	private JSONObject setFriends(int userId, JSONArray list) throws Exception {
		if (byId(userId) == null)
			throw new Fail(404, "No user " + userId);
		if (list.length() > MAX_FRIENDS)
			throw new Fail(400, "At most " + MAX_FRIENDS + " friends");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject friend = list.getJSONObject(i);
			int id = Integer.parseInt(friend.getString("friend_id"));
			if (byId(id) == null || id == userId)
				throw new Fail(400, "Not a friend to have: " + id);
			kept.put(new JSONObject().put("friend_id", String.valueOf(id)).put("colour", friend.getString("colour")));
		}
		friends.put(userId, kept);
		return new JSONObject().put("ROWS", kept);
	}

	/** The user's friends, or (withPositions) the last positions of those not hidden. */
	private JSONObject friends(int userId, boolean withPositions) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray list = friends.containsKey(userId) ? friends.get(userId) : new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject friend = byId(Integer.parseInt(list.getJSONObject(i).getString("friend_id")));
			if (friend == null)
				continue;
			JSONObject row = person(friend, "FRIEND_ID", "USERNAME").put("COLOUR", list.getJSONObject(i).getString("colour"));
			JSONObject position = positions.get(friend.getInt("ID"));
			if (withPositions) {
				if (position == null || friend.optInt("VISIBILITY", 2) == 2)
					continue;
				row.put("LATITUDE", position.getDouble("LATITUDE")).put("LONGITUDE", position.getDouble("LONGITUDE"))
						.put("LAST_UPDT_TMZ", dates.format(position.getLong("TIME"))).put("FLAG", Integer.parseInt(row.getString("ACTIVE_USER")));
				row.remove("ACTIVE_USER");
			}
			rows.put(row);
		}
		return new JSONObject().put("ROWS", rows);
	}

	/** id, name and ACTIVE_USER ("1" with a recent position) of a user, under the keys given. */
	private JSONObject person(JSONObject user, String idKey, String nameKey) throws JSONException {
		JSONObject position = positions.get(user.getInt("ID"));
		boolean online = position != null && System.currentTimeMillis() - position.getLong("TIME") < ONLINE_MS;
		return new JSONObject().put(idKey, user.getString("ID")).put(nameKey, user.getString("NAME")).put("ACTIVE_USER", online ? "1" : "0");
	}

	// // LITTLE THINGS // //

	private List<JSONObject> table(String table) {
		List<JSONObject> rows = tables.get(table);
		if (rows == null)
			throw new IllegalArgumentException("No table " + table + " (news, agenda, info)");
		return rows;
	}

	private static int indexOf(List<JSONObject> rows, String id) {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).optString("ROW_ID").equals(id))
				return i;
		return -1;
	}

	private JSONObject byEmail(String email) throws JSONException {
		for (JSONObject user : users)
			if (email != null && user.getString("EMAIL").equalsIgnoreCase(email.trim()))
				return user;
		return null;
	}

	private JSONObject byId(int id) throws JSONException {
		for (JSONObject user : users)
			if (user.getInt("ID") == id)
				return user;
		return null;
	}

	private static int userId(Map<String, String> q) {
		return number(q.get("user"), 0);
	}

	private static int number(String value, int fallback) {
		try {
			return value == null ? fallback : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** A change date after every other, now if it can be. */
	private String nextDate() {
		lastChange = Math.max(System.currentTimeMillis(), lastChange + 1);
		return dates.format(lastChange);
	}

	private long time(String date) {
		try {
			return dates.parse(date).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad date " + date);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int at = pair.indexOf('=');
				if (at > 0)
					query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
