/*
 * Each public request wraps its work in a Request and hands it to execute, which runs it on one
 * shared background thread and posts the resulting callback, or getError, to the UI thread. The
 * work itself goes through call for a single exchange, or through pages for paged lists, and then
 * through row converters that turn JSON rows into item objects and save their Base64 images as
 * files. The executor and the back office address are static and shared by every instance, and the
 * preferences file is shared with the screens. Because call reads MYTOKEN when it sends, a request
 * depends on a getToken queued before it.
 */
package pt.aldalor.circuitointernacionalvilareal2014.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemAgenda;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemArtist;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemInfo;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemPoint;

/**
 * Client of the back office (HTTP + JSON at R.string.backoffice_url). Requests run one after the
 * other on a background thread, so a request asked right after getToken() goes out with its
 * token. What a request brings is stored there (BDHelper tables, the "MKMakinas" preferences,
 * images in the files dir) and the answer comes through the callbacks on the UI thread. Every
 * failure ends in getError().
 */
public abstract class BackOfficeRequest {

	private static final String TAG = "BackOfficeRequest";
	/** Rows asked per page by the requests whose callers give no page size. */
	private static final int RECORDS = 50;

	/**
	 * One static thread serves every instance, so requests from different objects also run
	 * strictly in the order they were queued. As a daemon, the thread does not keep the process
	 * alive.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Set by every new request object; getPing, being static, reads it. */
	private static String backOfficeUrl;

	/** Dates as the back office writes them, e.g. 2004-02-11T00:00:00.000Z (UTC). */
	protected SimpleDateFormat dateFormat;

	private Context context;
	private SharedPreferences preferences;
	private Handler handler;

	public BackOfficeRequest(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		// Bound to the main looper, so callbacks always reach the UI thread, even when the object
		// is used from another thread such as TraceService's timer.
		handler = new Handler(Looper.getMainLooper());
		backOfficeUrl = context.getString(R.string.backoffice_url);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The 'Z' in the pattern is only a literal, so UTC must be set here; without it the text
		// would be read as local time.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** A token was stored in MYTOKEN; the next requests may go. */
	protected abstract void onTokenResponse();

	/** The account id after a login or registration, or null when refused. */
	protected abstract void getUserOrError(String id);

	/** One user (or info item) found, or null. */
	protected abstract void getUserByEmail(JSONObject object);

	protected abstract void getPublicUsers(JSONArray array);

	protected abstract void getMyFriends(JSONArray array);

	/** Rows of a content request, already stored when the request stores them. */
	protected abstract void getMyNews(JSONArray array);

	protected abstract void getANew(ItemNew item);

	protected abstract void getError();

	// // REQUESTS // //

	public void getToken() {
		execute(new Request() {
			public Runnable run() throws Exception {
				// The GET asks for no query values, but call still appends whatever token is
				// stored at that moment.
				JSONObject answer = call("GET", "token", null);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("MYTOKEN", answer.getString("TOKEN"));
				editor.putString("MYTOKENDATE", answer.getString("DATE"));
				// commit writes synchronously before the callback is returned, so any request
				// queued after this one already reads the new MYTOKEN.
				editor.commit();
				return new Runnable() {
					public void run() {
						onTokenResponse();
					}
				};
			}
		});
	}

	/** True only if the back office answers. Runs on the calling thread. */
	public static boolean getPing() {
		try {
			// A static method cannot rely on an instance having set the address, so it may still
			// be null here.
			if (backOfficeUrl == null) {
				// No request object made yet in this process: the setting is read through the
				// application.
				Context app = (Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
				backOfficeUrl = app.getString(R.string.backoffice_url);
			}
			HttpURLConnection con = (HttpURLConnection) new URL(backOfficeUrl + "ping").openConnection();
			// This blocks the calling thread for up to about ten seconds (5 s to connect, 5 s to
			// read), so it belongs off the UI thread.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			int code = con.getResponseCode();
			con.disconnect();
			// Only 200 counts; any other code, or any exception, gives false.
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.w(TAG, "getPing: " + e);
			return false;
		}
	}

	/** Stores the event's parameters (end date, GPS period, contact e-mail). */
	public void getParamByEvent() {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONObject answer = call("GET", "params", null);
				SharedPreferences.Editor editor = preferences.edit();
				// getString throws when a key is missing; the request then fails before commit, so
				// none of the three values is stored.
				editor.putString("DATA_FIM", answer.getString("DATA_FIM"));
				editor.putString("TIME_GPS", answer.getString("TIME_GPS"));
				editor.putString("MAIL_CONTACTO", answer.getString("MAIL_CONTACTO"));
				editor.commit();
				return null;
			}
		});
	}

	/** Replaces the stored points of interest; each icon is saved as point<n>.png. */
	public void getPointsByEvent() {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONArray rows = call("GET", "points", null).getJSONArray("ROWS");
				List<ItemPoint> points = new ArrayList<ItemPoint>();
				// The loop index names the icon file, so the same point keeps its file name only
				// while its place in the answer does not change.
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ItemPoint point = new ItemPoint();
					point.setLatitude(row.getString("LATITUDE"));
					point.setLongitude(row.getString("LONGITUDE"));
					point.setDescricao(text(row, "DESCRIPTION"));
					point.setUrl(text(row, "URL"));
					// Mapa opens the file by this name, so a name is kept even without an icon.
					point.setImageLink("point" + i + ".png");
					// With no icon the fallback is null, and the result is ignored because the
					// name was already set.
					saveImage(row, "IMAGES", point.getImageLink(), null);
					points.add(point);
				}
				// Points are written only after every row has parsed, so a failure on one row
				// leaves the stored points unchanged.
				BDHelper db = new BDHelper(context);
				db.setPoints(points);
				db.closeDB();
				return null;
			}
		});
	}

	/**
	 * The first time, stores the change date of the news, of the info and of every theme. Later,
	 * raises "botaoNews" and "botao"+theme for what changed since the stored dates.
	 */
	public void getTableChanges(final boolean firstTime) {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONObject answer = call("GET", "changes", null);
				JSONObject themes = answer.getJSONObject("THEMES");
				SharedPreferences.Editor editor = preferences.edit();
				if (firstTime) {
					editor.putString("newsData", answer.getString("NEWS"));
					editor.putString("infoData", answer.getString("INFO"));
				} else {
					// The date strings are compared as text, which orders dates of this fixed
					// format correctly. A stored empty string makes any non-empty answer count as
					// newer, so the flag becomes true.
					editor.putBoolean("botaoNews", answer.getString("NEWS").compareTo(preferences.getString("newsData", "")) > 0);
				}
				Iterator<?> keys = themes.keys();
				while (keys.hasNext()) {
					String theme = (String) keys.next();
					// Each theme's date is stored under the theme name itself, and its flag under
					// "botao" plus that name.
					if (firstTime)
						editor.putString(theme, themes.getString(theme));
					else
						editor.putBoolean("botao" + theme, themes.getString(theme).compareTo(preferences.getString(theme, "")) > 0);
				}
				editor.commit();
				return null;
			}
		});
	}

	/** Stores the agenda rows changed since date (inserts, updates, deletes). */
	public void getUpdateAgendaByDate(final String date) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// Starts at page 0 and reads RECORDS rows per page until a short page; "since"
				// limits the rows to changes after date.
				JSONArray rows = pages("agenda", 0, RECORDS, "since", date).getJSONArray("ROWS");
				BDHelper db = new BDHelper(context);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					String id = row.getString("ROW_ID");
					// optBoolean gives false when DELETED is missing, so such a row is treated as
					// kept.
					if (row.optBoolean("DELETED")) {
						db.deleteAgendaRow(id);
					} else if (db.searchAgendaRow(id)) {
						db.setUpdateAgendaRow(getItemAgenda(row));
					} else {
						db.insertItemAgenda(getItemAgenda(row));
					}
				}
				db.closeDB();
				return answer(rows);
			}
		});
	}

	/** Replaces the stored agenda with the whole agenda; answers in getMyNews. */
	public void getAgenda() {
		execute(new Request() {
			public Runnable run() throws Exception {
				// No "since" here, so every row comes back and setAgenda replaces the whole table.
				JSONArray rows = pages("agenda", 0, RECORDS).getJSONArray("ROWS");
				List<ItemAgenda> items = new ArrayList<ItemAgenda>();
				for (int i = 0; i < rows.length(); i++)
					items.add(getItemAgenda(rows.getJSONObject(i)));
				BDHelper db = new BDHelper(context);
				db.setAgenda(items);
				db.closeDB();
				return answer(rows);
			}
		});
	}

	/**
	 * Stores the news changed since date, page after page from the given one until a page is
	 * short, then keeps the date of the newest change in "newsData" and lowers "botaoNews".
	 */
	public void getUpdatesAndDeletesNewsByPage(final String date, final int page, final int records) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// Here page is counted from 0, because pages uses page * records as the offset.
				JSONObject answer = pages("news", page, records, "since", date);
				JSONArray rows = answer.getJSONArray("ROWS");
				BDHelper db = new BDHelper(context);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					String id = row.getString("ROW_ID");
					if (row.optBoolean("DELETED")) {
						db.deleteNewRow(id);
					} else if (db.searchNewRow(id)) {
						// The full image comes only with getNewById, which marks the item read.
						db.setUpdateNewRow(getItemNew(row, false));
					} else {
						db.insertItemNews(getItemNew(row, false));
					}
				}
				db.closeDB();
				SharedPreferences.Editor editor = preferences.edit();
				// LAST_UPDT comes from the last page's answer, and both preference changes are
				// committed only after all rows are stored.
				editor.putString("newsData", answer.getString("LAST_UPDT"));
				editor.putBoolean("botaoNews", false);
				editor.commit();
				return answer(rows);
			}
		});
	}

	/** One news item with its full image; stored if new here. Unknown id: getANew(null). */
	public void getNewById(final String id) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// optJSONObject gives null when ROW is missing or is not an object, which leads to
				// getANew(null).
				JSONObject row = call("GET", "news/item", null, "id", id).optJSONObject("ROW");
				ItemNew item = null;
				if (row != null) {
					item = getItemNew(row, true);
					BDHelper db = new BDHelper(context);
					// An item already stored is not updated, yet the item handed to getANew still
					// carries the saved full image's file name.
					if (!db.searchNewRow(item.getId()))
						db.insertItemNews(item);
					db.closeDB();
				}
				final ItemNew news = item;
				return new Runnable() {
					public void run() {
						getANew(news);
					}
				};
			}
		});
	}

	/**
	 * Stores the info rows of a theme (null: of every theme) changed since date (null: all of
	 * them), artists in their own table.
	 */
	public void getInfo(String theme, String date) {
		// All three public entries delegate to infoChanges; this one starts at page 0 with RECORDS
		// rows per page.
		infoChanges(theme, date, 0, RECORDS);
	}

	public void getUpdatesAndDeletesInfoByDateAndPageAndRecords(String date, String theme, int page, int records) {
		// The parameters arrive as date, theme and are passed on as theme, date, so keep that swap
		// when changing either signature.
		infoChanges(theme, date, page, records);
	}

	public void getUpdateInfoByDate(String date, String theme) {
		infoChanges(theme, date, 0, RECORDS);
	}

	/** One page of a theme's current items, pages counted from 1; nothing stored. */
	public void getEventInfoByThemeAndPage(final String theme, final int page, final int records) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// Pages start at 1 here, so the offset is (page - 1) * records: page 1 gives 0,
				// and page 3 with 10 records gives 20.
				return answer(call("GET", "info", null, "theme", theme(theme), "offset", String.valueOf((page - 1) * records),
						"limit", String.valueOf(records)).getJSONArray("ROWS"));
			}
		});
	}

	/** One info item (TITLE, TEXT_DESCRIPTION, URL, IMAGES) in getUserByEmail. */
	public void getEventInfoById(final String id) {
		execute(new Request() {
			public Runnable run() throws Exception {
				final JSONObject row = call("GET", "info/item", null, "id", id).optJSONObject("ROW");
				// A missing item is turned into a failure, so callers get getError rather than a
				// null in getUserByEmail.
				if (row == null)
					throw new IOException("No info item " + id);
				return new Runnable() {
					public void run() {
						getUserByEmail(row);
					}
				};
			}
		});
	}

	/**
	 * Stores the share of users per district as PollMain reads it: "allNames" and
	 * "allPERCENTAGE" as lists "[a, b]", fractions of one, the "null" district first.
	 */
	public void getStatisticsByDistrict() {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONArray rows = call("GET", "statistics", null).getJSONArray("ROWS");
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<Float> shares = new ArrayList<Float>();
				// Slot 0 is reserved for the "null" district and keeps 0.0 unless a row fills it.
				names.add("null");
				shares.add(0f);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					// Both a JSON null and the text "null" land in slot 0. For example, rows A
					// 0.6, null 0.1, B 0.3 store "[null, A, B]" and "[0.1, 0.6, 0.3]".
					String district = row.isNull("DISTRICT") ? "null" : row.getString("DISTRICT");
					Float share = Float.valueOf((float) row.getDouble("PERCENTAGE"));
					if (district.equals("null")) {
						shares.set(0, share);
					} else {
						names.add(district);
						shares.add(share);
					}
				}
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("allNames", names.toString());
				editor.putString("allPERCENTAGE", shares.toString());
				editor.commit();
				return answer(rows);
			}
		});
	}

	/** A page (from 1) of the race's participants, in getPublicUsers. */
	public void getUsersETLByPage(final int page, final int records) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// Pages count from 1, so page 2 with 25 records asks for offset 25.
				final JSONArray rows = call("GET", "participants", null, "offset", String.valueOf((page - 1) * records),
						"limit", String.valueOf(records)).getJSONArray("ROWS");
				return new Runnable() {
					public void run() {
						getPublicUsers(rows);
					}
				};
			}
		});
	}

	/** The participant with this dorsal (type "0") or identification (type "1"), in getMyFriends; empty if none. */
	public void getUserETLByIdent(final String type, final String value) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// type and value are sent as given; a null value is dropped from the query by
				// call.
				return friends(call("GET", "participants/find", null, "type", type, "value", value).getJSONArray("ROWS"));
			}
		});
	}

	public void getUserByLogin(final String email, final String password) {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONObject body = new JSONObject();
				body.put("EMAIL", email);
				body.put("PASSWORD", password);
				// The id found, if any, is stored as MYUSERID by account before getUserOrError
				// runs.
				return account(call("POST", "users/login", body));
			}
		});
	}

	/** New account; its id, or null when the e-mail is taken, in getUserOrError. */
	public void postUserByRegister(final String name, final String email, final String password, final int app) {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONObject body = new JSONObject();
				body.put("NAME", name);
				body.put("EMAIL", email);
				body.put("PASSWORD", password);
				// APP goes as a number, not as text, in the JSON body.
				body.put("APP", app);
				return account(call("POST", "users/register", body));
			}
		});
	}

	/** The account of an e-mail signed in elsewhere, made if new. */
	public void postUserSocialNet(final String name, final String email, final int app) {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONObject body = new JSONObject();
				body.put("NAME", name);
				body.put("EMAIL", email);
				body.put("APP", app);
				return account(call("POST", "users/social", body));
			}
		});
	}

	/** Sends the trace visibility (0 visible, 1 by e-mail, 2 hidden) and the stored FRONTAL. */
	public void putUser(final int traceVisible) {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONObject body = new JSONObject();
				// MYUSERID and FRONTAL are read when the request runs, not when it is queued, and
				// both default to 0 when never stored.
				body.put("ID", preferences.getInt("MYUSERID", 0));
				body.put("VISIBILITY", traceVisible);
				body.put("FRONTAL", preferences.getInt("FRONTAL", 0));
				call("POST", "users/update", body);
				return null;
			}
		});
	}

	/** The user's friends (FRIEND_ID, USERNAME, COLOUR, ACTIVE_USER) in getMyFriends. */
	public void getFriends() {
		execute(new Request() {
			public Runnable run() throws Exception {
				// myId gives "0" when no account id has been stored.
				return friends(call("GET", "friends", null, "user", myId()).getJSONArray("ROWS"));
			}
		});
	}

	/** The users anyone may see (ROW_ID, NAME, ACTIVE_USER). */
	public void getPublicUsers() {
		execute(new Request() {
			public Runnable run() throws Exception {
				final JSONArray rows = call("GET", "users/public", null, "user", myId()).getJSONArray("ROWS");
				return new Runnable() {
					public void run() {
						getPublicUsers(rows);
					}
				};
			}
		});
	}

	/** The user of this e-mail, or null, in getUserByEmail. */
	public void getUsersByEmail(final String email) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// Unlike getEventInfoById, a missing ROW is not a failure here: getUserByEmail
				// simply receives null.
				final JSONObject row = call("GET", "users/find", null, "user", myId(), "email", email).optJSONObject("ROW");
				return new Runnable() {
					public void run() {
						getUserByEmail(row);
					}
				};
			}
		});
	}

	/** Replaces the user's friends with these ({friend_id, colour}). */
	public void postFriends(final JSONArray friends) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// The body here is a JSONArray; call accepts any object and sends its toString.
				call("POST", "friends", friends, "user", myId());
				return null;
			}
		});
	}

	/** The friends' last positions (USERNAME, COLOUR, LATITUDE, LONGITUDE, LAST_UPDT_TMZ, FLAG) in getMyFriends. */
	public void getFriendsWithCoordinates() {
		execute(new Request() {
			public Runnable run() throws Exception {
				return friends(call("GET", "friends/positions", null, "user", myId()).getJSONArray("ROWS"));
			}
		});
	}

	/** Sends the phone's position for the signed-in user (TraceService). */
	public void postUserCoordinates(final double latitude, final double longitude) {
		execute(new Request() {
			public Runnable run() throws Exception {
				JSONObject body = new JSONObject();
				// The user is read from MYUSERID when the request runs, so a post queued before a
				// login carries the id stored by then.
				body.put("USER", preferences.getInt("MYUSERID", 0));
				body.put("LATITUDE", latitude);
				body.put("LONGITUDE", longitude);
				call("POST", "positions", body);
				return null;
			}
		});
	}

	// // HELPERS // //

	/** A date as the back office writes it, or null. */
	public Date formatMyDate(String date) {
		try {
			// A text that does not match the pattern gives null rather than an exception.
			return dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The local hour of a time, e.g. "14:05". */
	public String formatMyHour(long time) {
		// A new format is made on every call and uses the device's time zone, so the same time can
		// give different hours on different devices.
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/** A request's work on the background thread; returns what to run on the UI thread, or null. */
	private interface Request {
		/**
		 * Thrown exceptions are not handled here; execute turns any of them into getError.
		 */
		Runnable run() throws Exception;
	}

	private void execute(final Request request) {
		// The Request runs on the single executor thread, and only its returned Runnable is posted
		// to the UI thread.
		executor.execute(new Runnable() {
			public void run() {
				Runnable answer;
				try {
					// Any exception, including a ClassCastException or an unchecked error from
					// parsing, replaces the answer with getError.
					answer = request.run();
				} catch (Exception e) {
					Log.w(TAG, "Request failed", e);
					answer = new Runnable() {
						public void run() {
							getError();
						}
					};
				}
				// A null answer means the request has no callback, so nothing is posted on
				// success.
				if (answer != null)
					handler.post(answer);
			}
		});
	}

	/**
	 * Agenda, news, info and statistics all answer through getMyNews, so a subclass must tell them
	 * apart by which request it made.
	 */
	private Runnable answer(final JSONArray rows) {
		return new Runnable() {
			public void run() {
				getMyNews(rows);
			}
		};
	}

	/**
	 * The friend, participant and friend-position requests all answer through getMyFriends with
	 * their own row shapes.
	 */
	private Runnable friends(final JSONArray rows) {
		return new Runnable() {
			public void run() {
				getMyFriends(rows);
			}
		};
	}

	/** Keeps the id of the account answered as MYUSERID and hands it (or null) to getUserOrError. */
	private Runnable account(JSONObject answer) {
		// A missing or JSON null ID gives null, which callers read as refused, and nothing is
		// stored.
		final String id = text(answer, "ID");
		if (id != null) {
			SharedPreferences.Editor editor = preferences.edit();
			// A non-numeric ID throws here, so the request ends in getError instead of
			// getUserOrError.
			editor.putInt("MYUSERID", Integer.parseInt(id));
			editor.commit();
		}
		return new Runnable() {
			public void run() {
				getUserOrError(id);
			}
		};
	}

	private String myId() {
		// The same id is written by account and read by putUser and postUserCoordinates; 0 stands
		// in when none is stored.
		return String.valueOf(preferences.getInt("MYUSERID", 0));
	}

	/**
	 * The work of the three info update requests: the rows of the theme changed since date, page
	 * after page, stored; each theme answered keeps the date of its newest change and loses its
	 * refresh flag; asked for every theme, "infoData" keeps the newest date of all.
	 */
	private void infoChanges(final String theme, final String date, final int page, final int records) {
		execute(new Request() {
			public Runnable run() throws Exception {
				// A null theme stays null, and call then leaves the theme parameter out, so rows
				// of every theme come back.
				String name = theme(theme);
				JSONObject answer = pages("info", page, records, "theme", name, "since", date);
				JSONArray rows = answer.getJSONArray("ROWS");
				String artists = context.getString(R.string.info_artistas);
				BDHelper db = new BDHelper(context);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					String id = row.getString("ROW_ID");
					boolean deleted = row.optBoolean("DELETED");
					// The row's theme is mapped before being compared, so an artist row sent under
					// any name the mapping knows still goes to the artists table.
					if (artists.equals(theme(row.getString("THEME")))) {
						// ARTISTS has no update: the row is replaced.
						db.deleteArtistaRow(id);
						if (!deleted)
							db.insertItemArtist(getItemArtist(row));
					} else if (deleted) {
						db.deleteInfoRow(id);
					} else if (db.searchInfoRow(id)) {
						db.setUpdateInfoRow(getItemInfo(row));
					} else {
						db.insertItemInfo(getItemInfo(row));
					}
				}
				db.closeDB();
				SharedPreferences.Editor editor = preferences.edit();
				// Every theme present in THEMES gets its date stored and its "botao" flag cleared,
				// even themes for which no rows came back.
				JSONObject themes = answer.getJSONObject("THEMES");
				Iterator<?> keys = themes.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					editor.putString(key, themes.getString(key));
					editor.putBoolean("botao" + key, false);
				}
				// infoData is touched only for an all-theme request, because a single theme's
				// LAST_UPDT would not cover the others.
				if (name == null)
					editor.putString("infoData", answer.getString("LAST_UPDT"));
				editor.commit();
				return answer(rows);
			}
		});
	}

	/** The theme the screens read (BDHelper.getInfo) for a name the code may send it under. */
	private String theme(String theme) {
		// Names other than the three mapped ones pass through unchanged, and null stays null.
		if (theme == null)
			return null;
		if (theme.equals(context.getString(R.string.info_info_geral)))
			return context.getString(R.string.info_infogeral);
		if (theme.equals(context.getString(R.string.info_comprabilhetes)))
			return context.getString(R.string.info_compra_bilhetes);
		if (theme.equals(context.getString(R.string.info_equipastecnicas)))
			return context.getString(R.string.info_equipas_tecnicas);
		return theme;
	}

	private ItemNew getItemNew(JSONObject row, boolean withImage) throws JSONException, IOException {
		String id = row.getString("ROW_ID");
		// Without withImage the full image is neither saved nor named, leaving imagelink null.
		// Files are named by id, so a later save for the same id overwrites the earlier file.
		ItemNew item = new ItemNew(id, text(row, "TITLE"), text(row, "SUB_TITLE"), text(row, "TEXT_DESCRIPTION"),
				text(row, "URL"), withImage ? saveImage(row, "IMAGES", "newsImage" + id + ".jpg", null) : null,
				saveImage(row, "IMAGES_MINI", "newsThumb" + id + ".jpg", "newsDefault.jpg"));
		item.setCreated(text(row, "CREATED"));
		return item;
	}

	private ItemInfo getItemInfo(JSONObject row) throws JSONException, IOException {
		String id = row.getString("ROW_ID");
		// Both images are optional here, and either name is null when its image is missing.
		return new ItemInfo(text(row, "TITLE"), text(row, "TEXT_DESCRIPTION"), text(row, "URL"),
				saveImage(row, "IMAGES", "infoImage" + id + ".jpg", null), theme(row.getString("THEME")), id,
				text(row, "SUBCATEGORY"), saveImage(row, "IMAGES_MINI", "infoThumb" + id + ".jpg", null));
	}

	private ItemArtist getItemArtist(JSONObject row) throws JSONException, IOException {
		String id = row.getString("ROW_ID");
		ItemArtist item = new ItemArtist();
		item.setId(id);
		item.setTitle(text(row, "TITLE"));
		item.setSubtitle(text(row, "SUB_TITLE"));
		item.setDescription(text(row, "TEXT_DESCRIPTION"));
		item.setUrl(text(row, "URL"));
		item.setImagelink(saveImage(row, "IMAGES", "artists" + id + ".jpg", null));
		// The thumbnail falls back to the news default file, the same one news items use.
		item.setThumbnail(saveImage(row, "IMAGES_MINI", "artistThumb" + id + ".jpg", "newsDefault.jpg"));
		return item;
	}

	/** Agenda days are kept as "MM-dd", the form AgendaMain looks today up by. */
	private ItemAgenda getItemAgenda(JSONObject row) throws JSONException {
		// Dropping the first five characters removes the "yyyy-" part of the date. A DATE shorter
		// than five characters throws, and the whole request fails.
		return new ItemAgenda(text(row, "TITLE"), text(row, "TEXT_DESCRIPTION"), row.getString("DATE").substring(5),
				row.getString("HOUR"), row.getString("ROW_ID"));
	}

	/** A value, or null when it is missing or JSON null. */
	private static String text(JSONObject row, String key) {
		// isNull is true both for a missing key and for JSON null. Otherwise optString gives the
		// value's text form, so a number comes back as its digits.
		return row.isNull(key) ? null : row.optString(key);
	}

	/** Saves the Base64 image under key in the files dir as fileName; without one gives fallback. */
	private String saveImage(JSONObject row, String key, String fileName, String fallback) throws IOException {
		String image = text(row, key);
		// A missing, JSON null or empty image writes no file and returns the fallback, which may
		// itself be null.
		if (image == null || image.equals(""))
			return fallback;
		// An existing file of the same name is overwritten.
		OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
		try {
			// Text that is not valid Base64 throws here, and that fails the whole request.
			out.write(Base64.decode(image, Base64.DEFAULT));
		} finally {
			out.close();
		}
		return fileName;
	}

	/**
	 * Every page from the given one (offset page * records) until one comes back with fewer than
	 * records rows; the rows of all pages in ROWS, the other fields from the last answer.
	 */
	private JSONObject pages(String path, int page, int records, String... params) throws IOException, JSONException {
		JSONArray rows = new JSONArray();
		// The query is the caller's pairs followed by limit and offset. For example ["since", d]
		// becomes ["since", d, "limit", "50", "offset", "0"] on the first pass.
		String[] query = new String[params.length + 4];
		System.arraycopy(params, 0, query, 0, params.length);
		query[params.length] = "limit";
		query[params.length + 1] = String.valueOf(records);
		query[params.length + 2] = "offset";
		JSONObject answer;
		JSONArray pageRows;
		do {
			// The offset moves one page each pass: with records 50 and page 0 it goes 0, 50, 100.
			query[params.length + 3] = String.valueOf(page * records);
			answer = call("GET", path, null, query);
			pageRows = answer.getJSONArray("ROWS");
			for (int i = 0; i < pageRows.length(); i++)
				rows.put(pageRows.get(i));
			page++;
		} while (pageRows.length() >= records);
		// ROWS in the last answer is replaced by all the rows gathered, while its other fields,
		// such as LAST_UPDT or THEMES, are kept from that last page.
		answer.put("ROWS", rows);
		return answer;
	}

	/**
	 * One HTTP exchange: path and query (name, value pairs; null values left out) at the back
	 * office address, the token stored by getToken, an optional JSON body; anything but 200 fails.
	 */
	private JSONObject call(String method, String path, Object body, String... params) throws IOException, JSONException {
		// The path is appended straight to the stored address, so backOfficeUrl must already end
		// where a path can follow.
		StringBuilder url = new StringBuilder(backOfficeUrl).append(path).append("?token=")
				.append(URLEncoder.encode(preferences.getString("MYTOKEN", ""), "UTF-8"));
		// Names and values come in pairs: a trailing name with no value is ignored, and a pair
		// whose value is null is left out.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null)
				url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			// Up to 10 s to connect and 30 s to read, so one paged request can block the shared
			// thread for a long time and delay every request queued behind it.
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			con.setRequestMethod(method);
			// A body is written only for requests that have one; the GET requests here pass null.
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = con.getResponseCode();
			// Any code other than 200 becomes an IOException, and execute turns it into getError.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("Back office answered " + code + " to " + method + " " + path);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			in.close();
			// The answer must be a JSON object at the top level; an array or plain value fails the
			// cast and the request.
			return (JSONObject) new JSONTokener(bytes.toString("UTF-8")).nextValue();
		} finally {
			// disconnect runs in finally, so the connection is closed even when reading or parsing
			// throws.
			con.disconnect();
		}
	}
}
