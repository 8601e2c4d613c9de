/*
 * Shows one news item inside NewsMain, built from the arguments bundle (id, title, subtitle,
 * description, url, imageLink, thumbnail). When the bundle carries a real image link and the item
 * is already in the local database, the stored copy is shown. Otherwise, with a network available,
 * the item is fetched from the back office and handed to the database before display. Offline, the
 * bundle values are shown as they are. Each path that builds a view reaches setLayout, which fills
 * the image, subtitle, description and share button and dismisses the wait dialog. On the error
 * path this happens only after the user confirms the error dialog. onResume scrolls the page
 * slightly after the first layout.
 */
package pt.aldalor.circuitointernacionalvilareal2014.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class NewsView extends Fragment {

	private BackOfficeRequest BO;
	private Activity activity;
	private BDHelper db;
	private ProgressDialog progress;
	private View v;
	/**
	 * Bitmap decoded for sharing. The previous one is recycled before each new decode, and the
	 * last one in onDestroy.
	 */
	private Bitmap bitmap;
	private ImageLoader imageLoader; // Imageloader

	protected DisplayImageOptions options;

	private String id;
	private String title;
	private String subtitle;
	private String description;
	private String url;
	/**
	 * Name of an image file in the app's internal files directory, or null or the text "null" when
	 * there is none. setLayout then falls back to thumbnail.
	 */
	private String imageLink;
	private String thumbnail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is no view to fill, so no dialog, loader or database work is
		// started.
		if (container == null)
			return null;

		v = inflater.inflate(R.layout.newsview, container, false);
		activity = getActivity();

		progress = new ProgressDialog(activity);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		this.imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

		// Shows a stub while loading, a placeholder for an empty URI and the launcher icon on
		// failure. Images decode as RGB_565, which uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The caller must set the arguments. A missing bundle throws here, while missing keys just
		// leave the fields null.
		Bundle bundle = this.getArguments();
		this.id = bundle.getString("id");
		this.title = bundle.getString("title");
		this.subtitle = bundle.getString("subtitle");
		this.description = bundle.getString("description");
		this.url = bundle.getString("url");
		this.imageLink = bundle.getString("imageLink");
		this.thumbnail = bundle.getString("thumbnail");

		db = new BDHelper(activity);
		// Because of short-circuit order, the database is queried only when the bundle has a real
		// image link. Items without one therefore go to the else branch and are fetched whenever
		// online.
		if (imageLink != null && !imageLink.equals("null")
				&& db.searchNewRow(id)) {
			Log.w("NewsView",
					"Esta new ja tinha sido aberta e nao estava na base de dados da app . New Title "
							+ title);
			db = new BDHelper(activity);
			// Stored values replace the bundle's, but thumbnail keeps its bundle value, which
			// setLayout uses if the stored image link is null.
			ItemNew item = this.db.getOneNew(id);
			db.closeDB();
			this.title = item.getTitle();
			this.subtitle = item.getSubtitle();
			this.description = item.getDescription();
			this.url = item.getUrl();
			this.imageLink = item.getImagelink();
			navigationBar();
			// The share button is made visible only on the database and fetched paths. The offline
			// and error paths leave it as the layout defines it.
			v.findViewById(R.id.share_button).setVisibility(View.VISIBLE);

			setLayout();
		} else {
			Log.w("NewsView",
					"Esta new nunca tinha sido aberta e nao estava na base de dados da app . New Title "
							+ title);
			if (isOnline()) {
				// The connection is closed before the asynchronous fetch, which opens its own
				// BDHelper when the item arrives.
				db.closeDB();
				getMyNew();
			} else {
				navigationBar();
				setLayout();
			}
		}

		return v;
	}

	/**
	 * A network that is still connecting already counts as online, so the fetch started on that
	 * basis can still fail and reach getError.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// Apagar cache etc
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bitmap != null)
			bitmap.recycle();

		// ImageLoader is a singleton, so clearing both caches and destroying it affects every user
		// of that instance. setLayout checks isInited and re-initialises it before displaying.
		if (imageLoader.isInited()) {
			Log.w("NewsView", "Vou destruir o imageloader");
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
			System.gc();
		}
	}

	private void navigationBar() {
		TextView titleNav = (TextView) v.findViewById(R.id.titlenavigationBar);
		titleNav.setText(title);
	}

	private void getMyNew() {
		// The request runs as a callback chain: getToken, then onTokenResponse asks for this id,
		// then getANew on success or getError on failure. The other callbacks are left empty here.
		this.BO = new BackOfficeRequest(activity) {
			@Override
			protected void onTokenResponse() {
				BO.getNewById(id);
			}

			@Override
			protected void getANew(ItemNew item) {
				db = new BDHelper(activity);
				// The fetched item is handed to the database and the connection closed before the
				// fields are overwritten and the page is laid out.
				db.setUpdateNewRowAndRead(item);
				db.closeDB();

				title = item.getTitle();
				subtitle = item.getSubtitle();
				description = item.getDescription();
				url = item.getUrl();
				imageLink = item.getImagelink();
				navigationBar();
				v.findViewById(R.id.share_button).setVisibility(View.VISIBLE);

				setLayout();
			}

			@Override
			protected void getError() {
				// The wait dialog goes away before the error dialog appears, so the error dialog
				// can receive the tap.
				if (progress != null) {
					progress.dismiss();
				}
				showErrorDialog();
			}

			// Nao interessa aqui
			@Override
			protected void getMyNews(JSONArray response) {

			}

			@Override
			protected void getPublicUsers(JSONArray response) {
			}

			@Override
			protected void getMyFriends(JSONArray response) {
			}

			@Override
			protected void getUserByEmail(JSONObject response) {
			}

			@Override
			protected void getUserOrError(String response) {
			}
		};
		BO.getToken();
	}

	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);

		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (progress != null) {
					progress.dismiss();
				}
				errorLayout.dismiss();
				// After an error, the values captured from the bundle in onCreateView are shown,
				// as on the offline path.
				navigationBar();
				setLayout();
			}
		});
		errorLayout.show();
	}

	private void setLayout() {
		Log.w("NewsView", "title - " + title);
		Log.w("NewsView", "subtitle - " + subtitle);
		Log.w("NewsView", "description - " + description);
		Log.w("NewsView", "url - " + url);
		Log.w("NewsView", "imageLink - " + imageLink);
		boolean listenerNewsDetail = false;
		ImageButton imageTV = (ImageButton) v
				.findViewById(R.id.newsview_image);

		// Without a real image link, the thumbnail file stands in and a tap opens url in a browser
		// instead of the zoom view. imageLink itself is overwritten, so the share handler later
		// uses the thumbnail name too.
		if (imageLink == null) {
			imageLink = thumbnail;
			listenerNewsDetail = false;
		} else if (imageLink.equals("null")) {
			imageLink = thumbnail;
			listenerNewsDetail = false;
		} else {
			listenerNewsDetail = true;
		}
		// The file is resolved in internal storage. When it does not exist, the image view keeps
		// its layout default and the loader is not called, but a click listener is still set
		// below.
		File file = new File(activity.getFilesDir(), imageLink);

		if (file.exists()) {
			// Needed because onDestroy of an earlier NewsView may have destroyed the shared
			// loader.
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration
						.createDefault(activity));
			}

			imageLoader.displayImage("file://" + file.getPath(), imageTV,
					options, new SimpleImageLoadingListener() {
						@SuppressLint("NewApi")
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							Log.w("Info", "Cenas do ImageLoader");

							Point size = new Point();
							WindowManager w1 = activity.getWindowManager();
							int Measuredwidth;
							int Measuredheight;
							// getSize exists from API 13 on. Older devices use the deprecated
							// Display width and height, which give the same screen size.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
								w1.getDefaultDisplay().getSize(size);
								Measuredwidth = size.x;
								Measuredheight = size.y;
								Log.w("NewsView",
										"Cenas do ImageLoader. Width Screen sdk>=13 : "
												+ Measuredwidth);
								Log.w("NewsView",
										"Cenas do ImageLoader. height Screen sdk>=13: "
												+ Measuredheight);

							} else {
								Display d = w1.getDefaultDisplay();
								Measuredwidth = d.getWidth(); // deprecated
								Measuredheight = d.getHeight(); // deprecated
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

							// An image taller than the screen ends at half the screen height, and
							// the width stays the image's own. For example, a 2000 px image on a
							// 1280 px screen gets 640 px.
							if (height > Measuredheight) {
								int auxiliarMeasure = Measuredheight;
								// For a non-negative screen height the loop body runs once, since
								// half of that height never exceeds it.
								do {
									height = auxiliarMeasure / 2;
									auxiliarMeasure = height;
								} while (height > Measuredheight);

								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										width, height);
								view.setLayoutParams(layoutParams);
							} else {
								// Scale the height to the screen width
								int newHeight = (height * Measuredwidth)
										/ width;
								// For example, a 400 x 300 image on a 720 px wide screen gets a
								// height of 300 * 720 / 400 = 540 px and fills the parent width.
								// Integer division truncates any remainder.
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										newHeight);
								view.setLayoutParams(layoutParams);
							}

						}
					});

		}

		if (listenerNewsDetail) {
			imageTV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.w("NewsView", "OnclickListener imageTv");
					try {
						// ImageZoomDetail receives the internal file name and the title. Opening
						// it through performTransaction pushes it onto NewsMain's stack, so Back
						// returns here. The cast requires this fragment to be hosted by NewsMain.
						Fragment newFragment = new ImageZoomDetail();
						Bundle args = new Bundle();
						args.putString("fileLink", imageLink);
						args.putString("titleBar", title);
						newFragment.setArguments(args);
						((NewsMain) activity)
								.performTransaction(newFragment);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			imageTV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Uri.parse of a null url throws, and so does startActivity when no app
						// handles the link. Both are caught and only printed.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		TextView subtitleTV = (TextView) v.findViewById(R.id.newsview_subtitle);
		// The literal text "null" counts as a missing subtitle, and the view is removed from the
		// layout rather than left blank.
		if (subtitle == null || subtitle.equals("null")) {
			subtitleTV.setVisibility(View.GONE);
		} else {
			subtitleTV.setText(subtitle);
		}

		// Without a description the text view keeps its layout text. Otherwise Linkify makes web
		// addresses in it clickable, drawn in the theme colour.
		if (description != null) {
			TextView descriptionTV = (TextView) v
					.findViewById(R.id.newsview_description);
			descriptionTV.setText(description);
			Linkify.addLinks(descriptionTV, Linkify.WEB_URLS);
			descriptionTV.setLinkTextColor(getResources().getColor(
					R.color.apptheme_color));
		}

		Button share = (Button) v.findViewById(R.id.share_button);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.title_and_app));
				// setType replaces the previous type each time, so only the final one takes
				// effect: "image/jpeg" with the image attached, "text/plain" without.
				intent.setType("message/rfc822");
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_TEXT, description);

				// imageLink here holds the value after setLayout's fallback, so a thumbnail file
				// is shared too.
				File file = new File(activity.getFilesDir(), imageLink);
				if (file.exists()) { // Partilha commo imagem
					if (bitmap != null)
						bitmap.recycle();
					bitmap = BitmapFactory.decodeFile(file.getPath());

					// insertImage copies the decoded bitmap into the shared MediaStore and returns
					// a content URI string, which the receiving app opens as the attached stream.
					String path = MediaStore.Images.Media.insertImage(
							activity.getContentResolver(), bitmap, "title",
							null);
					Uri screenshotUri = Uri.parse(path);
					intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				}
				intent.setType(file.exists() ? "image/jpeg" : "text/plain");
				startActivity(Intent
						.createChooser(
								intent,
								getString(R.string.info_share_chooser)));
			}
		});
		// Closes the wait dialog from onCreateView once the content is filled. This runs on every
		// path that reaches setLayout, including the error path.
		this.progress.dismiss();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {

			// Scrolling waits for a real layout, because before it the view height is still zero.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					/**
					 * This line is important. We must remove the listener after
					 * it is used so that we avoid returning here again. If we
					 * didn't the code here would execute infinitely because
					 * dimensions are always changed. ( see
					 * getHeight(),getMeasuredHeigh() )
					 */
					v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					Handler handler = new Handler();
					// The Handler is created on the UI thread, where layout callbacks run, so the
					// scroll also runs there 700 ms later. It moves down a tenth of the fragment
					// height, for example 120 px for a 1200 px view.
					handler.postDelayed(new Runnable() {
						public void run() {
							int viewWidth = v.getWidth();
							int viewHeight = v.getHeight();

							ScrollView scroll = (ScrollView) v
									.findViewById(R.id.scroll_view);
							scroll.scrollTo(0, (viewHeight / 10));

							Log.w("NewsView", "Scroll new. v height : "
									+ viewHeight);
							Log.w("NewsView", "Scroll new. v width  : "
									+ viewWidth);

						}
					}, 700);


				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView getNewWebView(String conteudo) {
		WebView newWebView = new WebView(activity);
		newWebView = (WebView) v.findViewById(R.id.newWebView);
		newWebView.getSettings().setJavaScriptEnabled(true);
		newWebView.getSettings().setDomStorageEnabled(true);
		newWebView.loadDataWithBaseURL("", conteudo, "text/html", "UTF-8", "");
		newWebView.setBackgroundColor(getResources().getColor(R.color.branco));
		newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		newWebView.setWebChromeClient(new WebChromeClient());
		newWebView.setFocusable(false);
		return newWebView;
	}

}
