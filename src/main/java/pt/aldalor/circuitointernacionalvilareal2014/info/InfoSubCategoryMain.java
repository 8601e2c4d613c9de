/*
 * Shows the info items of one theme as ViewPager pages, one per subcategory. getInfo reads the
 * theme's items from the local database, groups them by subcategory in infos, sorts the names into
 * subcategories, and builds one InfoSubCategory page per group, adding tab buttons only when there
 * are at least two. A refresh button asks the back office for a token and then for updates and
 * deletes since a stored date; on the reply or on error, the shared lists are cleared and getInfo
 * rebuilds the pager from the database. fragments, infos and subcategories are shared by getInfo,
 * the adapter and the refresh callbacks, and must stay in step, index i of fragments matching name
 * i of subcategories.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemInfo;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class InfoSubCategoryMain extends Fragment{

	private Activity activity;
	private BackOfficeRequest BO;
	private SharedPreferences preferences;
	/**
	 * Keyed by subcategory name; the TreeMap keeps keys in the same natural String order as the
	 * sorted subcategories list.
	 */
	private Map<String, ArrayList<ItemInfo>> infos;
	private ViewPager viewPager;
	private ArrayList<String> subcategories;
	private String theme;
	private ArrayList<InfoSubCategory> fragments;
	private PagerTitleStrip scrollTabView;
	private View v;
	private MyPageFragmentAdapter pageAdapter;
	private ProgressDialog progress;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.info_subcategory_main, container, false);
		activity = getActivity();

		scrollTabView = (PagerTitleStrip) v.findViewById(R.id.pager_title_strip);
		preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		activity = getActivity();
		fragments = new ArrayList<InfoSubCategory>();
		infos = new TreeMap<String, ArrayList<ItemInfo>>();
		subcategories = new ArrayList<String>();

		// theme must be read before navigationBar and setRefreshButton, which both use it.
		theme = getArguments().getString("INFO_THEME");

		navigationBar();
		setRefreshButton();

		progress = new ProgressDialog(container.getContext());
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		// getInfo runs synchronously on the UI thread, so the wait dialog is dismissed as soon as
		// it returns.
		getInfo();

		if (progress != null) progress.dismiss();

		return v;
	}

	private void navigationBar() {
		TextView title = (TextView) v.findViewById(R.id.agenda_titlenavbar);
		title.setText(theme.toUpperCase());
	}

	private void setRefreshButton() {
		final String TAG = "info";

		final Button refresh	= (Button) v.findViewById(R.id.bt_refresh);
		// The flag key is "botao" followed by the theme, so theme "X" reads "botaoX".
		Log.w(TAG, "Estado do butao de refresh  " + preferences.getBoolean("botao" + theme, false));
		if (isOnline()) {
			// The button is shown and pulses only when online, the theme's flag is set and the
			// event end date has not passed; the click listener is attached in every case.
			if (preferences.getBoolean("botao" + theme, false) && !dateEventPassed()) {
				v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
				Animation alpha = AnimationUtils.loadAnimation(activity, R.anim.alpha); 
				refresh.startAnimation(alpha); 
			}
		}

		refresh.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View arg0) {

				// A new request object is made on each click; only the token, news and error
				// callbacks do anything here.
				BO = new BackOfficeRequest(activity) {

					protected void onTokenResponse() {
						Log.w("InfoSubCategory", "Vou ao serviço buscar tudo do tema : " + theme);
						// The last sync date is stored under the theme name itself; when absent,
						// the fixed fallback date is sent.
						Log.w("InfoSubCategory", "Data para ir ao serviço de get updates and deletes da info das peferences: " + preferences.getString(theme, "2004-02-11T00:00:00.000Z"));
						// The technical-teams theme is sent to the server under a different string
						// from its display name; every request asks for page 0 with 8 records.
						if(theme.equals(getString(R.string.info_equipas_tecnicas))){
							BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords(preferences.getString(theme, "2004-02-11T00:00:00.000Z"), getString(R.string.info_equipastecnicas), 0, 8);
						}
						else{
							BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords(preferences.getString(theme, "2004-02-11T00:00:00.000Z"), theme, 0, 8);
						}
					}

					protected void getMyFriends(JSONArray response) {}

					protected void getPublicUsers(JSONArray response) {}

					protected void getUserByEmail(JSONObject response) {}

					protected void getUserOrError(String email) {}

					// All three collections are cleared together so they stay aligned, and the old
					// adapter is told its count is now 0 before getInfo installs a new one.
					protected void getMyNews(JSONArray response) {
						Log.w("InfoSubCategory", "VOU FAZER UM PULL DA INFO DA BASE DE DADOS DA APP");
						refresh.clearAnimation();
						refresh.setVisibility(View.GONE);
						fragments.clear();
						infos.clear();
						subcategories.clear();
						pageAdapter.notifyDataSetChanged();
						InfoSubCategoryMain.this.getInfo();

						if (progress != null) progress.dismiss();

					}

					protected void getANew(ItemNew aNew) {}

					// On error the pager is rebuilt from the local database as on success, then
					// the error dialog is shown.
					protected void getError() {
						refresh.clearAnimation();
						refresh.setVisibility(View.GONE);
						fragments.clear();
						infos.clear();
						subcategories.clear();
						pageAdapter.notifyDataSetChanged();
						InfoSubCategoryMain.this.getInfo();

						if (progress != null) progress.dismiss();
						showErrorDialog();
					}
				};

				// A request is sent only with a network and the connectedToServer flag set;
				// otherwise a dialog is shown and nothing is sent.
				if (isOnline()) {
					if (preferences.getBoolean(getString(R.string.connectedToServer), false)) { 
						progress.setIndeterminate(true);
						progress.setCancelable(false);
						progress.show();
						progress.setContentView(R.layout.wait);

						/* Inicia a rotação do botao */
						refresh.startAnimation(AnimationUtils.loadAnimation(activity,  R.anim.refresh_rotation));

						// getToken starts the chain; onTokenResponse then sends the update
						// request.
						BO.getToken();
					}
					else {
						showErrorDialog();
					}
				} else {
					showInternetDialog();
				}
			}
		});

	}
	
	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (progress != null) progress.dismiss();
				errorLayout.dismiss();
			}
		});
		errorLayout.show();
	}

	private void getInfo() {
		final String TAG = "InfoSubCategory";

		BDHelper db = new BDHelper(activity);

		List<ItemInfo> items = db.getInfo(theme);
		Log.w(TAG, "Lista de items para aquele tema" + items.toString());

		for (int i = 0; i < items.size(); i++) {

			ItemInfo item = items.get(i);
			String subcategory = item.getSubcategory();

			Log.w(TAG, "tema : " + theme + " subcategoria " + subcategory);

			// A missing subcategory, or one ending in "null", goes into the shared no-subcategory
			// group.
			if (subcategory == null || subcategory.endsWith("null")) subcategory = getString(R.string.info_sem_subcategoria); 

			// Items keep database order within a group, and a name is added to subcategories only
			// on its first item, so each name appears once.
			if (infos.containsKey(subcategory)) {
				ArrayList<ItemInfo> myAgenda = infos.get(subcategory);
				myAgenda.add(item);
				infos.put(subcategory, myAgenda);
			} else {
				ArrayList<ItemInfo> myInfo = new ArrayList<ItemInfo>();
				myInfo.add(item);
				infos.put(subcategory, myInfo);
				subcategories.add(subcategory);
			}
		}

		// Natural String order is case-sensitive, so "B" sorts before "a"; this matches the
		// TreeMap's key order.
		Collections.sort(subcategories);

		// infos.size() equals subcategories.size() because each new key is added to both.
		for (int i = 0; i < infos.size(); i++) {
			fragments.add(InfoSubCategory.newInstance(infos.get(subcategories.get(i)), theme, subcategories.get(i)));
			Log.w(TAG, "" + infos.get(subcategories.get(i)).size());
		}

		db.closeDB();

		viewPager = (ViewPager) v.findViewById(R.id.agenda_viewpager);

		// A new adapter replaces any earlier one on every call.
		pageAdapter = new MyPageFragmentAdapter(getFragmentManager());

		viewPager.setAdapter(pageAdapter);

		UnderlinePageIndicator indicatorLine = (UnderlinePageIndicator) v.findViewById(R.id.agenda_indicator_line);

		Log.w(TAG, " scrollTabView : " + scrollTabView);
		Log.w(TAG, " v : " + v);

		// The tabs of an earlier load go; the strip's own title views are not buttons and stay.
		for (int i = scrollTabView.getChildCount() - 1; i >= 0; i--)
			if (scrollTabView.getChildAt(i) instanceof Button) scrollTabView.removeViewAt(i);

		// With one subcategory or none, the tabs and underline are hidden and the pager shows a
		// single page or nothing.
		if (subcategories.size() > 1) {
			scrollTabView.setVisibility(View.VISIBLE);
			indicatorLine.setVisibility(View.VISIBLE);
			for (int i = 0; i < subcategories.size(); i++) {
				Log.w(TAG, "" + scrollTabView);
				Log.w(TAG, "Subcategoria : "  + subcategories.get(i));
				// Tab i moves the pager to page i, the page built for the same name.
				scrollTabView.addView(createNewTab(subcategories.get(i), i));
				Log.w(TAG, "new tab adicionada");
			}

			indicatorLine.setViewPager(viewPager);
			indicatorLine.setFades(false);
			indicatorLine.setSelectedColor(getResources().getColor(R.color.magenta));
		} else {
			scrollTabView.setVisibility(View.GONE);
			indicatorLine.setVisibility(View.GONE);
		}

		pageAdapter.notifyDataSetChanged();
	}

	private boolean isOnline() {
		final String TAG = "online";

		ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			Log.w(TAG, "estou on");

			return true;
		}

		return false;
	}

	@SuppressLint("SimpleDateFormat") 
	private boolean dateEventPassed() {
		final String TAG = "InfoSubCategory";

		preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		String data_fim = preferences.getString("DATA_FIM", "2014-05-31");

		DateFormat actual = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		actual.format(today);

		Log.w(TAG, "Hoje formatado: " + today);
		Log.w(TAG, "Data fim do servidor = " + data_fim);

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date dat_fim = format.parse(data_fim);
			
			Log.w(TAG, "data_fim formatada= " + dat_fim);
			
			Log.w("data", "" + today.compareTo(dat_fim));

			if ( today.compareTo(dat_fim) >= 1) {
				Log.w(TAG, "maior ou igual a 1");
				return true;
			}
			else
				Log.w("data", "igual 0 ou menor");

		} catch (ParseException e) {
			Log.w(TAG, "excepçao apanhada na data");
			e.printStackTrace();
		}

		return false;
	}

	private void showInternetDialog() {
		final Dialog noInternet = new Dialog(activity);
		noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternet.setContentView(R.layout.error_internet);
		TextView mensagem = (TextView) noInternet.findViewById(R.id.errorMessage);
		mensagem.setText(getString(R.string.erro_message_agenda));
		// Not cancelable, so only the OK button closes it.
		noInternet.setCancelable(false);
		Button ok = (Button) noInternet.findViewById(R.id.error_ok);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Close dialog
				noInternet.dismiss();
			}
		});
		noInternet.show();
	}

	/**
	 * Width 0 with weight 1 makes every tab share the strip's width equally.
	 */
	private Button createNewTab(final String value, final int position) {
		Button button = new Button(activity);
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		button.setText(value);
		button.setTextColor(Color.WHITE);
		button.setTypeface(null,Typeface.BOLD);
		button.setBackgroundColor(Color.TRANSPARENT);

		button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				viewPager.setCurrentItem(position);
			}
		});

		return button;
	}

	/**
	 * The adapter reads the fragments field directly, so a changed list needs
	 * notifyDataSetChanged.
	 */
	public class MyPageFragmentAdapter extends FragmentStatePagerAdapter {
		public MyPageFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The page title is the page's subcategory name, or empty text when there are no
			// pages.
			return (fragments.size() > 0) ? fragments.get(position).getSubcategory() : "";
		}
	}

}
