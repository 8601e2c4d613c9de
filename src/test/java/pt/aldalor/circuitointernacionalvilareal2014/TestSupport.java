/*
 * Runs Robolectric's main looper in a loop until the app's background work has finished. settle
 * polls a snapshot made of the "MKMakinas" preferences, the table row counts of each database and
 * the visible texts. It stops once the snapshot has stayed the same for a quiet period, or after
 * 20 s. startApp, open and next each act and then settle, so callers see the finished result.
 * waitUntil polls a condition instead and fails on timeout.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What the tests and the start program share: running the main looper while the app's
 * background requests go on, and starting the app or the activity it asked for.
 */
public final class TestSupport {

	private TestSupport() {}

	/** Runs the main looper until the preferences, the database and the screen stay the same for 1 s (at most 20 s). */
	public static void settle(Activity activity) {
		settle(activity, 1000);
	}

	static void settle(Activity activity, long quietMs) {
		// Both times start now. The 20 s cap holds whatever quietMs is, and reaching it ends the
		// wait without an error, unlike waitUntil.
		long end = System.currentTimeMillis() + 20000, quietSince = System.currentTimeMillis();
		// Because last starts as null, the first snapshot always counts as a change and starts the
		// quiet clock.
		String last = null;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = snapshot(activity);
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMs) {
				break;
			}
			// The pause lets the app's background threads progress between polls, so quiet is
			// measured in steps of about 50 ms.
			sleep(50);
		}
		// Runs whatever was posted to the main looper during the last pause.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked on the test thread after the looper has idled; an exception thrown by the
			// condition ends the wait and is passed on.
			if (condition.call())
				return;
			sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Starts the stub servers and the app as its launcher would, and lets its first sync finish. */
	public static MainActivity startApp() {
		StubServers.ensureStarted();
		// setup() creates, starts and resumes the activity and makes it visible.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(main);
		return main;
	}

	/** Clicks a menu entry of the app and returns the screen it shows in the main layout. */
	public static Fragment open(MainActivity main, int menuButton) {
		// The menu button must be in the current view hierarchy; otherwise findViewById gives null
		// and the click throws.
		main.findViewById(menuButton).performClick();
		settle(main);
		// If the click did not replace the screen, this is whatever fragment was already in the
		// main layout.
		return main.getSupportFragmentManager().findFragmentById(R.id.layout_main);
	}

	/** Creates, starts and resumes the activity that the given one asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Robolectric's getNextStartedActivity takes the intent off the queue, so each started
		// activity can be claimed only once; it is null when nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
		// The intent is passed on so the new activity sees its extras.
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		settle(activity);
		return activity;
	}

	/** The phone loses its network. */
	public static void offline(Context context) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static String prefs(Context context, String key) {
		// Reads the app's "MKMakinas" file in private mode; a stored int 3 comes back as "3", and
		// a missing key gives null.
		Object value = context.getSharedPreferences("MKMakinas", 0).getAll().get(key);
		return value == null ? null : value.toString();
	}

	/** The texts of the visible TextViews below the view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	static void texts(View view, StringBuilder out) {
		// isShown is false when the view or any of its ancestors is hidden, so a whole hidden
		// subtree is skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are skipped. Buttons are TextViews too, so a button gives a line such as
			// "Button: OK".
			if (text != null && text.toString().trim().length() > 0)
				out.append(view.getClass().getSimpleName()).append(": ").append(text.toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	private static String snapshot(Activity activity) {
		StringBuilder s = new StringBuilder(activity.getSharedPreferences("MKMakinas", 0).getAll().toString());
		for (String name : activity.databaseList()) {
			// SQLite's side files are listed next to each database but are not databases, so they
			// are not opened.
			if (!name.endsWith("-journal") && !name.endsWith("-wal") && !name.endsWith("-shm"))
				s.append(name).append(rowCounts(activity.getDatabasePath(name).getPath()));
		}
		texts(activity.getWindow().getDecorView(), s);
		return s.toString();
	}

	private static String rowCounts(String path) {
		StringBuilder s = new StringBuilder();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
			while (tables.moveToNext()) {
				// The table name is quoted, so names holding spaces or keywords still count.
				Cursor count = db.rawQuery("SELECT COUNT(*) FROM \"" + tables.getString(0) + "\"", null);
				count.moveToFirst();
				s.append(' ').append(tables.getString(0)).append('=').append(count.getInt(0));
				count.close();
			}
			tables.close();
			db.close();
		} catch (RuntimeException e) {
			// A database that cannot be read, for example while it is being written, shows as
			// "busy"; when that appears or goes the snapshot changes, so settle keeps waiting.
			s.append(" busy");
		}
		return s.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
