/*
 * Shows one info item on a detail screen. onCreate reads the item's fields from the launching
 * intent's extras, sets up the shared image loader and a blocking wait dialog, then fills the
 * title bar and body through setLayout, which dismisses that dialog at its end. The picture is
 * read from a file in the app's private files directory, named by imageLink or, if that is
 * missing, by thumbnail, and its view is resized once the bitmap arrives. onDestroy clears both
 * image caches and destroys the loader, so each new creation must initialize it again.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.news.ImageZoomDetailActivity;

public class InfoSubCategoryListView extends Activity {

	/**
	 * Copies of the intent extras under the same keys; setLayout may overwrite imageLink with
	 * thumbnail.
	 */
	private String id, title, subtitle, description, url, imageLink, thumbnail;
	private ImageLoader imageLoader;
	protected DisplayImageOptions options;
	private Bitmap bitmap;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.info_subcategory_list_view);

		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton; onDestroy destroys it, so it is initialized on
		// every creation of this screen.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// While loading, the stub image shows; an empty URI shows ic_empty; a failed load shows
		// the launcher icon. RGB_565 uses two bytes per pixel, half of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		// The wait layout is set after show(), because showing a ProgressDialog the first time
		// runs its onCreate, which installs the default progress layout over any content set
		// earlier.
		progress.setContentView(R.layout.wait);

		// getExtras returns null when the intent has no extras, so this screen must be started
		// with them; a missing key reads as null.
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		title = bundle.getString("title");
		subtitle = bundle.getString("subtitle");
		description = bundle.getString("description");
		url = bundle.getString("url");
		imageLink = bundle.getString("imageLink");
		thumbnail = bundle.getString("thumbnail");

		// navigationBar uses title, so the extras must be read before it.
		navigationBar();
		this.setLayout();

	}

	/**
	 * True when the active network is connected or still connecting; false when there is no active
	 * network at all.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both caches are emptied before destroy so images shown here do not outlast the screen.
		if (imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy(); // Dispose ImageLoader with its configuration
			// and all inner
			// elements(Memory&DiscCache,ImageDownloader/Decoder,...)
			System.gc();
		}
	}

	private void navigationBar() {
		TextView titleBar = (TextView) this.findViewById(R.id.agenda_titlenavbar);
		titleBar.setText(this.getString(R.string.info_provas).toUpperCase());

		TextView titleNav = (TextView) this
				.findViewById(R.id.titlenavigationBar);
		titleNav.setText(title);
	}

	/**
	 * Pressing OK rebuilds the navigation bar and body; setLayout dismisses the progress dialog
	 * again at its end.
	 */
	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (progress != null)
					progress.dismiss();
				errorLayout.dismiss();
				navigationBar();
				setLayout();
			}
		});
		errorLayout.show();
	}

	@SuppressWarnings("deprecation")
	private void setLayout() {
		Log.w("InfoSubCategoryList", "title - " + title);
		Log.w("InfoSubCategoryList", "subtitle - " + subtitle);
		Log.w("InfoSubCategoryList", "description - " + description);
		Log.w("InfoSubCategoryList", "url - " + url);
		Log.w("InfoSubCategoryList", "imageLink - " + imageLink);

		ImageButton imageTV = (ImageButton) this
				.findViewById(R.id.newsview_image);
		Log.w("InfoSubCategoryList",
				"imageTV.setScaleType(ScaleType.CENTER_INSIDE)");
		android.view.ViewGroup.LayoutParams layout = imageTV.getLayoutParams();
		Log.w("InfoSubCategoryList", "layout " + layout);

		// A missing image, given as null or as the text "null", falls back to the thumbnail, and
		// the image then opens the URL instead of the zoom screen. With no thumbnail either,
		// nothing is loaded.
		boolean listenerNewsDetail = true;
		if (imageLink == null) {
			imageLink = thumbnail;
			listenerNewsDetail = false;
		} else {
			if (imageLink.equals("null")) {
				imageLink = thumbnail;
				listenerNewsDetail = false;
			}
		}

		// The link is taken as a file name relative to getFilesDir(), so "a.jpg" becomes that
		// directory plus "/a.jpg". If no such file exists, nothing is loaded and the view keeps
		// its layout image.
		File file = (imageLink == null) ? null : new File(this.getFilesDir(), imageLink);

		if (file != null && file.exists()) {
			// Only initializes if the loader is not set up; setLayout can also run again from the
			// error dialog.
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			}

			imageLoader.displayImage("file://" + file.getPath(), imageTV, options,
					new SimpleImageLoadingListener() {
						@SuppressLint("NewApi")
						@Override
						public void onLoadingComplete(String imageUri, final View view,
								final Bitmap loadedImage) {
							Log.w("Info", "Cenas do ImageLoader");

							Point size = new Point();
							WindowManager windowManager = getWindowManager();
							int Measuredwidth = 0;
							int Measuredheight = 0;

							// Display.getSize exists from API 13; older devices fall back to the
							// deprecated getWidth and getHeight, which is why the method
							// suppresses deprecation warnings.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
								Display display = windowManager.getDefaultDisplay();
								display.getSize(size);
								Measuredwidth = size.x;
								Measuredheight = size.y;
								Log.w("NewsView",
										"Cenas do ImageLoader. Width Screen sdk>=13 : "
												+ Measuredwidth);
								Log.w("NewsView",
										"Cenas do ImageLoader. height Screen sdk>=13: "
												+ Measuredheight);
							} else {
								Display display = windowManager.getDefaultDisplay();
								Measuredwidth = display.getWidth();
								Measuredheight = display.getHeight();
								Log.w("NewsView",
										"Cenas do ImageLoader. Width Screen : "
												+ Measuredwidth);
								Log.w("NewsView",
										"Cenas do ImageLoader. height Screen: "
												+ Measuredheight);
							}

							int width = loadedImage.getWidth();
							int height = loadedImage.getHeight();
							Log.w("NewsView",
									"Cenas do ImageLoader. Width Image : "
											+ width);
							Log.w("NewsView",
									"Cenas do ImageLoader. height Image: "
											+ height);

							// For an image taller than the screen the loop runs once: screen
							// height 1280 and image height 2000 give 1280 / 2 = 640, which is not
							// above 1280, so the view gets half the screen height and the image's
							// own pixel width.
							if (height > Measuredheight) {
								int auxiliarMeasure = Measuredheight;
								do {
									height = auxiliarMeasure / 2;
									auxiliarMeasure = height;
								} while (height > Measuredheight);
								view.setLayoutParams(new LinearLayout.LayoutParams(width, height));

							} else {
								// Otherwise the view fills the width and keeps the aspect ratio: a
								// 400x300 image on a 720-wide screen gives 300 * 720 / 400 = 540.
								// Multiplying before dividing keeps integer precision.
								height = (height * Measuredwidth) / width;
								view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));

							}
						}
					});
		}

		// A real image link opens the zoom screen, passing the link as "fileLink" and the title as
		// "titleBar"; when the thumbnail stood in, the tap opens url instead.
		if (listenerNewsDetail) {
			imageTV.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.w("NewsView", "OnclickListener imageTv");
					try {
						final Intent intent = new Intent(
								InfoSubCategoryListView.this, ImageZoomDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fileLink", imageLink);
						bundle.putString("titleBar", title);
						intent.putExtras(bundle);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
		} else {
			imageTV.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						// Any exception in building or starting the intent, such as no app
						// handling the URI, is caught and only printed.
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
		}

		TextView subtitleTV = (TextView) this
				.findViewById(R.id.newsview_subtitle);
		// A null subtitle hides the view so it takes no space.
		if (subtitle != null) {
			subtitleTV.setText(subtitle);
		} else {
			subtitleTV.setVisibility(View.GONE);
		}

		// Both null and the literal text "null" show the no-description string.
		if (description == null) {
			TextView descriptionTV = (TextView) this
					.findViewById(R.id.newsview_description);
			descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
		} else {
			if (description.equals("null")) {
				TextView descriptionTV = (TextView) this
						.findViewById(R.id.newsview_description);
				descriptionTV
						.setText(getString(R.string.semDescricaoDisponivel));
			} else {
				TextView descriptionTV = (TextView) this
						.findViewById(R.id.newsview_description);
				descriptionTV.setText(description);
			}
		}

		// displayImage is asynchronous, so the wait dialog closes before the image has finished
		// loading.
		progress.dismiss();
	}

}
