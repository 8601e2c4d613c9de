/*
 * Starts the stub servers and MainActivity as the device would, lets the background requests run,
 * then renders the window into target/start-screen.png and prints the texts it shows. The
 * qualifier sets a 320 by 533 dp portrait hdpi screen, which at 1.5 pixels per dp is 480 by 800
 * pixels, the size used for the bitmap. The decor view is measured and laid out by hand at that
 * exact size before drawing, so the picture does not depend on any earlier layout pass. Texts from
 * a dialog still showing are appended after a separator.
 */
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

		// Allows the launch's requests a longer settle than the tests use before the screen is
		// captured.
		TestSupport.settle(activity, 2000);

		View decor = activity.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect on the file.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Screen written to " + png.getPath() + "; texts shown:");
		StringBuilder texts = new StringBuilder();
		texts.append(TestSupport.texts(decor));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is included only while it is still showing; a dismissed one would
		// print stale texts.
		if (dialog != null && dialog.isShowing()) {
			texts.append("-- dialog --\n");
			texts.append(TestSupport.texts(dialog.getWindow().getDecorView()));
		}
		System.out.print(texts);
	}
}
