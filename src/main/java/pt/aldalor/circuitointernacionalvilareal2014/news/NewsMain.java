/*
 * Hosts the news screens as an activity whose single container swaps between fragments, starting
 * with a News fragment and keeping its own stack of fragments so that Back returns to the previous
 * one. Fragments such as NewsView call performTransaction on this activity to open a new screen,
 * which pushes it onto the stack and replaces the container content. While the activity is
 * resumed, a timer pings the server every 30 seconds on a background thread and writes the result
 * into the "MKMakinas" shared preferences under the connectedToServer string key. An ad banner is
 * loaded at creation, and a wait dialog is shown until the first fragment transaction.
 */
package pt.aldalor.circuitointernacionalvilareal2014.news;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class NewsMain extends FragmentActivity {
	private SharedPreferences preferences;
	/**
	 * Fragments in display order, with the top being the one on screen. Transactions are never
	 * added to the FragmentManager back stack, so this stack alone drives Back navigation.
	 */
	private Stack<Fragment> mFragmentStack;
	private ProgressDialog progress;
	private BDHelper db;
	private BackOfficeRequest BO;
	/**
	 * pingPerformer recreates this timer after onPause has cancelled and nulled it, because a
	 * cancelled Timer throws if asked to schedule a new task.
	 */
	private Timer timerProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentStack = new Stack<Fragment>();
		setContentView(R.layout.newsmain);
		// The ping task reads this from the timer thread, so it must be assigned before onResume
		// starts that task.
		preferences = this.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		timerProgressBar = new Timer();
		navigationBar();

		// instantiate it within the onCreate method
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		// News becomes the bottom entry of the stack, so pressing Back while it is the only entry
		// finishes the activity.
		performTransaction(new News());
	}

	@Override
	protected void onResume() {
		super.onResume();
		pingPerformer();
	}

	@Override
	protected void onPause() {
		Log.w("NewsMain", "onPause");
		super.onPause();

		// Dismissing here keeps the dialog from outliving the paused window. Cancelling the timer
		// stops the background pings, and nulling it lets onResume build a fresh one.
		if (progress != null) {
			progress.dismiss();
		}

		if (timerProgressBar != null) {
			timerProgressBar.cancel();
			timerProgressBar = null;
		}
	}

	private void pingPerformer() {
		if (timerProgressBar == null) {
			timerProgressBar = new Timer();
		}

		// Periodically stores whether the server answers the ping
		timerProgressBar.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the UI thread, first at once and then every
				// 30000 ms. commit writes synchronously on that background thread.
				boolean connectionToServer = BackOfficeRequest.getPing();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(
						NewsMain.this
								.getString(R.string.connectedToServer),
						connectionToServer);
				editor.commit();
			}
		}, 0, 30000L);
	}

	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(NewsMain.this);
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
				performTransaction(new News());
			}
		});
		errorLayout.show();
	}

	private void navigationBar() {
		TextView titleNav = (TextView) this
				.findViewById(R.id.titlenavigationBar);
		titleNav.setText(R.string.news_name);
	}

	/**
	 * Because push returns its argument, the fragment is stacked and placed in R.id.layout_main in
	 * one step. The commit is asynchronous, so the fragment's view is built later, while the wait
	 * dialog is dismissed at once.
	 */
	public void performTransaction(Fragment frag) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.layout_main, mFragmentStack.push(frag));
		fragmentTransaction.commit();
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back pops the current fragment and shows the new top. That same instance is replaced in,
		// so its onCreateView runs again. When the stack empties, the default handling finishes
		// the activity. The isEmpty check keeps pop from throwing EmptyStackException.
		if (!mFragmentStack.isEmpty()) {
			mFragmentStack.pop();
		}
		if (mFragmentStack.size() > 0) {
			FragmentTransaction mFragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			mFragmentTransaction.replace(R.id.layout_main, mFragmentStack.peek());
			mFragmentTransaction.commit();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns false when there is no active network, since getActiveNetworkInfo then gives null.
	 * Returns true while that network is connected or still connecting, so it says nothing about
	 * whether the server itself answers.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private ItemNew getItemNew(JSONObject item) throws JSONException {
		ItemNew newItem = new ItemNew();
		String newId = item.getString("ROW_ID");
		newItem.setId(newId);
		newItem.setTitle(item.getString("TITLE"));
		newItem.setSubtitle(item.getString("SUB_TITLE"));
		newItem.setDescription(item
				.getString("TEXT_DESCRIPTION"));
		newItem.setUrl(item.getString("URL"));
		String image = item.getString("IMAGES_MINI");
		if (image.equals("") || image.equals("null")) {
			newItem.setThumbnail("newsDefault.jpg");
		} else {
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			String imgLink = "newsThumb" + newId + ".jpg";
			saveImageBytesOnSDCard(bte, imgLink);
			newItem.setThumbnail(imgLink);
		}

		return newItem;
	}

	private void saveImageBytesOnSDCard(byte[] buffer, String filename) {
		try {
			String exstoragePath = NewsMain.this.getFilesDir().toString();

			File outFile = new File(exstoragePath, filename);
			OutputStream out = new FileOutputStream(outFile);
			try {
				out.write(buffer);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + filename, e);
		}
	}
}
