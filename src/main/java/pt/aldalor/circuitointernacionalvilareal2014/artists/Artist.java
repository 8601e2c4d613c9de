/*
 * Shows the artists held in the local database as a list, where rows and taps both index the
 * shared itemsArtist field, and a tap opens an ArtistView through the host ArtistMain. A refresh
 * button is shown only when the device is online and a per-theme preference allows it. It asks the
 * back office for changes made after the date stored under the theme key, then rereads the
 * database and swaps in a new adapter. JSON entries become ItemArtist objects, and their Base64
 * thumbnails are written to the app's files directory for the shared ImageLoader to show. The
 * progress field must be set before any OrderAdapter is built, because the adapter constructor
 * dismisses it.
 */
package pt.aldalor.circuitointernacionalvilareal2014.artists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemArtist;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/**
 * List of artists read from the local database. onCreateView prepares a request for further
 * pages of 8, appended to the same list, but nothing sends it.
 */
public class Artist extends ListFragment {

	/**
	 * Host activity, cast in onCreateView, so this fragment must be shown inside an ArtistMain or
	 * the cast throws ClassCastException.
	 */
	private ArtistMain activity;
	private View v;
	/**
	 * Backing list shared by the adapter, getView and onListItemClick; whenever it is reassigned,
	 * a new OrderAdapter must be set so row positions keep matching it.
	 */
	private List<ItemArtist> itemsArtist;
	private OrderAdapter adaptor;
	private SharedPreferences preferences;
	private BackOfficeRequest BO;
	protected DisplayImageOptions options;
	private BDHelper db;
	private ImageLoader imageLoader;
	/**
	 * Wait dialog, dismissed by the OrderAdapter constructor, by the response handlers and by the
	 * error dialog's OK button.
	 */
	private ProgressDialog progress;
	/**
	 * Page number to request next; reset to 1 in onCreateView and raised after each paged request.
	 */
	private int pageArtist;

	public static Artist newInstance() {

		Artist frag = new Artist();
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is inflated and none of the fields below get set.
		if (container == null) {
			return null;
		} else {
			v = inflater.inflate(R.layout.news, container, false);

			activity = (ArtistMain) getActivity();

			this.preferences = this.activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);

			this.pageArtist = 1;
			// ImageLoader
			this.imageLoader = ImageLoader.getInstance();
			// Initialises the shared singleton; onDestroy destroys it again, and getView
			// re-initialises it if needed.
			this.imageLoader.init(ImageLoaderConfiguration.createDefault(this.activity));
			// Shows a stub while loading, ic_empty for an empty URI and the launcher icon when
			// loading fails (for example a missing thumbnail file); RGB_565 keeps 2 bytes per
			// pixel.
			this.options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub)
					.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			// Both helpers look views up in v, so they must run after the inflate above.
			setRefreshButton();
			this.navigationBar();
			this.progress = new ProgressDialog(this.activity);
			this.progress.setIndeterminate(true);
			this.progress.setCancelable(false);
			// Stays up until the OrderAdapter constructor below dismisses it.
			this.progress.show();
			this.progress.setContentView(R.layout.wait);

			db = new BDHelper(this.activity);
			// The database is opened only for this read and closed right after it.
			itemsArtist = db.getArtists();
			db.closeDB();
			Log.i("Artist", " ---------------------------- ");
			for (int i = 0; i < itemsArtist.size(); i++) {
				Log.w("Artist", "ID: " + itemsArtist.get(i).getId() + " TITLE: " + itemsArtist.get(i).getTitle());

			}
			Log.i("Artist", " ---------------------------- ");

			// Binds to the list just read and dismisses progress, so progress must already exist
			// here.
			this.adaptor = new OrderAdapter(activity);

			setListAdapter(adaptor);

			this.BO = new BackOfficeRequest(this.activity) {

				@Override
				protected void onTokenResponse() {
					Log.w("Artist", "pageArtist antes: " + pageArtist);
					// Example: with pageArtist 1 it asks for page 1 with 8 entries, then stores
					// and keeps 2 so the next call asks for page 2.
					BO.getEventInfoByThemeAndPage(getString(R.string.info_artistas), pageArtist, 8);
					Editor editor = preferences.edit();
					editor.putInt("pageArtist", ++pageArtist);
					editor.commit();
					Log.w("Artist", "pageArtist depois: " + pageArtist);
				}

				@Override
				protected void getUserOrError(String s) {

				}

				@Override
				protected void getUserByEmail(JSONObject o) {

				}

				@Override
				protected void getPublicUsers(JSONArray arg0) {

				}

				@Override
				protected void getMyNews(JSONArray response) {
					if (response != null) {
						db = new BDHelper(activity);
						// A page with fewer than 8 entries is the last one
						if (response.length() < 8) {
							Log.w("Artist", "Ja nao tenho mais artistas");
							Log.w("Artist", "numero paginas " + pageArtist);
							Editor editor = preferences.edit();
							editor.putBoolean("ARTISTUPDATE", false);
							editor.commit();
							Log.w("Artist", "state updateArtist " + preferences.getBoolean("ARTISTUPDATE", false));
						}

						// An entry that fails to parse is printed and skipped, so fewer items than
						// response.length() may be appended.
						for (int i = 0; i < response.length(); i++) {
							try {
								JSONObject data = response.getJSONObject(i);

								ItemArtist newItem = getItemArtist(data);

								itemsArtist.add(newItem);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (progress != null) {
							progress.dismiss();
						}
						// Writes the whole accumulated list, including earlier pages, not just
						// this response.
						db.setArtists(itemsArtist);
						db.closeDB();
						adaptor.notifyDataSetChanged();
					}
				}

				@Override
				protected void getMyFriends(JSONArray o) {

				}

				@Override
				protected void getError() {
					showErrorDialog();
				}

				@Override
				protected void getANew(ItemNew newItem) {

				}
			};

		}

		return (LinearLayout) v;
	}

	private void navigationBar() {

		TextView title = (TextView) v.findViewById(R.id.titlenavigationBar);
		title.setText(R.string.info_Artistas);

	}

	private void setRefreshButton() {
		final Button refresh = (Button) v.findViewById(R.id.bt_refresh);
		// The button stays in its layout state unless both hold; the click listener below is
		// attached either way.
		if (isOnline() && preferences.getBoolean("botao" + getString(R.string.info_artistas), false)) {
			v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
		}

		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each click builds a new request object and replaces the BO field.
				BO = new BackOfficeRequest(activity) {
					@Override
					protected void onTokenResponse() {
						Log.w("Artist",
								"Data para ir ao serviço de get updates and deletes da info das peferences: "
										+ preferences.getString(getString(R.string.info_artistas), null));
						Log.w("Artist", "Vou ao serviço buscar tudo do tema : " + getString(R.string.info_artistas));
						Log.w("Artist",
								"Data para ir ao serviço de get updates and deletes da info das peferences: "
										+ preferences.getString("artista", null));
						Log.w("Artist", "Vou ao serviço buscar tudo do tema : artista");
						try {

							// Ask for updates made after the last stored date. With none stored, "" fails to
							// parse and ends in getError like a date that cannot be read.
							Date infoOldDate = dateFormat.parse(preferences.getString(
									getString(R.string.info_artistas), ""));
							// Example: a stored time T yields a request for updates from T plus
							// 1000 ms.
							long plusSec = infoOldDate.getTime() + (1 * 1000);
							Date d = new Date(plusSec);
							BO.getUpdateInfoByDate(dateFormat.format(d), getString(R.string.info_artistas));
						} catch (ParseException e) {
							getError();
						}
					}

					@Override
					protected void getUserOrError(String s) {

					}

					@Override
					protected void getUserByEmail(JSONObject o) {

					}

					@Override
					protected void getPublicUsers(JSONArray arg0) {

					}

					@Override
					protected void getMyNews(JSONArray o) {

						// Stops the spin started on click and hides the button until a new
						// onCreateView shows it again.
						refresh.clearAnimation();
						refresh.setVisibility(View.GONE);
						itemsArtist = new ArrayList<ItemArtist>();
						db = new BDHelper(activity);
						itemsArtist = db.getArtists();
						db.closeDB();

						Log.w("Artist", "itemArtists : " + itemsArtist.size());
						Log.w("Artist", "Vou ao serviço buscar tudo do tema : " + String.valueOf(itemsArtist));
						if (progress != null) {
							progress.dismiss();
						}
						// The new adapter binds the list just read, keeping row and click
						// positions in step; its constructor dismisses progress as well.
						setListAdapter(new OrderAdapter(activity));

					}

					@Override
					protected void getMyFriends(JSONArray o) {

					}

					@Override
					protected void getError() {
						refresh.clearAnimation();
						showErrorDialog();

					}

					@Override
					protected void getANew(ItemNew newItem) {

					}
				};

				// When offline only the dialog appears, though the request built above has already
				// replaced BO.
				if (isOnline()) {
					progress = new ProgressDialog(activity);
					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.show();
					progress.setContentView(R.layout.wait);
					Log.w("Artist", "Momento do click : pageArtist : " + pageArtist);
					Log.w("Artist", "Momento do click : itemArtist : " + itemsArtist);
					Log.w("Artist", "Momento do click updateArtist : " + preferences.getBoolean("ARTISTUPDATE", false));
					// The rotation is cleared in getMyNews or getError.
					refresh.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation));
					BO.getToken();
				} else {
					showInternetDialog();
				}

			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		ArtistView frag = new ArtistView();

		Bundle args = new Bundle();

		// position indexes itemsArtist, which matches the rows because the current adapter was
		// built on this same list.
		ItemArtist item = itemsArtist.get(position);
		Log.w("Artist", "POSITION : " + position);
		Log.w("Artist", "ONCLICK ID: " + item.getId());
		args.putString("id", item.getId());
		args.putString("title", item.getTitle());
		args.putString("subtitle", item.getSubtitle());
		args.putString("description", item.getDescription());
		args.putString("url", item.getUrl());
		args.putString("imageLink", item.getImagelink());
		args.putString("thumbnail", item.getThumbnail());

		frag.setArguments(args);
		Log.w("News", "activity: " + activity.toString());

		// ArtistMain pushes the fragment on its stack, so back returns to this list.
		activity.performTransaction(frag);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the disc cache means images are read again from the files directory next time.
		if (imageLoader != null && imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();

		}
	}

	/**
	 * Row adapter over the outer itemsArtist list; it uses the fragment's imageLoader, options and
	 * activity.
	 */
	public class OrderAdapter extends ArrayAdapter<ItemArtist> {

		private Context context;
		File file;

		public OrderAdapter(Context context) {
			// progress must be non-null here, since it is dismissed unconditionally.
			super(context, R.layout.news_row, itemsArtist);

			this.context = context;
			progress.dismiss();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is given, inflating only when none exists.
			View v = convertView;
			if (v == null) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.news_row, null);

			}
			ItemArtist item = itemsArtist.get(position);
			Log.i("Artist", " ---------------------------- ");
			Log.w("ArtistView", "title - " + item.getTitle());
			Log.w("ArtistView", "imageLink - " + item.getImagelink());
			Log.w("ArtistView", "thumbnail - " + item.getThumbnail());

			Log.i("News", " ---------------------------- ");
			ImageView image = (ImageView) v.findViewById(R.id.news_row_image);

			try {
				// The thumbnail is a file name inside the files directory, either newsDefault.jpg
				// or artistThumb<id>.jpg; any exception, such as a null name, is printed and the
				// row keeps whatever image it had.
				file = new File(activity.getFilesDir(), item.getThumbnail());
				if (!imageLoader.isInited()) {
					imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
				}
				imageLoader.displayImage("file://" + file.getPath(), image, options);

			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView title = (TextView) v.findViewById(R.id.news_row_title);
			// A title that is null makes getNewString throw, so titles must be set.
			title.setText(getNewString(22, item.getTitle()));

			TextView subtitle = (TextView) v.findViewById(R.id.news_row_subtitle);

			// Hiding the view for a null or empty subtitle is needed because a recycled row may
			// still show an older one.
			if (item.getSubtitle() != null) {

				if (!item.getSubtitle().equals("")) {
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(getNewString(60, item.getSubtitle()));
				} else {
					subtitle.setVisibility(View.GONE);
				}

			} else {
				subtitle.setVisibility(View.GONE);
			}

			return v;
		}

	}

	/**
	 * Cuts only when at least 3 characters would be saved: with max 22 a 25-character title
	 * becomes its first 22 plus "..." and a 24-character one stays as it is; string must not be
	 * null.
	 */
	private String getNewString(int max, String string) {
		if (string.length() >= (max + 3)) {
			string = string.substring(0, max);
			string += "...";
		}
		return string;
	}

	/**
	 * Each getString throws JSONException for a missing key, and the callers then skip that entry.
	 */
	private ItemArtist getItemArtist(JSONObject item) throws JSONException {
		ItemArtist newItem = new ItemArtist();
		String artistId = item.getString("ROW_ID");

		newItem.setId(artistId);

		newItem.setTitle(item.getString("TITLE"));

		newItem.setDescription(item.getString("TEXT_DESCRIPTION"));

		newItem.setUrl(item.getString("URL"));

		String image = item.getString("IMAGES_MINI");
		// An empty value or the literal text "null" uses the bundled default name instead of a
		// file.
		if (image.equals("") || image.equals("null")) {
			newItem.setThumbnail("newsDefault.jpg");
		} else {
			byte[] imageByte = Base64.decode(image, Base64.DEFAULT);
			// Example: ROW_ID "15" gives artistThumb15.jpg, overwritten whenever that artist is
			// fetched again.
			String imgLink = "artistThumb" + artistId + ".jpg";
			saveImageBytesOnSDCard(imageByte, imgLink);

			newItem.setThumbnail(imgLink);
		}
		return newItem;
	}

	private void saveImageBytesOnSDCard(byte[] buffer, String filename) {
		OutputStream out = null;

		try {
			// Writes into the app's private files directory, replacing any file of that name.
			File outFile = new File(activity.getFilesDir(), filename);
			out = new FileOutputStream(outFile);
			out.write(buffer);
			out.flush();
			out.close();

		} catch (IOException e) {
			// On failure the item still carries the file name, so the loader later shows its fail
			// image.
			Log.e("tag", "Failed to copy asset file: " + filename, e);
		} finally {
			// Closes the stream when the write threw before the close in the try; on success the
			// second close has no effect.
			try { if (out != null) out.close(); } catch (IOException e) { }
		}

	}

	/**
	 * Not cancelable, so only the OK button closes it.
	 */
	private void showInternetDialog() {
		final Dialog errorLayout = new Dialog(this.activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.error_internet);

		TextView mensagem = (TextView) errorLayout.findViewById(R.id.errorMessage);
		mensagem.setText(getString(R.string.erro_message_artista));

		errorLayout.setCancelable(false);
		Button ok = (Button) errorLayout.findViewById(R.id.error_ok);

		// if button is clicked, close the custom dialog
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorLayout.dismiss();
			}
		});

		errorLayout.show();

	}

	/**
	 * A connection still being set up already counts as online.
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
	 * Cancelable; its OK button also dismisses the shared progress so a failed request's wait
	 * dialog goes away.
	 */
	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(this.activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);

		errorLayout.setCancelable(true);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);

		// if button is clicked, close the custom dialog
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (progress != null) {
					progress.dismiss();
				}
				errorLayout.dismiss();
			}
		});

		errorLayout.show();

	}

}
