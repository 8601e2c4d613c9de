package pt.aldalor.circuitointernacionalvilareal2014;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start program (mvn -Pstart test; not part of the tests): runs the stub servers and
 * MainActivity as its host would, lets its background requests finish, then writes
 * target/start-screen.png and prints the texts shown. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class Start {

	@Test
	public void start() throws Exception {
		StubServers.ensureStarted();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Run the main looper until the database, the preferences and the screen stay unchanged for 2 s (at most 20 s).
		long end = System.currentTimeMillis() + 20000, quietSince = 0;
		String last = null;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			String now = snapshot(activity);
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= 2000) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Screen written to " + png.getPath() + "; texts shown:");
		StringBuilder texts = new StringBuilder();
		texts(decor, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.append("-- dialog --\n");
			texts(dialog.getWindow().getDecorView(), texts);
		}
		System.out.print(texts);
	}

	private static String snapshot(Activity activity) {
		StringBuilder s = new StringBuilder(activity.getSharedPreferences("MKMakinas", 0).getAll().toString());
		for (String name : activity.databaseList()) {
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
				Cursor count = db.rawQuery("SELECT COUNT(*) FROM \"" + tables.getString(0) + "\"", null);
				count.moveToFirst();
				s.append(' ').append(tables.getString(0)).append('=').append(count.getInt(0));
				count.close();
			}
			tables.close();
			db.close();
		} catch (RuntimeException e) {
			s.append(" busy");
		}
		return s.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				out.append(view.getClass().getSimpleName()).append(": ").append(text.toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
