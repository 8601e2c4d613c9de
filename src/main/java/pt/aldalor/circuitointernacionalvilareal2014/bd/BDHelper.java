/*
 * Keeps a local SQLite cache of seven kinds of content: agenda entries, news, info pages,
 * participants, users, map points and artists. The tables are built from the nested column-name
 * classes and the CREATE strings below. Most set methods replace a table's whole contents from a
 * list by dropping and recreating it, then calling the matching insert method once per item. The
 * setUpdate, search and delete methods work on single rows matched by their text id. Read methods
 * copy each cursor row into a fresh item through its setters, and most methods print their own
 * exceptions, so callers usually get a zero id, an empty list or a blank item instead of an error.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * No table has a primary key or unique constraint, so the text id columns can hold duplicate
 * values. The search methods below treat more than one match as not found, and the update and
 * delete methods act on every row that shares the id.
 */
public class BDHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the helper call onUpgrade when a device's stored version is older.
	 * onUpgrade drops and rebuilds every table, so all cached rows are discarded until the set
	 * methods fill them again.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Name of the database file. Changing it makes the helper open a new, empty database under the
	 * new name and leaves the old file where it is.
	 */
	private static final String DATABASE_NAME = "MKMAKINASBD";

	/**
	 * Opening is lazy: the constructor only records the name and version. onCreate or onUpgrade
	 * runs on the first getReadableDatabase or getWritableDatabase call made through this helper.
	 */
	public BDHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Column names for the agenda table; DATA maps to the column named date. The read methods look
	 * columns up by literal strings, not by these constants, so changing a value here also means
	 * changing the matching string in getAgenda.
	 */
	private abstract static class TABLE_AGENDA implements BaseColumns {
		public static final String TABLE_NAME = "AGENDA";
		public static final String TITLE = "title";
		public static final String ID = "id";
		public static final String DESCRIPTION = "description";
		public static final String DATA = "date";
		public static final String HOUR = "hour";
		public static final String LAST_UPDT = "last_updt";
	}

	/**
	 * READ holds the text "false" or "true", not a boolean. insertItemNews and setUpdateNewRow
	 * write "false", and setUpdateNewRowAndRead writes "true".
	 */
	private abstract static class TABLE_NEWS implements BaseColumns {
		public static final String TABLE_NAME = "NEWS";
		public static final String READ = "read";
		public static final String LAST_UPDT = "last_updt";
		public static final String ID = "id";
		public static final String TITLE = "title";
		public static final String SUB_TITLE = "sub_title";
		public static final String DESCRIPTION = "description";
		public static final String URL = "url";
		public static final String IMAGELINK = "imagelink";
		public static final String THUMBNAIL = "thumbnail";

	}

	/**
	 * IMAGELINK maps to a column named image here, unlike the imagelink columns of the news,
	 * points and artists tables. getInfo reads it back under that name.
	 */
	private abstract static class TABLE_INFO implements BaseColumns {
		public static final String TABLE_NAME = "INFO";
		public static final String LAST_UPDT = "last_updt";
		public static final String ID = "id";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String URL = "url";
		public static final String IMAGELINK = "image";
		public static final String THEME = "theme";
		public static final String THUMBNAIL = "thumbnail";
		public static final String SUBCATEGORY = "subcategory";
	}

	/**
	 * Same shape as the users table, except that it stores bi instead of id and its team column is
	 * named team rather than team_name.
	 */
	private abstract static class TABLE_PARTICIPANTS implements BaseColumns {
		public static final String TABLE_NAME = "PARTICIPANTS";
		public static final String NAME = "name";
		public static final String DORSAL = "dorsal";
		public static final String BI = "bi";
		public static final String TIME = "time";
		public static final String TEAM = "team";
		public static final String BOX = "box";
		public static final String CLASSIFICATION = "classification";
	}

	/**
	 * TEAM maps to the column team_name, which getUsers and getUsersById read by that literal
	 * name.
	 */
	private abstract static class TABLE_USERS implements BaseColumns {
		public static final String TABLE_NAME = "USERS";
		public static final String NAME = "name";
		public static final String DORSAL = "dorsal";
		public static final String ID = "id";
		public static final String TIME = "time";
		public static final String TEAM = "team_name";
		public static final String BOX = "box";
		public static final String CLASSIFICATION = "classification";
	}

	/**
	 * DESCRIPTION maps to the column descricao. Latitude and longitude are TEXT columns, and
	 * getPoints reads them back as strings.
	 */
	private abstract static class TABLE_POINTS implements BaseColumns {
		public static final String TABLE_NAME = "POINTS";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String DESCRIPTION = "descricao";
		public static final String IMAGELINK = "imagelink";
		public static final String URL = "url";
	}

	/**
	 * No last-update column, so artist rows carry no timestamp and getArtists returns them
	 * unordered.
	 */
	private abstract static class TABLE_ARTISTS implements BaseColumns {
		public static final String TABLE_NAME = "ARTISTS";
		public static final String ID = "id";
		public static final String TITLE = "title";
		public static final String SUB_TITLE = "sub_title";
		public static final String DESCRIPTION = "description";
		public static final String URL = "url";
		public static final String IMAGELINK = "imagelink";
		public static final String THUMBNAIL = "thumbnail";
	}

	/**
	 * The leading space lets a type be appended straight after a column name; for example, title +
	 * TEXT gives "title TEXT".
	 */
	private static final String TEXT = " TEXT";

	/**
	 * Also appended after a column name. SQLite gives DATETIME, DATE and TIME columns numeric
	 * affinity, but the formatted timestamp text does not parse as a number, so SQLite keeps it as
	 * text.
	 */
	private static final String DATETIME = " DATETIME";

	// // AGENDA // //
	private static final String CREATE_TABLE_AGENDA = "CREATE TABLE "
			+ TABLE_AGENDA.TABLE_NAME + " (" + TABLE_AGENDA.TITLE + TEXT + ", "
			+ TABLE_AGENDA.ID + TEXT + ", " + TABLE_AGENDA.DESCRIPTION + TEXT
			+ ", " + TABLE_AGENDA.DATA + " DATE" + ", " + TABLE_AGENDA.HOUR
			+ " TIME" + ", " + TABLE_AGENDA.LAST_UPDT + DATETIME + ")";

	/**
	 * Column order here does not matter to the rest of the class, because every insert names its
	 * columns through ContentValues and every read finds columns by name.
	 */
	private static final String CREATE_TABLE_NEWS = "CREATE TABLE "
			+ TABLE_NEWS.TABLE_NAME + " (" + TABLE_NEWS.ID + TEXT + ", "
			+ TABLE_NEWS.TITLE + TEXT + ", " + TABLE_NEWS.SUB_TITLE + TEXT
			+ ", " + TABLE_NEWS.DESCRIPTION + TEXT + ", " + TABLE_NEWS.URL
			+ TEXT + ", " + TABLE_NEWS.IMAGELINK + TEXT + ", "
			+ TABLE_NEWS.THUMBNAIL + TEXT + ", " + TABLE_NEWS.READ + TEXT
			+ ", " + TABLE_NEWS.LAST_UPDT + DATETIME + ")";

	/**
	 * Rebuilt by onDeleteArtists, which is the one method here that empties the artists table in a
	 * single step, since setArtists only appends.
	 */
	private static final String CREATE_TABLE_ARTISTS = "CREATE TABLE "
			+ TABLE_ARTISTS.TABLE_NAME + " (" + TABLE_ARTISTS.ID + TEXT + ", "
			+ TABLE_ARTISTS.TITLE + TEXT + ", " + TABLE_ARTISTS.SUB_TITLE
			+ TEXT + ", " + TABLE_ARTISTS.DESCRIPTION + TEXT + ", "
			+ TABLE_ARTISTS.URL + TEXT + ", " + TABLE_ARTISTS.IMAGELINK + TEXT
			+ ", " + TABLE_ARTISTS.THUMBNAIL + TEXT + ")";

	// // INFO // //
	private static final String CREATE_TABLE_INFO = "CREATE TABLE "
			+ TABLE_INFO.TABLE_NAME + " (" + TABLE_INFO.TITLE + TEXT + ", "
			+ TABLE_INFO.ID + TEXT + ", " + TABLE_INFO.DESCRIPTION + TEXT
			+ ", " + TABLE_INFO.URL + TEXT + ", " + TABLE_INFO.IMAGELINK
			+ TEXT + ", " + TABLE_INFO.THEME + TEXT + ", "
			+ TABLE_INFO.THUMBNAIL + TEXT + ", " + TABLE_INFO.LAST_UPDT
			+ DATETIME + ", " + TABLE_INFO.SUBCATEGORY + TEXT + ")";

	// // PARTICIPANTS // //
	private static final String CREATE_TABLE_PARTICIPANTS = "CREATE TABLE "
			+ TABLE_PARTICIPANTS.TABLE_NAME + " ("
			+ TABLE_PARTICIPANTS.DORSAL + TEXT + ", " + TABLE_PARTICIPANTS.NAME
			+ TEXT + ", " + TABLE_PARTICIPANTS.BI + TEXT + ", "
			+ TABLE_PARTICIPANTS.TIME + TEXT + ", " + TABLE_PARTICIPANTS.TEAM
			+ TEXT + ", " + TABLE_PARTICIPANTS.BOX + TEXT + ", "
			+ TABLE_PARTICIPANTS.CLASSIFICATION + TEXT + ")";

	// // USERS // //
	private static final String CREATE_TABLE_USERS = "CREATE TABLE "
			+ TABLE_USERS.TABLE_NAME + " (" + TABLE_USERS.DORSAL + TEXT + ", "
			+ TABLE_USERS.NAME + TEXT + ", " + TABLE_USERS.ID + TEXT + ", "
			+ TABLE_USERS.TIME + TEXT + ", " + TABLE_USERS.CLASSIFICATION
			+ TEXT + ", " + TABLE_USERS.BOX + TEXT + ", " + TABLE_USERS.TEAM
			+ TEXT + ")";

	// // POINTS // //
	private static final String CREATE_TABLE_POINTS = "CREATE TABLE "
			+ TABLE_POINTS.TABLE_NAME + " (" + TABLE_POINTS.LATITUDE + TEXT
			+ ", " + TABLE_POINTS.LONGITUDE + TEXT + ", "
			+ TABLE_POINTS.DESCRIPTION + TEXT + ", " + TABLE_POINTS.IMAGELINK
			+ TEXT + ", " + TABLE_POINTS.URL + TEXT + ")";

	/**
	 * Query fragments that carry their own surrounding spaces, so they can be joined directly; for
	 * example, SELECTALL + NEWS + ORDERBY + last_updt + DESC.
	 */
	private static final String SELECTALL = "SELECT * FROM ";

	private static final String ORDERBY = " ORDER BY ";

	private static final String DESC = " DESC ";

	private static final String ASC = " ASC ";

	private static final String COMMA = ", ";

	private static final String WHERE = " WHERE ";

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs only when the database has just been created. The statements run in sequence, so a
		// failure skips the ones after it, and the exception is printed rather than rethrown.
		try {
			db.execSQL(CREATE_TABLE_AGENDA);
			db.execSQL(CREATE_TABLE_NEWS);
			db.execSQL(CREATE_TABLE_INFO);
			db.execSQL(CREATE_TABLE_PARTICIPANTS);
			db.execSQL(CREATE_TABLE_USERS);
			db.execSQL(CREATE_TABLE_POINTS);
			db.execSQL(CREATE_TABLE_ARTISTS);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not checked, so any upgrade drops all seven tables and
		// rebuilds them through onCreate. IF EXISTS keeps a drop from failing when a table was
		// never created.
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENDA.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_PARTICIPANTS.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTISTS.TABLE_NAME);

			onCreate(db);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes the database from the caller, unlike onDeleteUsers and onDeleteArtists, which open it
	 * themselves. It leaves an empty participants table built from the current
	 * CREATE_TABLE_PARTICIPANTS.
	 */
	public void onDeleteParticipants(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARTICIPANTS.TABLE_NAME);
			db.execSQL(CREATE_TABLE_PARTICIPANTS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the users table by dropping and recreating it. Recreating from CREATE_TABLE_USERS
	 * also brings an older table's columns in line with the current definition.
	 */
	public void onDeleteUsers() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS.TABLE_NAME);
			db.execSQL(CREATE_TABLE_USERS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drop-and-recreate, as in onDeleteUsers. This is the way to clear the artists table before
	 * setArtists appends a fresh list.
	 */
	public void onDeleteArtists() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTISTS.TABLE_NAME);
			db.execSQL(CREATE_TABLE_ARTISTS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeDB() {
		// getReadableDatabase opens the database if it is closed, so this call can open it just to
		// close it. Later get methods reopen it through the helper.
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null && db.isOpen())
				db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when SQLite rejects the row. It
	 * returns 0 when an exception is thrown first, for instance a NullPointerException from a null
	 * item.
	 */
	public long insertItemAgenda(ItemAgenda itemsAgenda) {
		long d = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(TABLE_AGENDA.TITLE, itemsAgenda.getTitle());
			values.put(TABLE_AGENDA.ID, itemsAgenda.getId());
			values.put(TABLE_AGENDA.DESCRIPTION, itemsAgenda.getDescription());
			values.put(TABLE_AGENDA.DATA, itemsAgenda.getData());
			values.put(TABLE_AGENDA.HOUR, itemsAgenda.getTime());
			// LAST_UPDT is stamped with the local clock through getDateTime, not taken from the
			// item. As a result, setAgenda gives every row it reinserts a fresh time.
			values.put(TABLE_AGENDA.LAST_UPDT, getDateTime());

			d = db.insert(TABLE_AGENDA.TABLE_NAME, null, values);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.w("Backoffice", "Numero da nova entrada : " + d);
		return d;

	}

	/**
	 * Same return rule as insertItemAgenda: the row id, -1 on rejection, or 0 on an exception.
	 */
	public long insertItemNews(ItemNew itemsNews) {
		long d = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(TABLE_NEWS.ID, itemsNews.getId());
			values.put(TABLE_NEWS.TITLE, itemsNews.getTitle());
			values.put(TABLE_NEWS.SUB_TITLE, itemsNews.getSubtitle());
			values.put(TABLE_NEWS.DESCRIPTION, itemsNews.getDescription());
			values.put(TABLE_NEWS.URL, itemsNews.getUrl());
			values.put(TABLE_NEWS.IMAGELINK, itemsNews.getImagelink());
			values.put(TABLE_NEWS.THUMBNAIL, itemsNews.getThumbnail());
			// Every inserted news row starts unread. Because setNews reinserts everything, a
			// refresh resets all read flags to "false".
			values.put(TABLE_NEWS.READ, "false");
			// The timestamp comes from the item's getCreated value rather than the clock, and it
			// is the value getNews sorts on.
			values.put(TABLE_NEWS.LAST_UPDT, itemsNews.getCreated());

			d = db.insert(TABLE_NEWS.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;

	}

	/**
	 * Same return rule as insertItemAgenda. THEME is the key that getInfo, setInfoByTheme and
	 * deleteInfoByTheme select on.
	 */
	public long insertItemInfo(ItemInfo itemsInfo) {
		long d = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(TABLE_INFO.TITLE, itemsInfo.getTitle());
			values.put(TABLE_INFO.ID, itemsInfo.getId());
			values.put(TABLE_INFO.DESCRIPTION, itemsInfo.getDescription());
			values.put(TABLE_INFO.URL, itemsInfo.getUrl());
			values.put(TABLE_INFO.IMAGELINK, itemsInfo.getImageLink());
			values.put(TABLE_INFO.THEME, itemsInfo.getTheme());
			values.put(TABLE_INFO.LAST_UPDT, getDateTime());
			values.put(TABLE_INFO.SUBCATEGORY, itemsInfo.getSubcategory());
			values.put(TABLE_INFO.THUMBNAIL, itemsInfo.getThumbnail());

			d = db.insert(TABLE_INFO.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;

	}

	/**
	 * No timestamp column is written, and values are stored exactly as the item getters return
	 * them. The return rule is the same as insertItemAgenda.
	 */
	public long insertItemParticipants(ItemParticipants itemsParticipants) {
		long d = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(TABLE_PARTICIPANTS.DORSAL, itemsParticipants.getDorsal());
			values.put(TABLE_PARTICIPANTS.NAME, itemsParticipants.getName());
			values.put(TABLE_PARTICIPANTS.BI, itemsParticipants.getBi());
			values.put(TABLE_PARTICIPANTS.TIME, itemsParticipants.getTime());
			values.put(TABLE_PARTICIPANTS.TEAM, itemsParticipants.getTeam());
			values.put(TABLE_PARTICIPANTS.BOX, itemsParticipants.getBox());
			values.put(TABLE_PARTICIPANTS.CLASSIFICATION,
					itemsParticipants.getClassification());
			d = db.insert(TABLE_PARTICIPANTS.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;

	}

	/**
	 * The log line runs before any value is read, so a null item is logged and then fails at
	 * getLatitude; that exception is caught, and the method returns 0.
	 */
	public long insertItemPoint(ItemPoint itemsPoint) {
		long d = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Log.w("PointOfInterest", "Vou inserir na base de dados o point : "
					+ itemsPoint);
			ContentValues values = new ContentValues();
			values.put(TABLE_POINTS.LATITUDE, itemsPoint.getLatitude());
			values.put(TABLE_POINTS.LONGITUDE, itemsPoint.getLongitude());
			values.put(TABLE_POINTS.DESCRIPTION, itemsPoint.getDescricao());
			values.put(TABLE_POINTS.IMAGELINK, itemsPoint.getImageLink());
			values.put(TABLE_POINTS.URL, itemsPoint.getUrl());

			d = db.insert(TABLE_POINTS.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;

	}

	public long insertItemUsers(ItemUsers itemsUsers) {
		long d = 0;
		try {
			// The first log calls toString on the item, so a null item fails here before any value
			// is put. The exception is caught below, and the method returns 0.
			SQLiteDatabase db = this.getWritableDatabase();
			Log.w("ListPeopleBase",
					"Vou inserir na base de dados o user : "
							+ itemsUsers.toString());
			Log.w("ListPeopleBase", "Vou inserir na base de dados o user : "
					+ itemsUsers.getName());
			Log.w("ListPeopleBase",
					"Vou inserir na base de dados o user  com equipa : "
							+ itemsUsers.getTeam());
			ContentValues values = new ContentValues();
			values.put(TABLE_USERS.DORSAL, itemsUsers.getDorsal());
			values.put(TABLE_USERS.NAME, itemsUsers.getName());
			values.put(TABLE_USERS.ID, itemsUsers.getId());
			values.put(TABLE_USERS.TIME, itemsUsers.getTime());
			values.put(TABLE_USERS.CLASSIFICATION, itemsUsers
					.getClassification());
			values.put(TABLE_USERS.BOX, itemsUsers.getBox());
			values.put(TABLE_USERS.TEAM, itemsUsers.getTeam());
			Log.w("ListPeopleBase", "Vou inserir na base de dados o values : "
					+ values.toString());
			d = db.insert(TABLE_USERS.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;

	}

	/**
	 * Adds a row even when one with the same id is already stored. searchArtistRow can be checked
	 * first to avoid a second copy.
	 */
	public long insertItemArtist(ItemArtist itemsArtist) {
		long d = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Log.w("Artist",
					"Vou inserir na base de dados o artista  com equipa : "
							+ itemsArtist.getTitle());
			ContentValues values = new ContentValues();
			values.put(TABLE_ARTISTS.ID, itemsArtist.getId());
			values.put(TABLE_ARTISTS.TITLE, itemsArtist.getTitle());
			values.put(TABLE_ARTISTS.SUB_TITLE, itemsArtist.getSubtitle());
			values.put(TABLE_ARTISTS.DESCRIPTION, itemsArtist.getDescription());
			values.put(TABLE_ARTISTS.URL, itemsArtist.getUrl());
			values.put(TABLE_ARTISTS.IMAGELINK, itemsArtist.getImagelink());
			values.put(TABLE_ARTISTS.THUMBNAIL, itemsArtist.getThumbnail());

			d = db.insert(TABLE_ARTISTS.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;

	}

	/**
	 * No ORDER BY clause, so rows come back in SQLite's default order. LAST_UPDT is not copied
	 * into the item, and if an exception is thrown mid-loop, the rows already added are still
	 * returned.
	 */
	public List<ItemAgenda> getAgenda() {
		List<ItemAgenda> itemsAgenda = new ArrayList<ItemAgenda>();
		try {

			String selectQuery = SELECTALL + TABLE_AGENDA.TABLE_NAME;

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.rawQuery(selectQuery, null);

			// moveToFirst is false for an empty table, so the do/while body runs only when there
			// is at least one row; otherwise the empty list is returned.
			if (c.moveToFirst()) {
				do {
					ItemAgenda map = new ItemAgenda();
					map.setTitle(c.getString(c.getColumnIndex("title")));
					map.setId(c.getString(c.getColumnIndex("id")));
					map
							.setDescription(c.getString(c
									.getColumnIndex("description")));
					map.setData(c.getString(c.getColumnIndex("date")));
					map.setTime(c.getString(c.getColumnIndex("hour")));
					itemsAgenda.add(map);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsAgenda;
	}

	public List<ItemNew> getNews() {
		List<ItemNew> itemsNews = new ArrayList<ItemNew>();
		try {

			// LAST_UPDT is declared DATETIME but holds text, so DESC compares strings. That gives
			// newest first only when every value has the same zero-padded shape.
			String selectQuery = SELECTALL + TABLE_NEWS.TABLE_NAME + ORDERBY
					+ TABLE_NEWS.LAST_UPDT + DESC;

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(selectQuery, null);
			if (c.moveToFirst()) {
				do {
					ItemNew map = new ItemNew();
					map.setId(c.getString(c.getColumnIndex("id")));
					map.setTitle(c.getString(c.getColumnIndex("title")));
					map.setSubtitle(c.getString(c.getColumnIndex("sub_title")));
					map.setDescription(c.getString(c
							.getColumnIndex("description")));
					map.setUrl(c.getString(c.getColumnIndex("url")));
					map.setImagelink(c.getString(c.getColumnIndex("imagelink")));
					map.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
					// The flag comes back as the stored text, "true" or "false", for the item to
					// interpret.
					map.setRead(c.getString(c.getColumnIndex("read")));

					itemsNews.add(map);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsNews;
	}

	/**
	 * Returns a blank ItemNew, never null, when no row matches. With duplicate ids the loop
	 * overwrites the same object, so the last matching row wins. A null newId becomes the text
	 * "null" through String.valueOf and matches only a row holding that text.
	 */
	public ItemNew getOneNew(String newId) {

		ItemNew map = new ItemNew();
		try {

			String selectQuery = SELECTALL + TABLE_NEWS.TABLE_NAME + WHERE
					+ TABLE_NEWS.ID + " = ?";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(selectQuery,
					new String[] { String.valueOf(newId) });
			if (c.moveToFirst()) {
				do {

					map.setId(c.getString(c.getColumnIndex("id")));
					map.setTitle(c.getString(c.getColumnIndex("title")));
					map.setSubtitle(c.getString(c.getColumnIndex("sub_title")));
					map.setDescription(c.getString(c
							.getColumnIndex("description")));
					map.setUrl(c.getString(c.getColumnIndex("url")));
					map.setImagelink(c.getString(c.getColumnIndex("imagelink")));
					map.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
					map.setRead(c.getString(c.getColumnIndex("read")));

				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public List<ItemInfo> getInfo(String theme) {
		String selectQuery;

		List<ItemInfo> itemsInfo = new ArrayList<ItemInfo>();
		try {
			// Only the Provas theme is sorted, by title in ascending order. That uses SQLite's
			// default binary collation, so uppercase letters sort before lowercase ones. Other
			// themes come back in no fixed order, and a null theme throws at equals, which is
			// caught and gives an empty list.
			if (theme.equals("Provas")) {
				selectQuery = SELECTALL + TABLE_INFO.TABLE_NAME + WHERE
						+ TABLE_INFO.THEME + " = ?"
						+ ORDERBY + TABLE_INFO.TITLE + ASC;
			} else {
				selectQuery = SELECTALL + TABLE_INFO.TABLE_NAME + WHERE
						+ TABLE_INFO.THEME + " = ?";
			}

			SQLiteDatabase db = this.getReadableDatabase();

			// The theme is passed as a bound argument, so quotes inside it cannot change the query
			// text.
			Cursor c = db.rawQuery(selectQuery, new String[] { theme });

			if (c.moveToFirst()) {
				do {
					ItemInfo map = new ItemInfo();
					map.setTitle(c.getString(c.getColumnIndex("title")));
					map.setId(c.getString(c.getColumnIndex("id")));
					map
							.setDescription(c.getString(c
									.getColumnIndex("description")));
					map.setUrl(c.getString(c.getColumnIndex("url")));
					// Reads the image column, which is where insertItemInfo stores getImageLink.
					map.setImageLink(c.getString(c.getColumnIndex("image")));
					map.setTheme(c.getString(c.getColumnIndex("theme")));
					map.setSubcategory(c.getString(c
							.getColumnIndex("subcategory")));
					map.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));

					itemsInfo.add(map);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsInfo;
	}

	/**
	 * Returns every participant unordered, or an empty list when the table is empty or the query
	 * throws.
	 */
	public List<ItemParticipants> getParticipants() {
		List<ItemParticipants> itemsParticipants = new ArrayList<ItemParticipants>();
		try {

			String selectQuery = SELECTALL + TABLE_PARTICIPANTS.TABLE_NAME;

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.rawQuery(selectQuery, null);

			if (c.moveToFirst()) {
				do {
					ItemParticipants map = new ItemParticipants();
					map.setDorsal(c.getString(c.getColumnIndex("dorsal")));
					map.setName(c.getString(c.getColumnIndex("name")));
					map.setBi(c.getString(c.getColumnIndex("bi")));
					map.setTime(c.getString(c.getColumnIndex("time")));
					map.setTeam(c.getString(c.getColumnIndex("team")));
					map.setBox(c.getString(c.getColumnIndex("box")));
					map.setClassification(c.getString(c
							.getColumnIndex("classification")));
					itemsParticipants.add(map);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsParticipants;
	}

	/**
	 * Returns every user unordered. Team is read from team_name to match TABLE_USERS.TEAM.
	 */
	public List<ItemUsers> getUsers() {
		List<ItemUsers> itemsUsers = new ArrayList<ItemUsers>();
		try {

			String selectQuery = SELECTALL + TABLE_USERS.TABLE_NAME;

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.rawQuery(selectQuery, null);

			if (c.moveToFirst()) {
				do {
					ItemUsers map = new ItemUsers();
					map.setDorsal(c.getString(c.getColumnIndex("dorsal")));
					map.setName(c.getString(c.getColumnIndex("name")));
					map.setId(c.getString(c.getColumnIndex("id")));
					map.setTime(c.getString(c.getColumnIndex("time")));
					map.setClassification(c.getString(c
							.getColumnIndex("classification")));
					map.setBox(c.getString(c.getColumnIndex("box")));
					map.setTeam(c.getString(c.getColumnIndex("team_name")));
					itemsUsers.add(map);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsUsers;
	}

	/**
	 * Returns every point unordered, with coordinates as the stored strings.
	 */
	public List<ItemPoint> getPoints() {
		List<ItemPoint> itemsPoints = new ArrayList<ItemPoint>();
		try {

			String selectQuery = SELECTALL + TABLE_POINTS.TABLE_NAME;

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.rawQuery(selectQuery, null);

			if (c.moveToFirst()) {
				do {
					ItemPoint map = new ItemPoint();

					map.setLatitude(c.getString(c.getColumnIndex("latitude")));
					map.setLongitude(c.getString(c.getColumnIndex("longitude")));
					map
							.setDescricao(c.getString(c
									.getColumnIndex("descricao")));
					map.setImageLink(c.getString(c.getColumnIndex("imagelink")));
					map.setUrl(c.getString(c.getColumnIndex("url")));

					itemsPoints.add(map);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsPoints;
	}

	/**
	 * Only the first matching row is read, even when the id is duplicated. A blank ItemUsers,
	 * never null, is returned when nothing matches, and the two logs after the try then report
	 * whatever that blank item holds.
	 */
	public ItemUsers getUsersById(String userId) {
		ItemUsers itemsUser = new ItemUsers();
		try {
			String selectQuery = SELECTALL + TABLE_USERS.TABLE_NAME + WHERE
					+ TABLE_USERS.ID + " = ?";

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.rawQuery(selectQuery,
					new String[] { String.valueOf(userId) });

			if (c.moveToFirst()) {
				Log.w("ListPeopleBase", "Fui buscar o cursor : " + c);
				Log.w("ListPeopleBase",
						"Fui buscar o cursor : "
								+ c.getString(c.getColumnIndex("team_name")));
				itemsUser.setDorsal(c.getString(c.getColumnIndex("dorsal")));
				itemsUser.setName(c.getString(c.getColumnIndex("name")));
				itemsUser.setId(c.getString(c.getColumnIndex("id")));
				itemsUser.setTime(c.getString(c.getColumnIndex("time")));
				itemsUser.setClassification(c.getString(c
						.getColumnIndex("classification")));
				itemsUser.setBox(c.getString(c.getColumnIndex("box")));
				itemsUser.setTeam(c.getString(c.getColumnIndex("team_name")));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.w("ListPeopleBase", "Fui buscar o user : " + itemsUser.getName());
		Log.w("ListPeopleBase",
				"Fui buscar o user com equipa : " + itemsUser.getTeam());
		return itemsUser;
	}

	/**
	 * Returns every stored artist unordered, duplicates included, since setArtists and
	 * insertItemArtist never remove rows.
	 */
	public List<ItemArtist> getArtists() {
		List<ItemArtist> itemsArtist = new ArrayList<ItemArtist>();
		try {
			Log.w("Artist", "Vou buscar na base de dados os artistas todos");
			String selectQuery = SELECTALL + TABLE_ARTISTS.TABLE_NAME;

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.rawQuery(selectQuery, null);

			if (c.moveToFirst()) {
				do {
					ItemArtist map = new ItemArtist();

					map.setId(c.getString(c.getColumnIndex("id")));
					map.setTitle(c.getString(c.getColumnIndex("title")));
					map.setSubtitle(c.getString(c.getColumnIndex("sub_title")));
					map.setDescription(c.getString(c
							.getColumnIndex("description")));
					map.setUrl(c.getString(c.getColumnIndex("url")));
					map.setImagelink(c.getString(c.getColumnIndex("imagelink")));
					map.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
					itemsArtist.add(map);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsArtist;
	}

	// // SETS //

	public void setAgenda(List<ItemAgenda> itemsAgenda) {
		// An empty list returns before the drop, so the stored agenda is kept, while any non-empty
		// list replaces the whole table. For example, a list of three items drops the table,
		// recreates it and calls insertItemAgenda three times, each row getting a fresh LAST_UPDT.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (itemsAgenda.size() > 0) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENDA.TABLE_NAME);
				db.execSQL(CREATE_TABLE_AGENDA);
			} else
				return;

			Log.w("SetAgenda : ", "Tamanho da resposta : " + itemsAgenda.size());

			for (int i = 0; i < itemsAgenda.size(); i++) {
				insertItemAgenda(itemsAgenda.get(i));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites every row whose id equals the item's id and refreshes LAST_UPDT. If no row has that
	 * id, nothing changes and no row is added, so new ids need insertItemAgenda.
	 */
	public void setUpdateAgendaRow(ItemAgenda itemsAgenda) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TABLE_AGENDA.ID, itemsAgenda.getId());
			values.put(TABLE_AGENDA.TITLE, itemsAgenda.getTitle());
			values.put(TABLE_AGENDA.DESCRIPTION, itemsAgenda.getDescription());
			values.put(TABLE_AGENDA.LAST_UPDT, getDateTime());
			values.put(TABLE_AGENDA.HOUR, itemsAgenda.getTime());
			values.put(TABLE_AGENDA.DATA, itemsAgenda.getData());

			// updating row
			db.update(TABLE_AGENDA.TABLE_NAME, values, TABLE_AGENDA.ID + " = ?",
					new String[] { String.valueOf(itemsAgenda.getId()) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike setAgenda, an empty list still clears the news table. Read flags are not carried
	 * over, because every reinserted row starts as "false".
	 */
	public void setNews(List<ItemNew> itemsNews) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			// The drop happens before any insert. insertItemNews catches its own failures, so a row
			// that fails is left out and the rest are still inserted.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS.TABLE_NAME);
			db.execSQL(CREATE_TABLE_NEWS);
			for (int i = 0; i < itemsNews.size(); i++) {
				insertItemNews(itemsNews.get(i));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets READ to "false" for every row with this id and leaves LAST_UPDT untouched, so the row
	 * keeps its place in getNews order. The logged count is 0 when no row has the id.
	 */
	public void setUpdateNewRow(ItemNew itemsNews) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TABLE_NEWS.ID, itemsNews.getId());
			values.put(TABLE_NEWS.TITLE, itemsNews.getTitle());
			values.put(TABLE_NEWS.SUB_TITLE, itemsNews.getSubtitle());
			values.put(TABLE_NEWS.DESCRIPTION, itemsNews.getDescription());
			values.put(TABLE_NEWS.URL, itemsNews.getUrl());
			values.put(TABLE_NEWS.IMAGELINK, itemsNews.getImagelink());
			values.put(TABLE_NEWS.THUMBNAIL, itemsNews.getThumbnail());
			values.put(TABLE_NEWS.READ, "false");

			// updating row
			int x = db.update(TABLE_NEWS.TABLE_NAME, values, TABLE_NEWS.ID + " = ?",
					new String[] { String.valueOf(itemsNews.getId()) });
			Log.w("NewsUpdate", "Numero de linhas afetadas pelo update : " + x);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same columns as setUpdateNewRow but marks the row read with "true". It likewise
	 * leaves LAST_UPDT, and so the row's position in getNews order, unchanged.
	 */
	public void setUpdateNewRowAndRead(ItemNew itemsNews) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TABLE_NEWS.ID, itemsNews.getId());
			values.put(TABLE_NEWS.TITLE, itemsNews.getTitle());
			values.put(TABLE_NEWS.SUB_TITLE, itemsNews.getSubtitle());
			values.put(TABLE_NEWS.DESCRIPTION, itemsNews.getDescription());
			values.put(TABLE_NEWS.URL, itemsNews.getUrl());
			values.put(TABLE_NEWS.IMAGELINK, itemsNews.getImagelink());
			values.put(TABLE_NEWS.THUMBNAIL, itemsNews.getThumbnail());
			values.put(TABLE_NEWS.READ, "true");

			// updating row
			int x = db.update(TABLE_NEWS.TABLE_NAME, values, TABLE_NEWS.ID + " = ?",
					new String[] { String.valueOf(itemsNews.getId()) });
			Log.w("NewsUpdate", "Numero de linhas afetadas pelo update : " + x);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The test count <= 1 && count != 0 holds only for a count of 1. No match gives false, and so
	 * do two rows with the same id, after which this method keeps returning false for that id.
	 * There is no try/catch, so a database error reaches the caller.
	 */
	public boolean searchAgendaRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_AGENDA.TABLE_NAME
				+ " where " + TABLE_AGENDA.ID + "=?",
				new String[] { String.valueOf(id) });
		Log.w("AgendaSearch", "Numero de linhas devolvidas pelo search : "
				+ cursor.getCount());
		int count = cursor.getCount();
		cursor.close();
		if (count <= 1 && count != 0)
			return true;
		else
			return false;
	}

	/**
	 * Same one-match rule as searchAgendaRow, applied to the info table's id column. Errors are
	 * not caught.
	 */
	public boolean searchInfoRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_INFO.TABLE_NAME
				+ " where " + TABLE_INFO.ID + "=?",
				new String[] { String.valueOf(id) });
		Log.w("InfoSearch", "Numero de linhas devolvidas pelo search : "
				+ cursor.getCount());
		int count = cursor.getCount();
		cursor.close();
		if (count <= 1 && count != 0)
			return true;
		else
			return false;
	}

	/**
	 * Same one-match rule as searchAgendaRow. Because setArtists appends, a repeated id makes this
	 * return false.
	 */
	public boolean searchArtistRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_ARTISTS.TABLE_NAME
				+ " where " + TABLE_ARTISTS.ID + "=?",
				new String[] { String.valueOf(id) });
		Log.w("ArtistSearch", "Numero de linhas devolvidas pelo search : "
				+ cursor.getCount());
		int count = cursor.getCount();
		cursor.close();
		if (count <= 1 && count != 0)
			return true;
		else
			return false;
	}

	/**
	 * Same one-match rule as searchAgendaRow, on the news table. Errors are not caught.
	 */
	public boolean searchNewRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_NEWS.TABLE_NAME
				+ " where " + TABLE_NEWS.ID + "=?",
				new String[] { String.valueOf(id) });
		Log.w("NewsSearch", "Numero de linhas devolvidas pelo search : "
				+ cursor.getCount());
		int count = cursor.getCount();
		cursor.close();
		if (count <= 1 && count != 0)
			return true;
		else
			return false;
	}

	/**
	 * Replaces the info rows of every theme at once. An empty list still clears the table, unlike
	 * setAgenda.
	 */
	public void setInfo(List<ItemInfo> itemsInfo) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO.TABLE_NAME);
			db.execSQL(CREATE_TABLE_INFO);
			for (int i = 0; i < itemsInfo.size(); i++) {
				insertItemInfo(itemsInfo.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * THUMBNAIL is not among the values, so update keeps each matched row's thumbnail while
	 * refreshing LAST_UPDT and the other columns.
	 */
	public void setUpdateInfoRow(ItemInfo itemsInfo) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TABLE_INFO.TITLE, itemsInfo.getTitle());
			values.put(TABLE_INFO.ID, itemsInfo.getId());
			values.put(TABLE_INFO.DESCRIPTION, itemsInfo.getDescription());
			values.put(TABLE_INFO.URL, itemsInfo.getUrl());
			values.put(TABLE_INFO.IMAGELINK, itemsInfo.getImageLink());
			values.put(TABLE_INFO.THEME, itemsInfo.getTheme());
			values.put(TABLE_INFO.LAST_UPDT, getDateTime());
			values.put(TABLE_INFO.SUBCATEGORY, itemsInfo.getSubcategory());

			// updating row
			db.update(TABLE_INFO.TABLE_NAME, values, TABLE_INFO.ID + " = ?",
					new String[] { String.valueOf(itemsInfo.getId()) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the rows of the first item's theme, then inserts every item, so the list is
	 * expected to share one theme. Items of any other theme are added beside that theme's old
	 * rows. An empty list throws IndexOutOfBoundsException at get(0), which is caught, and nothing
	 * changes.
	 */
	public void setInfoByTheme(List<ItemInfo> itemsInfo) {
		try {
			Log.w("itemInfo", "setInfoByTheme");
			SQLiteDatabase db = this.getWritableDatabase();
			String theme = itemsInfo.get(0).getTheme();
			db.delete(TABLE_INFO.TABLE_NAME, TABLE_INFO.THEME + "= ?",
					new String[] { theme });
			Log.w("itemInfo setInfoByTheme", "Apaguei tudo do theme " + theme);
			for (int i = 0; i < itemsInfo.size(); i++) {
				insertItemInfo(itemsInfo.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drop-and-recreate replace, as in setNews. An empty list leaves an empty participants table.
	 */
	public void setParticipants(List<ItemParticipants> itemsParticipants) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARTICIPANTS.TABLE_NAME);
			db.execSQL(CREATE_TABLE_PARTICIPANTS);
			for (int i = 0; i < itemsParticipants.size(); i++) {
				insertItemParticipants(itemsParticipants.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drop-and-recreate replace of the users table. Each insert logs the user before writing it.
	 */
	public void setUsers(List<ItemUsers> itemsUsers) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS.TABLE_NAME);
			db.execSQL(CREATE_TABLE_USERS);
			for (int i = 0; i < itemsUsers.size(); i++) {
				insertItemUsers(itemsUsers.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drop-and-recreate replace of the points table. An empty list leaves no points stored.
	 */
	public void setPoints(List<ItemPoint> itemsPoints) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS.TABLE_NAME);
			db.execSQL(CREATE_TABLE_POINTS);
			for (int i = 0; i < itemsPoints.size(); i++) {
				insertItemPoint(itemsPoints.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setArtists(List<ItemArtist> itemsArtist) {
		try {
			// Only opens the database: the artists table is not cleared, so each call appends to
			// what is stored. onDeleteArtists empties the table first when a full replacement is
			// wanted.
			getWritableDatabase();
			for (int i = 0; i < itemsArtist.size(); i++) {
				insertItemArtist(itemsArtist.get(i));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every row with this id, so duplicates go together. The number of removed rows is
	 * logged, not returned, and exceptions are not caught here.
	 */
	public void deleteAgendaRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selection = TABLE_AGENDA.ID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };

		int i = db.delete(TABLE_AGENDA.TABLE_NAME, selection, selectionArgs);
		Log.w("Backoffice", "Numero de linhas apagadas Tabela Agenda : " + i);
	}

	/**
	 * Same as deleteAgendaRow, on the artists table. This also removes every duplicate that
	 * setArtists may have added for the id.
	 */
	public void deleteArtistaRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selection = TABLE_ARTISTS.ID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };

		int i = db.delete(TABLE_ARTISTS.TABLE_NAME, selection, selectionArgs);
		Log.w("Backoffice", "Numero de linhas apagadas Tabela Artistas : " + i);
	}

	/**
	 * Same as deleteAgendaRow, on the info table, whatever the row's theme.
	 */
	public void deleteInfoRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selection = TABLE_INFO.ID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };
		int i = db.delete(TABLE_INFO.TABLE_NAME, selection, selectionArgs);
		Log.w("Backoffice", "Numero de linhas apagadas Tabela Info : " + i);
	}

	/**
	 * Same as deleteAgendaRow, on the news table.
	 */
	public void deleteNewRow(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selection = TABLE_NEWS.ID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };
		int i = db.delete(TABLE_NEWS.TABLE_NAME, selection, selectionArgs);
		Log.w("Backoffice", "Numero de linhas apagadas Tabela News : " + i);
	}

	/**
	 * Same delete as the first step of setInfoByTheme, with nothing inserted afterwards. A theme
	 * with no rows deletes nothing, and errors reach the caller.
	 */
	public void deleteInfoByTheme(String theme) {
		Log.w("itemInfo", "setInfoByTheme");
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_INFO.TABLE_NAME, TABLE_INFO.THEME + "= ?",
				new String[] { theme });
	}

	/**
	 * Unlike deleteAgendaRow, this drops and rebuilds the whole table, leaving it empty. Errors
	 * are not caught.
	 */
	public void deleteAgenda() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENDA.TABLE_NAME);
		db.execSQL(CREATE_TABLE_AGENDA);
	}

	/**
	 * Drops and rebuilds the news table, leaving it empty, with errors reaching the caller.
	 */
	public void deleteNews() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS.TABLE_NAME);
		db.execSQL(CREATE_TABLE_NEWS);
	}

	private String getDateTime() {
		// Formats the current local time as yyyy-MM-dd HH:mm:ss, a fixed-width string with every
		// field zero-padded. A new SimpleDateFormat is built on each call because that class is
		// not thread-safe to share.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

}
