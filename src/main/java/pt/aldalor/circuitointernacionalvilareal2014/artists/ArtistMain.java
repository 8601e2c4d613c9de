/*
 * Hosts the artist screens: on creation it resets the paging and update flags in preferences,
 * shows a wait dialog and puts an Artist fragment into layout_main. Each fragment shown through
 * performTransaction is pushed onto the activity's own stack. onBackPressed pops that stack to
 * show the previous fragment, or uses the default back behaviour when nothing is left.
 * setRefreshButton fetches the first page of 8 artists, replaces the stored artists with it,
 * writing thumbnails to the files directory, and then shows a fresh Artist that reads the new
 * rows.
 */
package pt.aldalor.circuitointernacionalvilareal2014.artists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemArtist;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class ArtistMain extends FragmentActivity {

	/**
	 * Fragments in display order; the top is the one currently shown.
	 */
	private Stack<Fragment> mFragmentStack = new Stack<Fragment>();

	private BackOfficeRequest BO;
	private SharedPreferences preferences;
	/**
	 * Shown in onCreate and dismissed by performTransaction or by the error dialog's OK button.
	 */
	private ProgressDialog progress;
	private BDHelper db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsmain);

		this.preferences = this.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);

		/* *--------Navigation bar------------- */
		this.navigationBar();

		// Each creation resets pageNews to 1 and ARTISTUPDATE to false.
		Editor editor = preferences.edit();
		editor.putInt("pageNews", 1);
		editor.putBoolean("ARTISTUPDATE", false);
		editor.commit();

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		// performTransaction dismisses the wait dialog right after committing, so it shows only
		// briefly here.
		this.performTransaction(new Artist());
	}

	private void setRefreshButton() {
		final Button refresh = (Button) findViewById(R.id.bt_refresh);
		refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BO = new BackOfficeRequest(ArtistMain.this) {

					@Override
					protected void onTokenResponse() {
						// Always page 1 with 8 entries, so this is a full reload rather than a
						// paged fetch.
						BO.getEventInfoByThemeAndPage(getString(R.string.info_artistas), 1, 8);
					}

					@Override
					protected void getUserOrError(String s) {

					}

					@Override
					protected void getUserByEmail(JSONObject o) {

					}

					@Override
					protected void getMyNews(JSONArray response) {
						Log.w("ArtistMain ", "getMyNews response from getNewsByPage");
						db = new BDHelper(ArtistMain.this);
						// Deletes only when something came back, so an empty response keeps the
						// old artists.
						if (response.length() > 0) {
							db.onDeleteArtists();
						}

						List<ItemArtist> items = new ArrayList<ItemArtist>();

						for (int i = 0; i < response.length(); i++) {

							try {
								JSONObject data = response.getJSONObject(i);

								ItemArtist newItem = getItemArtist(data);
								items.add(newItem);
								// Clears each entry once parsed; every index is read only once, so
								// later iterations are unaffected.
								response.put(i, null);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						db.setArtists(items);
						db.closeDB();

						refresh.clearAnimation();
						// The new Artist reads the replaced rows from the database and is pushed
						// on top of the stack.
						ArtistMain.this.performTransaction(new Artist());

					}

					@Override
					protected void getPublicUsers(JSONArray arg0) {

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
				// When offline nothing is sent and no dialog appears; otherwise ARTISTUPDATE is
				// set true before the request.
				if (isOnline()) {
					Editor editor = preferences.edit();
					editor.putInt("pageNews", 1);
					editor.putBoolean("ARTISTUPDATE", true);
					editor.commit();
					refresh.startAnimation(AnimationUtils.loadAnimation(ArtistMain.this, R.anim.refresh_rotation));
					BO.getToken();
				}

			}
		});

	}

	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(this);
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

	private void navigationBar() {

		TextView title = (TextView) findViewById(R.id.titlenavigationBar);
		title.setText(R.string.info_Artistas);

	}

	/**
	 * Replaces whatever is in layout_main and pushes the fragment, so back can return to the one
	 * shown before.
	 */
	public void performTransaction(Fragment frag) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.layout_main, mFragmentStack.push(frag));
		fragmentTransaction.commit();
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Example: with [Artist, ArtistView] back pops ArtistView and shows Artist, and a second
		// back empties the stack and uses the default behaviour.
		if (!mFragmentStack.isEmpty()) {
			mFragmentStack.pop();
		}
		// If there are items in the fragment stack, return to the previous one, else use
		// the default back behaviour
		if (mFragmentStack.size() > 0) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.layout_main, mFragmentStack.peek());
			fragmentTransaction.commit();
		} else {
			super.onBackPressed();
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Same mapping as in Artist: a missing key throws JSONException, and the caller skips that
	 * entry.
	 */
	private ItemArtist getItemArtist(JSONObject item) throws JSONException {
		ItemArtist newItem = new ItemArtist();
		String artistId = item.getString("ROW_ID");

		newItem.setId(artistId);

		newItem.setTitle(item.getString("TITLE"));

		newItem.setDescription(item.getString("TEXT_DESCRIPTION"));

		newItem.setUrl(item.getString("URL"));

		String image = item.getString("IMAGES_MINI");
		if (image.equals("") || image.equals("null")) {
			newItem.setThumbnail("newsDefault.jpg");
		} else {
			byte[] imageByte = Base64.decode(image, Base64.DEFAULT);
			// Example: ROW_ID "15" gives artistThumb15.jpg in the files directory.
			String imgLink = "artistThumb" + artistId + ".jpg";
			saveImageBytesOnSDCard(imageByte, imgLink);

			newItem.setThumbnail(imgLink);
		}
		return newItem;
	}

	private void saveImageBytesOnSDCard(byte[] buffer, String filename) {
		OutputStream out = null;

		try {
			File outFile = new File(this.getFilesDir(), filename);
			out = new FileOutputStream(outFile);
			out.write(buffer);
			out.flush();
			out.close();

		} catch (IOException e) {
			// On failure the item still refers to this file name, so the list later shows its fail
			// image.
			Log.e("tag", "Failed to copy asset file: " + filename, e);
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) { }
		}

	}

}
