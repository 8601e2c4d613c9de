/*
 * Shows one news item opened from a notification, using the "new_id", "title" and "subtitle"
 * extras. onCreate shows a blocking wait dialog and, when online with an id, getMyNew asks
 * BackOfficeRequest for a token and then for the item by id. The item arrives in getANew, which
 * stores it through BDHelper, copies its fields and calls navigationBar and setLayout. A missing
 * id, no connection or a back-office error opens a dialog whose OK button finishes the activity.
 * Images come only from files in the app's files directory, and onDestroy tears down the shared
 * ImageLoader.
 */
package pt.aldalor.circuitointernacionalvilareal2014.news;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class NotificationNew extends Activity {

	/**
	 * Shown in onCreate and cannot be cancelled by the user. It closes only in setLayout, on the
	 * error paths or from a dialog's OK button.
	 */
	private ProgressDialog progress;
	/**
	 * Points to this activity so the anonymous listeners and callbacks can use it as a Context.
	 */
	private Activity activity;
	private String title;
	private String subtitle;
	private String description;
	private String url;
	private String thumbnail;
	private String imageLink;
	private String id;
	protected DisplayImageOptions options;
	/**
	 * Assigned before getToken runs, so onTokenResponse can reach it to request the item.
	 */
	private BackOfficeRequest BO;
	private BDHelper db;
	private ImageLoader imageLoader;
	private Bitmap bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_new);
		
		Log.w("NotificationNew", "Criei a nova noticia , NotificationNew");
		
		Log.w("NotificationNew", "NotificationNew getExtras " + this.getIntent().getExtras());
		
		activity = this;
		progress = new ProgressDialog(this);
		
		imageLoader = ImageLoader.getInstance();
		// onDestroy destroys this process-wide loader, so each new instance sets it up again here.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		// show() comes first so the dialog has built its own layout, which the wait layout then
		// replaces.
		progress.setContentView(R.layout.wait);
		
		// Without extras, id stays null and the check below opens the no-internet dialog even when
		// a connection exists.
		if (getIntent().getExtras() != null) {
			id = getIntent().getExtras().getString(
					"new_id");
			Log.w("NotificationNew", "NotificationNew para ir ao backoffice: id " + id);
			Log.w("NotificationNew", "NotificationNew recebida: id " + getIntent().getExtras().getString("new_id"));
			
			title = getIntent().getExtras().getString("title");
			subtitle = getIntent().getExtras().getString("subtitle");
		} else {
			Log.w("NotificationNew", "NotificationNew : bundle null");
		}
		
		if (isOnline() && id != null) {
			getMyNew();
			// The ad is requested only on the path that fetches the item.
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
		} else {
			Log.w("NotificationNew", "estou Offline");
			showInternetDialog();
		}
	}

	/**
	 * A network that is still connecting counts as online; no active network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Called only after an item has arrived, so it shows the fetched title rather than the one
	 * from the extras.
	 */
	private void navigationBar() {
		TextView titleNav = (TextView) findViewById(R.id.titlenavigationBar);
		titleNav.setText(title);

	}
	
	/**
	 * Two-step request: getToken, then onTokenResponse calls getNewById(id), whose answer reaches
	 * getANew or getError. The other callbacks are left empty.
	 */
	private void getMyNew() {
		
		BO = new BackOfficeRequest(activity) {

			@Override
			protected void onTokenResponse() {
				Log.w("NotificationNew", "NotificationNew : BACKOFFICE com o id  : " + id);

				BO.getNewById(id);		
			}

			@Override
			protected void getUserOrError(String iD) {
				
			}

			@Override
			protected void getUserByEmail(JSONObject user) {
				
			}

			@Override
			protected void getPublicUsers(JSONArray listUser) {
				
			}

			@Override
			protected void getMyNews(JSONArray listNews) {
				
			}

			@Override
			protected void getMyFriends(JSONArray listFriends) {
				
			}

			@Override
			protected void getANew(ItemNew news) {
				
				// A null item is handled like a back-office error: error dialog, then the wait
				// dialog closes.
				if (news != null) {
				
					// The item is written to the local database, and the helper is closed before
					// the fields are copied.
					db = new BDHelper(activity);
					db.setUpdateNewRow(news);
					db.closeDB();

					title = news.getTitle();
					subtitle = news.getSubtitle();
					description = news.getDescription();
					url = news.getUrl();
					imageLink = news.getImagelink();
					thumbnail = news.getThumbnail();
					
					navigationBar();
					setLayout();
				} else {
					Log.w("NotificationNew", "Nao foi encontrada nenhuma noticia com esse id");
					showErrorDialog();
					if (progress != null) {
						progress.dismiss();
					}
				}
			}

			@Override
			protected void getError() {
				Log.w("NotificationNew", "Nao foi encontrada nenhuma noticia com esse id. Este erro  veio do backoffice");
				showErrorDialog();
				if (progress != null) {
					progress.dismiss();
				}
				
			}
			
		};
		if (isOnline()) {
			BO.getToken();
		} else {
			showInternetDialog();
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must tap OK, which also closes the wait dialog
	 * and ends the activity.
	 */
	private void showInternetDialog() {
		final Dialog noInternet;
		
		noInternet = new Dialog(this);
		noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternet.setContentView(R.layout.errordialog_new);
		noInternet.setCancelable(false);
		Button ok = (Button)noInternet.findViewById(R.id.error_ok);
		ok.setOnClickListener (new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				noInternet.dismiss();
				progress.dismiss();
				finish();
			}
		});
		noInternet.show();

	}

	/**
	 * Same flow as the no-internet dialog, but with the error layout; progress is null-checked
	 * before it is dismissed.
	 */
	private void showErrorDialog() {

		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(false);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (progress != null) {
					progress.dismiss();
				}
				errorLayout.dismiss();
				finish();
			}
		});
		errorLayout.show();
	}

	private void setLayout() {
		
		Log.w("NotificationNew", "title - " + title);
		Log.w("NotificationNew", "subtitle - " + subtitle);
		Log.w("NotificationNew", "description - " + description);
		Log.w("NotificationNew", "url - " + url);
		Log.w("NotificationNew", "imageLink - " + imageLink);
		
		ImageButton imageTV = (ImageButton) findViewById(R.id.newsview_image);
		
		
		// A null or literal "null" link falls back to the thumbnail name. For example, imageLink
		// "null" with thumbnail "a.jpg" looks for a.jpg in the files directory.
		if (imageLink == null) {
			imageLink = thumbnail;
		} else {
			if (imageLink.equals("null")) {
				imageLink = thumbnail;
			}
		}
		// without an image link there is no file to show
		if (imageLink != null) {
			File file = new File(activity.getFilesDir(), imageLink);
			
			// If no such file exists, nothing is loaded and the button keeps the image from its
			// layout.
			if (file.exists()) {
				// Guards against the loader having been destroyed by onDestroy of an earlier
				// instance.
				if (!imageLoader.isInited()) {
					imageLoader.init(ImageLoaderConfiguration
							.createDefault(activity));
				}
				imageLoader.displayImage("file://" + file.getPath(),
						imageTV, options);
			}
		}

		if (url != null) {
			// An empty or "null" url leaves the image with no click action.
			if (!url.equals("") && !url.equals("null")) {
				imageTV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any failure here, such as no app to open the link, is printed and
						// ignored.
						try {
							Intent intent = new Intent(
									Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		TextView subtitleTV = (TextView) findViewById(R.id.newsview_subtitle);
		// A null subtitle hides its view, while a null description leaves that view's layout text.
		if (subtitle != null) {
			subtitleTV.setText(subtitle);
		} else {
			subtitleTV.setVisibility(View.GONE);
		}

		if (description != null) {
			TextView descriptionTV = (TextView) findViewById(R.id.newsview_description);
			descriptionTV.setText(description);
		}
		// Final step of the success path, so the wait dialog stays up until the item's layout is
		// complete.
		progress.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification_new, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears both caches and shuts down the shared loader; the isInited check skips this if
		// the loader is not set up.
		if (imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
			System.gc();
		}
	}
}
