/*
 * Drives the photo, gallery and Instagram-detail screens under Robolectric, with the camera
 * replaced by DeviceCamera, whose static switches each test sets before building a screen.
 * device() resets those switches before every test and builds the JPEG the camera returns from a
 * red-left, blue-right bitmap. It also registers a back-facing camera and an accelerometer. Tests
 * click through screens with TestSupport, count the files in the pictures folder, and sample the
 * shown bitmap's pixels with assertPicture and assertColor, which allow for JPEG drift. The
 * watermark FotoActivity chose is read back from its log, and the Instagram tests write their
 * JPEGs into the app's files dir and pass file URIs in the intent.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import pt.aldalor.circuitointernacionalvilareal2014.foto.FotoActivity;
import pt.aldalor.circuitointernacionalvilareal2014.foto.ImageGridActivity;
import pt.aldalor.circuitointernacionalvilareal2014.foto.ShowOnePictureActivity;
import pt.aldalor.circuitointernacionalvilareal2014.instagram.Comment;
import pt.aldalor.circuitointernacionalvilareal2014.instagram.InstagramImage;
import pt.aldalor.circuitointernacionalvilareal2014.instagram.InstagramImageDetail;

/**
 * Jobs 21 (camera), 22 (gallery) and 23 (Instagram picture). The device's camera is Robolectric's,
 * taking 640x400 JPEGs whose left half is red and right half blue. Pixels need the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FotoTest.DeviceCamera.class)
public class FotoTest {

	/**
	 * Robolectric's camera, delivering the given JPEG (late: when the test runs pending), and refusing a
	 * shot while one is taken; it can also be missing or fail to take its settings.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Bytes handed to every jpeg callback; device() sets them to a 640x400 JPEG, so every
		 * in-app shot comes back at that size unless a test replaces them.
		 */
		static byte[] jpeg;
		/**
		 * Static, so shared by every camera instance and left over between tests until device()
		 * clears them: missing makes open throw, failing makes setParameters throw, late holds the
		 * jpeg callback in pending instead of running it.
		 */
		static boolean missing, failing, late;
		/**
		 * Non-null from takePicture until its callback runs; while it is set, a second takePicture
		 * throws as a busy camera would.
		 */
		static Runnable pending;
		/**
		 * The real Camera behind this shadow, passed back to the jpeg callback as the camera that
		 * took the shot.
		 */
		@RealObject Camera camera;

		@Implementation
		protected static Camera open(int id) {
			// Thrown from open, so FotoActivity takes its no-camera path (the toast and a capture
			// button that starts nothing).
			if (missing)
				throw new RuntimeException("Fail to connect to camera service");
			Camera camera = ShadowCamera.open(id);
			// Keeps the reported picture size in step with the 640x400 JPEG that takePicture
			// delivers.
			camera.getParameters().setPictureSize(640, 400);
			return camera;
		}

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			// With failing set the camera opens but refuses its settings; the fallback test
			// expects the screen then to offer the system camera app.
			if (failing)
				throw new RuntimeException("setParameters failed");
			super.setParameters(params);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpg) {
			// A second shot asked for before the first is delivered fails loudly, so a test
			// catches any double capture.
			if (pending != null)
				throw new RuntimeException("takePicture failed");
			pending = new Runnable() {
				public void run() {
					// Cleared before the callback runs, so code inside the callback may take
					// another picture without tripping the busy check.
					pending = null;
					jpg.onPictureTaken(jpeg, camera);
				}
			};
			// When late is off the callback runs inside takePicture, so a capture click delivers
			// its shot before performClick returns.
			if (!late)
				pending.run();
		}
	}

	/**
	 * Application context used for the pictures folder name, the sensor service and the files dir
	 * of the Instagram tests.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		// The switches are static and would otherwise carry a late, missing or failing camera over
		// from an earlier test.
		DeviceCamera.missing = DeviceCamera.failing = DeviceCamera.late = false;
		DeviceCamera.pending = null;
		// Half red, half blue, so mirroring swaps the sides and a quarter turn puts red on top,
		// and the pixel checks can tell each case apart.
		DeviceCamera.jpeg = compress(halves(640, 400), Bitmap.CompressFormat.JPEG);
		// Camera id 0 faces back unless a test registers it again with camera().
		camera(Camera.CameraInfo.CAMERA_FACING_BACK);
		// Gives the device an accelerometer, so the activity can find one and listen to the
		// readings shoot() sends.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void aShotIsSavedAsAJpegInThePicturesFolderAndShown() {
		MainActivity main = TestSupport.startApp();
		main.findViewById(R.id.menu_foto).performClick();
		FotoActivity foto = TestSupport.next(main, FotoActivity.class);
		foto.findViewById(R.id.button_capture).performClick();
		ShowOnePictureActivity shown = TestSupport.next(foto, ShowOnePictureActivity.class);

		// One capture writes exactly one file, named IMG_ followed by 8 digits, an underscore, 6
		// digits and .jpg.
		File[] saved = folder().listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// The viewer must be handed the path of the file just saved, not some other picture.
		assertEquals(saved[0].getPath(), shown.getIntent().getStringExtra("PICTURE PATH"));
		assertTrue(isJpeg(saved[0]));
		// the back camera's shot as taken, with the watermark for its 640 px width (watermark_1, 24 px wide)
		assertPicture(shown, 640, 400, Color.RED, Color.BLUE);
		assertEquals(Arrays.asList(24), watermarkWidths());
	}

	@Test
	public void aSecondTapWhileTheShotIsTakenIsIgnored() {
		// The shot stays pending, so the second tap below lands while the first capture is still
		// in progress.
		DeviceCamera.late = true;
		FotoActivity foto = Robolectric.buildActivity(FotoActivity.class).setup().get();
		// tap rather than performClick: a capture button disabled during the shot ignores a real
		// touch, whereas performClick would click it anyway.
		tap(foto.findViewById(R.id.button_capture));
		tap(foto.findViewById(R.id.button_capture));
		// Delivers the single held shot; had the second tap reached takePicture, the shadow would
		// already have thrown.
		DeviceCamera.pending.run();
		assertPicture(TestSupport.next(foto, ShowOnePictureActivity.class), 640, 400, Color.RED, Color.BLUE);
		// One file only: the second tap produced no second shot.
		assertEquals(1, folder().listFiles().length);
	}

	@Test
	public void theGalleryListsTheShotsOfThePicturesFolderAndOpensOne() throws Exception {
		// Takes one shot with no sensor reading; its saved path is what the gallery cell must open
		// later.
		String path = shoot(null).getIntent().getStringExtra("PICTURE PATH");
		MainActivity main = TestSupport.startApp();
		main.findViewById(R.id.menu_galeria).performClick();
		ImageGridActivity gallery = TestSupport.next(main, ImageGridActivity.class);

		final GridView grid = (GridView) gallery.findViewById(R.id.image_grid);
		assertEquals(1, grid.getAdapter().getCount());
		// Thumbnails load off the click, so the test polls until the one cell holds a bitmap with
		// the shot's 8:5 shape; for 640x400, 640*5 = 3200 = 400*8.
		TestSupport.waitUntil("the shot in the grid", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == 1 && bitmap(grid.getChildAt(0)) != null && bitmap(grid.getChildAt(0)).getWidth() * 5 == bitmap(grid.getChildAt(0)).getHeight() * 8;
			}
		});
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShowOnePictureActivity shown = TestSupport.next(gallery, ShowOnePictureActivity.class);
		assertEquals(path, shown.getIntent().getStringExtra("PICTURE PATH"));
		assertPicture(shown, 640, 400, Color.RED, Color.BLUE);
	}

	@Test
	public void frontShotsAreMirroredAndPortraitShotsTurnedWithTheWatermarkOfTheirWidth() {
		// A front camera's shot comes back mirrored, so blue is expected on the left and red on
		// the right.
		camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		assertPicture(shoot(null), 640, 400, Color.BLUE, Color.RED);

		camera(Camera.CameraInfo.CAMERA_FACING_BACK);
		// Gravity along Y means the phone is held upright; the saved shot is then turned into
		// portrait, 400 wide by 640 high.
		ShowOnePictureActivity portrait = shoot(new float[] { 0f, SensorManager.GRAVITY_EARTH, 0f });
		// turned a quarter clockwise: the left (red) half on top
		Bitmap picture = assertSize(portrait, 400, 640);
		// Sampled at mid-width near the top and the bottom of the 640 px height, clear of the
		// watermark at the top left.
		assertColor(Color.RED, picture.getPixel(200, 20));
		assertColor(Color.BLUE, picture.getPixel(200, 620));
		// 640 px wide: watermark_1 (24 px); 400 px wide: watermark_0 (16 px)
		assertEquals(Arrays.asList(24, 16), watermarkWidths());
		// Two captures, two files, whatever the facing or the turn.
		assertEquals(2, folder().listFiles().length);
	}

	@Test
	public void withoutACameraTheNoticeShowsAndAFailingOneHandsOverToTheSystemCameraApp() {
		// No camera: the notice appears on start, and a capture click must start no other
		// activity.
		DeviceCamera.missing = true;
		FotoActivity foto = Robolectric.buildActivity(FotoActivity.class).setup().get();
		assertTrue(ShadowToast.showedToast("O seu dispositivo não tem câmara"));
		foto.findViewById(R.id.button_capture).performClick();
		assertNull(shadowOf(foto).getNextStartedActivity());

		DeviceCamera.missing = false;
		// The camera opens but its settings fail, so the screen shows nativecamera_text and hands
		// capture over to the system camera app.
		DeviceCamera.failing = true;
		ActivityController<FotoActivity> screen = Robolectric.buildActivity(FotoActivity.class).setup();
		foto = screen.get();
		assertTrue(foto.findViewById(R.id.nativecamera_text).isShown());
		foto.findViewById(R.id.button_capture).performClick();
		IntentForResult asked = shadowOf(foto).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// the camera app covers the screen, which stays open for its shot
		screen.pause().stop();
		assertFalse(foto.isFinishing());

		// The system camera app returns its thumbnail as a Bitmap in the "data" extra; a 160x100
		// one must be saved as a JPEG and shown at that size.
		shadowOf(foto).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", halves(160, 100)));
		ShowOnePictureActivity shown = TestSupport.next(foto, ShowOnePictureActivity.class);
		File[] saved = folder().listFiles();
		assertEquals(1, saved.length);
		assertEquals(saved[0].getPath(), shown.getIntent().getStringExtra("PICTURE PATH"));
		assertTrue(isJpeg(saved[0]));
		assertPicture(shown, 160, 100, Color.RED, Color.BLUE);
	}

	@Test
	public void anInstagramPictureShowsItsDetailsAndItsCommentsInAPopup() throws Exception {
		String picture = file("picture.jpg", halves(120, 80)), user = file("user.jpg", halves(40, 40));
		ArrayList<Comment> comments = new ArrayList<Comment>();
		comments.add(new Comment("fa_do_circuito", "Grande corrida!", user));
		final InstagramImageDetail detail = instagram(new InstagramImage(picture, user, "piloto_vr", "27/06/2014", "#vilareal #wtcc", 42, comments));

		// texts() writes each TextView as "Type: text" on its own line, so matching ": " + value +
		// "\n" means each value fills a whole view.
		String texts = TestSupport.texts(detail.getWindow().getDecorView());
		for (String text : new String[] { "piloto_vr", "27/06/2014", "#vilareal #wtcc", "42 Likes", "1 Comentário" })
			assertTrue(texts, texts.contains(": " + text + "\n"));
		// The picture loads after setup, so the test waits until the image view holds the 120x80
		// bitmap.
		TestSupport.waitUntil("the picture", new Callable<Boolean>() {
			public Boolean call() {
				Bitmap shown = bitmap(detail.findViewById(R.id.image));
				return shown != null && shown.getWidth() == 120 && shown.getHeight() == 80;
			}
		});

		detail.findViewById(R.id.instagramCommentButton).performClick();
		// The popup is looked up through the application shadow, which keeps the last popup shown
		// by any screen.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listCommentsInstagram);
		assertEquals(1, list.getAdapter().getCount());
		// The row is built straight from the adapter, so it can be checked without a layout pass
		// of the list.
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("fa_do_circuito", ((TextView) row.findViewById(R.id.username)).getText().toString());
		// The comment's text is expected in the view with id date_taken.
		assertEquals("Grande corrida!", ((TextView) row.findViewById(R.id.date_taken)).getText().toString());
		// The arrow inside the popup closes it.
		popup.getContentView().findViewById(R.id.instagram_arrow).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void anInstagramPictureWithoutCommentsOpensNoPopup() throws Exception {
		String picture = file("picture.jpg", halves(120, 80));
		InstagramImageDetail detail = instagram(new InstagramImage(picture, picture, "piloto_vr", "27/06/2014", "", 0, new ArrayList<Comment>()));
		Button comments = (Button) detail.findViewById(R.id.instagramCommentButton);
		// Zero comments still gets the plural label.
		assertEquals("0 Comentários", comments.getText().toString());
		comments.performClick();
		// No popup was ever shown, because the latest popup is still null.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/** Takes a shot with a new camera screen, the phone held as the accelerometer reads (null: no reading). */
	private ShowOnePictureActivity shoot(float[] gravity) {
		// A new screen for each shot, so each one opens the camera with the facing registered at
		// that moment.
		FotoActivity foto = Robolectric.buildActivity(FotoActivity.class).setup().get();
		// The reading is sent before the click, so the activity knows how the phone is held when
		// the picture is taken.
		if (gravity != null)
			shadowOf((SensorManager) foto.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
		foto.findViewById(R.id.button_capture).performClick();
		return TestSupport.next(foto, ShowOnePictureActivity.class);
	}

	private InstagramImageDetail instagram(InstagramImage image) {
		// The whole InstagramImage travels in the "INSTAGRAMIMAGE" extra; the screen has no other
		// source for it.
		Intent intent = new Intent(app, InstagramImageDetail.class).putExtra("INSTAGRAMIMAGE", image);
		InstagramImageDetail detail = Robolectric.buildActivity(InstagramImageDetail.class, intent).setup().get();
		// Lets the screen finish the work it queued during setup before the test reads its views.
		TestSupport.settle(detail);
		return detail;
	}

	private void camera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Registering id 0 again replaces the camera the next screen opens, which is how one test
		// switches facing between shots.
		ShadowCamera.addCameraInfo(0, info);
	}

	private File folder() {
		// Shots go to a subfolder, named by the FolderName string, under the public Pictures
		// directory; tests count its files.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.FolderName));
	}

	/** Widths of the watermarks FotoActivity picked for its shots (it logs them). */
	private static ArrayList<Integer> watermarkWidths() {
		ArrayList<Integer> widths = new ArrayList<Integer>();
		// A log line such as "ONTAKEN: WATER - W: 24" splits on spaces into ONTAKEN:, WATER, -,
		// W:, 24, so index 4 is the width.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FotoActivity"))
			if (item.msg.startsWith("ONTAKEN: WATER - W: "))
				widths.add(Integer.valueOf(item.msg.split(" ")[4]));
		return widths;
	}

	private static Bitmap halves(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// The left half, x below width / 2, is red and the rest blue; for 640 px that is x 0 to
		// 319 red and 320 to 639 blue.
		canvas.drawRect(0, 0, width / 2, height, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(width / 2, 0, width, height, paint);
		return bitmap;
	}

	private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 95 keeps the colours within assertColor's tolerance of 24 per channel.
		bitmap.compress(format, 95, out);
		return out.toByteArray();
	}

	private String file(String name, Bitmap bitmap) throws Exception {
		File file = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(compress(bitmap, Bitmap.CompressFormat.JPEG));
		out.close();
		return "file://" + file.getPath();
	}

	private static boolean isJpeg(File file) {
		try {
			// A JPEG starts with the marker bytes FF D8; copyOf pads with zeros, so a file shorter
			// than two bytes fails instead of throwing.
			byte[] head = Arrays.copyOf(java.nio.file.Files.readAllBytes(file.toPath()), 2);
			return Arrays.equals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A finger's tap: unlike performClick, it does nothing on a disabled view. */
	private static void tap(android.view.View view) {
		// A down and an up at (1, 1), inside the view; only an enabled view turns them into a
		// click.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		// The view posts its click on the up event, so the main looper must run before the click
		// takes effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap bitmap(android.view.View view) {
		Object drawable = ((ImageView) view).getDrawable();
		// Null while nothing is loaded or the drawable is not a bitmap, which keeps the polling
		// checks waiting rather than failing.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static Bitmap assertSize(Activity shown, int width, int height) {
		Bitmap picture = bitmap(shown.findViewById(R.id.one_picture));
		// Comparing arrays puts both width and height into the failure message.
		assertArrayEquals(new int[] { width, height }, new int[] { picture.getWidth(), picture.getHeight() });
		return picture;
	}

	/**
	 * The picture shown has the size and, in the middle of its left and right edges, the colours given;
	 * at its top left the watermark, white at half opacity, lightens the left colour.
	 */
	private static void assertPicture(Activity shown, int width, int height, int left, int right) {
		Bitmap picture = assertSize(shown, width, height);
		// Samples width / 16 in from each edge at mid-height; for 640x400 that is (40, 200) and
		// (600, 200), away from the 320 boundary and from the watermark.
		assertColor(left, picture.getPixel(width / 16, height / 2));
		assertColor(right, picture.getPixel(width - width / 16, height / 2));
		// Pixel (6, 4) lies under the watermark; white at half opacity over red gives
		// ((255+255)/2, (0+255)/2, (0+255)/2) = (255, 127, 127).
		assertColor(Color.rgb((Color.red(left) + 255) / 2, (Color.green(left) + 255) / 2, (Color.blue(left) + 255) / 2), picture.getPixel(6, 4));
	}

	/** Near the colour: JPEG changes pixels a little. */
	private static void assertColor(int expected, int actual) {
		// Each channel must be within 23 of the expected one; the failure message shows the actual
		// ARGB in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}
}
