/*
 * Shows the items of one info subcategory as list rows, each with a thumbnail from the app's files
 * folder and a shortened title, and opens a detail screen for the tapped row. newInstance stores
 * the list, theme and subcategory in the arguments, and onCreate restores them. onCreateView then
 * builds the OrderAdapter over that same list, so adapter rows and click positions index the same
 * items. The shared image loader is initialised in onCreateView and torn down in onDestroy, and
 * the dialog helpers and isOnline rely on the activity captured in onCreateView.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.circuitointernacionalvilareal2014.MainActivity;
import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemInfo;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class InfoSubCategoryList extends ListFragment {
	private MainActivity activity;
	private SharedPreferences preferences;
	private View v;
	private OrderAdapter adaptor;
	/**
	 * Backing list for both the adapter and onListItemClick; after onCreate it holds the list read
	 * back from the arguments, not the caller's list.
	 */
	private List<ItemInfo> itemInfo;

	private int pageArtist;
	private BDHelper db;

	private BackOfficeRequest BO;

	/**
	 * Created and shown in onCreateView, then dismissed by the OrderAdapter constructor or by the
	 * error dialog's OK button.
	 */
	private ProgressDialog progress;

	private String subcategory;
	private String theme;

	private ImageLoader imageLoader;
	protected DisplayImageOptions options;

	/**
	 * The list, theme and subcategory are set here and kept in the arguments, which onCreate reads
	 * back when the system recreates the fragment. onCreateView and the adapter read itemInfo, so it
	 * must be non-null.
	 */
	public static InfoSubCategoryList newInstance(List<ItemInfo> itemInfo,
			String theme, String subcategory) {
		InfoSubCategoryList infoList = new InfoSubCategoryList();
		infoList.setTheme(theme);
		infoList.setArrayItemInfo(itemInfo);
		infoList.setSubCategory(subcategory);
		Bundle args = new Bundle();
		// A List need not be Serializable, so it is copied into an ArrayList before going into the
		// bundle.
		args.putSerializable("INFO_LIST", new ArrayList<ItemInfo>(itemInfo));
		args.putString("INFO_THEME", theme);
		args.putString("INFO_SUBCATEGORY", subcategory);
		infoList.setArguments(args);
		return infoList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The unchecked cast depends on INFO_LIST holding the ArrayList of ItemInfo that
		// newInstance put there.
		setArrayItemInfo((List<ItemInfo>) getArguments().getSerializable("INFO_LIST"));
		setTheme(getArguments().getString("INFO_THEME"));
		setSubCategory(getArguments().getString("INFO_SUBCATEGORY"));
	}

	protected void setSubCategory(String subcategory) {
		this.subcategory = subcategory;
	}

	protected void setArrayItemInfo(List<ItemInfo> itemInfo) {
		this.itemInfo = itemInfo;
	}

	protected void setTheme(String theme) {
		this.theme = theme;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		} else {
			v = inflater.inflate(R.layout.info_subcategory_list, container,
					false);
			// The cast requires the host activity to be MainActivity.
			activity = (MainActivity) getActivity();
			preferences = activity.getSharedPreferences("MKMakinas",
					Context.MODE_PRIVATE);
			pageArtist = 1;

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_stub)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_launcher)
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// The dialog must exist before OrderAdapter is built below, because its constructor
			// dismisses it; so the wait screen shows only while the adapter is being created.
			progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
			// Called after show, this replaces the dialog's default content with the wait layout.
			progress.setContentView(R.layout.wait);

			Log.i("Artist", " ---------------------------- ");
			for (int i = 0; i < itemInfo.size(); i++) {
				Log.w("Artist",
						"ID: " + itemInfo.get(i).getId() + " TITLE: "
								+ itemInfo.get(i).getTitle());
			}
			Log.i("Artist", " ---------------------------- ");
			adaptor = new OrderAdapter(activity);
			setListAdapter(adaptor);

			return (LinearLayout) v;
		}
	}

	/**
	 * Hides the title view in the inflated layout; v must already be set, so this works only after
	 * onCreateView.
	 */
	private void navigationBar() {
		TextView title = (TextView) v.findViewById(R.id.titlenavigationBar);
		title.setVisibility(View.GONE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		InfoSubCategoryListView infoSCL = new InfoSubCategoryListView();

		Bundle bundle = new Bundle();
		ItemInfo item = itemInfo.get(position);
		Log.w("Artist", "POSITION : " + position);
		Log.w("Artist", "ONCLICK ID: " + item.getId());
		bundle.putString("id", item.getId());
		bundle.putString("title", item.getTitle());
		bundle.putString("description", item.getDescription());
		bundle.putString("url", item.getUrl());
		bundle.putString("imageLink", item.getImageLink());
		Intent intent = new Intent(activity, InfoSubCategoryListView.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * ArrayAdapter over the fragment's itemInfo list that fills news_row rows with a thumbnail and
	 * a shortened title.
	 */
	public class OrderAdapter extends ArrayAdapter<ItemInfo> {

		private Context context;
		File file;

		public OrderAdapter(Context context) {
			// Handing itemInfo to the superclass makes the adapter's row count come from the same
			// list that getView reads.
			super(context, R.layout.news_row, itemInfo);
			this.context = context;
			progress.dismiss();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused and only new ones are inflated; image and title are set on
			// every call, so a reused row shows the current item.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.news_row, null);

			}
			ItemInfo item = itemInfo.get(position);

			Log.i("Artist", " ---------------------------- ");
			Log.w("ArtistView", "title - " + item.getTitle());
			Log.w("ArtistView", "imageLink - " + item.getImageLink());
			Log.i("News", " ---------------------------- ");

			ImageView image = (ImageView) v.findViewById(R.id.news_row_image);
			image.setScaleType(ScaleType.CENTER_INSIDE);
			// Any failure building the file path or starting the load is logged and shows the empty
			// image, and the row still gets its title.
			try {
				file = new File(activity.getFilesDir(), item.getImageLink());
				if (!imageLoader.isInited()) {
					// initialize image loader
					imageLoader.init(ImageLoaderConfiguration
							.createDefault(activity));
				}
				imageLoader.displayImage("file://" + file.getPath(), image,
						options);
			} catch (Exception e) {
				e.printStackTrace();
				image.setImageResource(R.drawable.ic_empty);
			}
			TextView title = (TextView) v.findViewById(R.id.news_row_title);
			// With max 22, titles of 25 or more characters are cut to 22 characters plus an
			// ellipsis.
			title.setText(getNewString(22, item.getTitle()));

			return v;
		}
	}

	/**
	 * Truncates only when the result is no longer than the input. With max 22, a 25-character
	 * string becomes 22 characters plus "..." (25 in all), while a 24-character one is returned
	 * unchanged. string must be non-null.
	 */
	private String getNewString(int max, String string) {
		String newString;
		if (string.length() >= max + 3) {
			newString = string.substring(0, max);
			newString = newString + "...";
			string = newString;
		}
		return string;
	}

	/**
	 * Shows an untitled dialog with the artist error message that neither back nor an outside
	 * touch closes, only its OK button.
	 */
	private void showInternetDialog() {
		final Dialog noInternet = new Dialog(activity);
		noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternet.setContentView(R.layout.error_internet);
		TextView mensagem = (TextView) noInternet
				.findViewById(R.id.errorMessage);
		mensagem.setText(getString(R.string.erro_message_artista));
		noInternet.setCancelable(false);
		Button ok = (Button) noInternet.findViewById(R.id.error_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				noInternet.dismiss();
			}
		});
		noInternet.show();
	}

	/**
	 * True when an active network exists and is connected or connecting; with no active network
	 * getActiveNetworkInfo returns null and the result is false.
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

	/**
	 * This dialog can be cancelled with back, but only its OK button also dismisses the progress
	 * dialog.
	 */
	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);

		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (progress != null) {
					progress.dismiss();
				}
				errorLayout.dismiss();
			}
		});
		errorLayout.show();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same teardown as in InfoSubCategory: the shared loader loses both caches and stays
		// destroyed until the next init.
		if (imageLoader != null && imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
		}
	}
	/**
	 * Returns the subcategory set by newInstance and restored in onCreate.
	 */
	public String getSubcategory() {
		return subcategory;
	}

}
