/*
 * A camera screen that opens camera 0 in onResume, shows it through CameraPreview and takes a
 * picture on each press of the capture button. The picture callback downsamples the JPEG, mirrors
 * it for a front camera and rotates it when the phone was last seen upright. It then draws a
 * watermark sized to the image width, saves a timestamped JPEG and hands the path to
 * ShowOnePictureActivity. If creating the camera throws, the button instead launches the system
 * camera, and its thumbnail goes through the same watermark, save and hand-off steps. An
 * orientation listener swaps the button graphics through animations, and onPause closes the screen
 * unless the exit was expected.
 */
package pt.aldalor.circuitointernacionalvilareal2014.foto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pt.aldalor.circuitointernacionalvilareal2014.R;

public class FotoActivity extends Activity implements
		SensorEventListener {
	private boolean			isBackPressed;

	private SensorManager	sensorService;
	private Sensor			sensor;
	private float			mLastX, mLastY, mLastZ;
	private boolean			mInitialized;
	private boolean			mInvalidate;
	protected static final String	TAG	= "FOTO ACTIVITY";

	private static final int	CAMERA_REQUEST	= 1888;

	private Camera			mCamera;
	/**
	 * Set from the facing of camera 0; when false, onPictureTaken mirrors the picture. Being
	 * static, it keeps its value across instances and stays unchanged on the pre-Gingerbread path.
	 */
	private static boolean	backCamera;
	/**
	 * Drawable id used by the system-camera path; the built-in path picks its own through
	 * getWatermark.
	 */
	private static int		watermark;

	/**
	 * Count consecutive orientation readings, so each button animation starts only on the first
	 * reading after a switch.
	 */
	private int				countLandscape	= 0;
	private int				countPortrait	= 0;

	private static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Gate for refocusing: myAutoFocusCallback sets it and onSensorChanged clears it before asking
	 * for focus, so only one focus request is outstanding at a time.
	 */
	private boolean			mAutoFocus;
	private FrameLayout		preview;
	private CameraPreview	mPreview;
	private Button			captureButton;
	private OrientationEventListener myOrientationEventListener;

	private static Animation	animLandscape;
	private static Animation	animPortrait;
	/**
	 * 0 before any reading, 1 for upright and 2 for sideways; rotateBitmap turns the picture only
	 * for 1.
	 */
	private int				chooseOrientation	= 0;
	private Button			gallery;

	private View			pictureP;
	private View			pictureL;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.b_foto);

		preview = (FrameLayout) findViewById(R.id.camera_preview);
		captureButton = (Button) findViewById(R.id.button_capture);

		/* Animations */
		animLandscape = AnimationUtils.loadAnimation(this, R.anim.rotation_landscape);
		// Both listeners end by setting the same backgrounds, so the final look does not depend on
		// which orientation triggered the animation.
		animLandscape.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				/* Rather than rotating it will change button */
				captureButton
						.setBackgroundResource(R.drawable.xml_camera);
				gallery.setBackgroundResource(R.drawable.xml_galley);
			}
		});

		animPortrait = AnimationUtils.loadAnimation(this, R.anim.rotation_portrait);
		animPortrait.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				/* Rather than rotating it will change button */
				captureButton
						.setBackgroundResource(R.drawable.xml_camera);
				gallery.setBackgroundResource(R.drawable.xml_galley);
			}
		});

		pictureP = findViewById(R.id.watermark_portrait);
		pictureL = findViewById(R.id.watermark_landscape);

		bottomBar();
	}

	private void setOrientation() {
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Readings within 45 degrees of upright count as portrait, for example 30 or 340.
				// Everything else counts as landscape, including 90, 180 and the negative value
				// reported when the phone lies flat.
				if (((orientation >= 0) && (orientation <= 45)) || ((orientation > 315) && (orientation <= 360))) {
					chooseOrientation = 1;
					setPortrait();
				}
				if (((orientation > 45) && (orientation <= 315)) || ((orientation < 0) || (orientation > 360))) {
					chooseOrientation = 2;
					setLandscape();
				}
			}

			private void setPortrait() {
				FotoActivity.this.countPortrait++;
				// Wrapping to 2 instead of 0 keeps the counter from growing without limit while
				// never landing on 1 again, so a long run in one orientation does not replay the
				// animation.
				if (FotoActivity.this.countPortrait > 50) {
					FotoActivity.this.countPortrait = 2;
				}
				FotoActivity.this.countLandscape = 0;

				if (FotoActivity.this.countPortrait == 1) {

					if (FotoActivity.this.captureButton != null) {
						FotoActivity.this.captureButton.startAnimation(FotoActivity.animPortrait);
					}
					if (FotoActivity.this.gallery != null) {
						FotoActivity.this.gallery.startAnimation(FotoActivity.animPortrait);
					}
				}
			}

			private void setLandscape() {
				FotoActivity.this.countPortrait = 0;
				FotoActivity.this.countLandscape++;
				if (FotoActivity.this.countLandscape > 50) {
					FotoActivity.this.countLandscape = 2;
				}
				if (FotoActivity.this.countLandscape == 1) {
					FotoActivity.this.captureButton.startAnimation(FotoActivity.animLandscape);
					FotoActivity.this.gallery.startAnimation(FotoActivity.animLandscape);
				}
			}
		};

		// If the device cannot report orientation, no listener is enabled, so chooseOrientation
		// stays 0 and pictures are never rotated.
		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		} else {
			Toast.makeText(this, "Can't DetectOrientation", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void bottomBar() {
		gallery = (Button) findViewById(R.id.button_gallery);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The gallery replaces this screen rather than stacking on top of it.
				Intent intent = new Intent(getApplicationContext(), ImageGridActivity.class);
				finish();
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			createCamera();
		} catch (Exception e) {
			// Any exception while setting up the camera switches the screen into system-camera
			// mode for this resume.
			watermark = R.drawable.watermark_1;
			callNativeCamera();
		}
		isBackPressed = false;
		Log.w("FotoActivity", "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.w("FotoActivity", "onPause");
		if (sensor != null)
			sensorService.unregisterListener(this);

		if (myOrientationEventListener != null)
			myOrientationEventListener.disable();

		Log.w("FotoActivity", "isFinishing-" + isFinishing() + " isBackPressed-" + isBackPressed);
		// Leaving for any reason other than Back, finishing or the system camera app closes the
		// screen. isBackPressed stops the back handling from running twice, and is set before the
		// camera app opens; onResume clears it.
		if (!isFinishing() && !isBackPressed) {
			onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (myOrientationEventListener != null) {
			myOrientationEventListener.disable();
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity; the flag then tells onPause this exit was
		// expected.
		super.onBackPressed();
		isBackPressed = true;
	}

	protected void setDisplayOrientation(Camera camera, int angle) {
		Method downPolymorphic;
		try {
			// The method is looked up at run time. Where the lookup or the call throws, the error
			// is ignored and the display orientation stays as it was.
			downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
			if (downPolymorphic != null)
				downPolymorphic.invoke(camera, new Object[] { angle });
		} catch (Exception e1) {
		}
	}

	private void createCamera() {
		// A camera that is already open is reused, so the preview view and the click listener are
		// only set up once per opened camera.
		if (mCamera == null) {
			// Create Camera
			mCamera = getCameraInstance();
			if (mCamera != null) {
				Camera.Parameters params = mCamera.getParameters();
				if (params != null) {
					List<String> list;
					boolean flag = false;

					list = params.getSupportedWhiteBalance();
					// White balance and focus mode are only set when the camera lists them as
					// supported, so setParameters is never handed a value the device rejects.
					if (list != null && list.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
						params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
					}

					List<Camera.Size> sizes = params.getSupportedPictureSizes();
					if (sizes != null) {
						for (int i = 0; i < sizes.size(); i++) {
							Camera.Size s = sizes.get(i);
							Log.w("FotoActivity", "W: " + s.width + " H: " + s.height);
						}
					}
					Log.w("FotoActivity", "flag " + flag);

					list = params.getSupportedFocusModes();
					if (list != null && list.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
					if (params != null) {
						mCamera.setParameters(params);
					}
				}

				Log.i("FOTO", "CAMERA W: " + mCamera.getParameters().getPictureSize().width + " H: " + mCamera.getParameters().getPictureSize().height);

				// Create our Preview view and set it as the content of our
				// activity.
				mPreview = new CameraPreview(FotoActivity.this.getApplicationContext(), mCamera);
				// Index 0 puts the preview beneath the layout's existing children, so the buttons
				// and watermark views draw on top of it.
				preview.addView(mPreview, 0);
				captureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The preview stops after each capture, so it is restarted before every
						// shot. The button stays off until the shot arrives.
						v.setEnabled(false);
						mCamera.startPreview();
						mCamera.takePicture(null, null, mPicture);
					}
				});
			} else {
				Toast.makeText(this, "O seu dispositivo não tem câmara", Toast.LENGTH_LONG)
						.show();
			}
		}
		// Runs on every resume, even when the camera was already open or could not be opened, and
		// builds and enables a new orientation listener each time.
		setOrientation();
	}

	/** A safe way to get an instance of the Camera object. */
	@SuppressLint("NewApi")
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// Older platforms have only the no-argument open, which gives the default camera
			// without facing information. Newer ones open camera 0 and read its facing.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				c = Camera.open(); // attempt to get a Camera instance
			} else {
				c = Camera.open(0);
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					watermark = R.drawable.watermark_1;
					backCamera = false;
				} else {
					watermark = R.drawable.watermark_1;
					backCamera = true;
				}
			}
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		// Any failure to open is swallowed, so callers see null rather than an exception.
		return c; // returns null if camera is unavailable

	}

	private Camera.PictureCallback	mPicture	= new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Re-enabled first, so the button works again even if saving fails below.
			captureButton.setEnabled(true);
			Log.w(TAG, "Camera height: " + camera.getParameters().getPictureSize().height);
			Log.w(TAG, "Camera width: " + camera.getParameters().getPictureSize().width);

			int size;
			// Downsampling is driven by the larger side of the configured picture size.
			if(camera.getParameters().getPictureSize().height > camera.getParameters().getPictureSize().width){ 
				size = camera.getParameters().getPictureSize().height;
			}else{
				size = camera.getParameters().getPictureSize().width;
			}

			Log.w(TAG, "size: " + size);
			// Example: a 2592x1944 picture size gives 2592, which maps to a sample size of 4 and
			// decodes to about 648x486.
			int inSampleSize = getSampleSize(size);
			Log.w(TAG, "inSampleSize: " + inSampleSize);

			BitmapFactory.Options options = new BitmapFactory.Options();
			Log.w(TAG, "data: " + data.length);
			// RGB_565 uses 2 bytes per pixel instead of 4, halving the decoded bitmap's memory.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			options.inSampleSize = inSampleSize;
			Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

			// Front-camera frames are mirrored compared with what the user saw, so they are
			// flipped back.
			if (!backCamera) {
				bMap = flipHorizontal(bMap);
			}

			// When the phone was upright, the sideways sensor image is turned by 90 degrees. The
			// 648x486 example becomes 486x648.
			Bitmap bMapRotate = rotateBitmap(bMap);

			File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			// A null file means the folder could not be created, and the shot is dropped without
			// leaving the screen.
			if (pictureFile == null) {
				Log.d(TAG, "Error creating media file, check storage permissions: ");
				return;
			}

			try {
				Log.w("FotoActivity", "ONTAKEN: PHOTO - W: " + bMapRotate.getWidth() + " H: " + bMapRotate.getHeight());
				// The watermark tier follows the final width: 486 falls through every branch of
				// getWatermark and gets watermark_1.
				int id = getWatermark(bMapRotate.getWidth());
				Log.w("FotoActivity", "ONTAKEN: WATER - ID: " + id);
				Bitmap bitmapWatermark = BitmapFactory.decodeResource(getResources(), id);
				Log.w("FotoActivity", "ONTAKEN: WATER - W: " + bitmapWatermark.getWidth() + " H: " + bitmapWatermark.getHeight());
				Bitmap combineImages = combineImages(bMapRotate, bitmapWatermark);

				FileOutputStream fos = new FileOutputStream(pictureFile);
				
				combineImages.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
				
				if (combineImages != null) {
					combineImages.recycle();
				}

				// The saved path travels under the key "PICTURE PATH", and this screen closes so
				// that Back does not return to it.
				Intent intent = new Intent(getApplicationContext(), ShowOnePictureActivity.class);
				intent.putExtra("PICTURE PATH", pictureFile.getPath());
				finish();
				startActivity(intent);

			} catch (IOException e) {
				Log.d(TAG, "Error saving file: " + e.getMessage());
			}
		}
		
		// Boundaries: 800 gives 1, 801 to 1200 give 2, 1201 to 1999 give 3, and 2000 or more give
		// 4.
		private int getSampleSize(int size){
			if(size <= 800){
				return 1;
			}else if(size > 800 && size <= 1200){
				return 2;
			}else if(size > 1200 && size < 2000){
				return 3;
			}else{
				return 4;
			}                                                
		}
		
		private Bitmap rotateBitmap(Bitmap bMap){
			int rotateImage = 0;
			// Only an upright reading (1) rotates; sideways (2) and no reading yet (0) keep the
			// decoded orientation.
			if (chooseOrientation == 1) {
				rotateImage = 90;
			} else {
				rotateImage = 0;
			}

			Bitmap bMapRotate;
			if (rotateImage != 0) {
				Matrix mtx = new Matrix();
				mtx.postRotate(rotateImage);
				bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mtx, true);
			} else {
				// Scaling to the same width and height leaves the size unchanged, so both branches
				// return a bitmap of the expected dimensions.
				bMapRotate = Bitmap.createScaledBitmap(bMap, bMap.getWidth(), bMap.getHeight(), true);
			}
			return bMapRotate;
		}
	};

	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Fires when a focus pass finishes, whether or not it succeeded, allowing the next
			// movement to request focus again.
			mAutoFocus = true;
		}
	};

	private Bitmap flipHorizontal(Bitmap bMap) {
		Bitmap bt = Bitmap.createBitmap(bMap.getWidth(), bMap.getHeight(), Bitmap.Config.ARGB_8888);
		Matrix flipHorizontalMatrix = new Matrix();
		// Scaling x by -1 maps the image into negative x, and the translation shifts it back: a
		// pixel at x=0 lands at the width, and one at the width lands at 0.
		flipHorizontalMatrix.setScale(-1.0f, 1.0f);
		flipHorizontalMatrix.postTranslate(bMap.getWidth(), 0);
		Canvas canvas = new Canvas(bt);
		canvas.drawBitmap(bMap, flipHorizontalMatrix, null);
		return bt;
	}

	/**
	 * The result always has the size of c, with c drawn at the origin and s over it there.
	 */
	private Bitmap combineImages(Bitmap c, Bitmap s) {
		Bitmap cs = null;

		int width, height = 0;
		width = c.getWidth();
		height = c.getHeight();

		cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(cs);

		comboImage.drawBitmap(c, 0f, 0f, null);
		comboImage.drawBitmap(s, 0f, 0f, null);
		return cs;
	}

	/** Create a File for saving an image */
	@SuppressLint("SimpleDateFormat")
	private File getOutputMediaFile(int type) {
		// The folder name comes from a string resource, and the file is created lazily by the
		// FileOutputStream that writes it.
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.FolderName));

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MKMakinas", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Names have one-second resolution, so two shots in the same second get the same name and
		// the later write replaces the earlier file. Any type other than MEDIA_TYPE_IMAGE yields
		// null.
		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_" + timeStamp + ".jpg");
		}

		return mediaFile;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mInvalidate) {
			mInvalidate = false;
		}

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// The first event seeds the last values, so its deltas are zero and it never triggers
		// focus.
		if (!mInitialized) {
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mInitialized = true;
		}

		float deltaX = Math.abs(mLastX - x);
		float deltaY = Math.abs(mLastY - y);
		float deltaZ = Math.abs(mLastZ - z);

		// A change above 0.5 on any axis asks for focus. Each branch clears mAutoFocus first, so
		// at most one request is made per event even when several axes move.
		if (deltaX > 0.5 && mAutoFocus) {
			mAutoFocus = false;
			mPreview.setCameraFocus(myAutoFocusCallback);
		}
		if (deltaY > 0.5 && mAutoFocus) {
			mAutoFocus = false;
			mPreview.setCameraFocus(myAutoFocusCallback);
		}
		if (deltaZ > 0.5 && mAutoFocus) {
			mAutoFocus = false;
			mPreview.setCameraFocus(myAutoFocusCallback);
		}

		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	private void callNativeCamera() {
		TextView nativeCamera = (TextView) findViewById(R.id.nativecamera_text);
		nativeCamera.setVisibility(View.VISIBLE);

		captureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				isBackPressed = true;
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == CAMERA_REQUEST) {
				// With no output location in the capture intent, the system camera returns only a
				// small thumbnail bitmap under the "data" extra.
				Bitmap photo = (Bitmap) data.getExtras().get("data");

				File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				if (pictureFile == null) {
					Log.d(TAG, "Error creating media file, check storage permissions: ");
					return;
				}

				int id = 0;
				// Both branches pick the same drawable, so the watermark does not depend on the
				// thumbnail's shape.
				if (photo.getWidth() > photo.getHeight()) {// landscape
															// watermark
					id = watermark;
				} else {// portrait
					id = watermark;
				}

				Bitmap bitmapWatermark = BitmapFactory.decodeResource(getResources(), id);
				Log.w("FotoActivity", "onActivityResult: PHOTO - W: " + photo.getWidth() + " H: " + photo.getHeight());
				Log.w("FotoActivity", "onActivityResult: WATER - W: " + bitmapWatermark.getWidth() + " H: " + bitmapWatermark.getHeight());

				Bitmap combineImages = combineImages(photo, bitmapWatermark);

				// If writing fails, the method returns and the screen stays open without a saved
				// file.
				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					combineImages.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				if (combineImages != null) {
					combineImages.recycle();
				}

				Intent intent = new Intent(getApplicationContext(), ShowOnePictureActivity.class);
				intent.putExtra("PICTURE PATH", pictureFile.getPath());
				finish();
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Width tiers, with each test taken in order: 3264 gives 8, 1280 gives 5, 1200 gives 4, 1024
	 * gives 3 and 800 gives 2. Widths from 220 to 479 give 0. Any other width falls back to 1, for
	 * example 480 to 799, or 219 and below.
	 */
	private int getWatermark(int w){
		int id = R.drawable.watermark_1;
		if(w > 3200){
			id = R.drawable.watermark_8;
		}else if(w > 2500){
			id = R.drawable.watermark_7;
		}else if(w > 2000){
			id = R.drawable.watermark_6;
		}else if(w > 1270){
			id = R.drawable.watermark_5;
		}else if(w > 1199){
			id = R.drawable.watermark_4;
		}else if(w > 1020){
			id = R.drawable.watermark_3;
		}else if(w > 799){
			id = R.drawable.watermark_2;
		}else if(w <= 479 && w > 219){
			id = R.drawable.watermark_0;
		}
		return id;
	}
}
