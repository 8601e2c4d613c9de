/*
 * Runs the per-day agenda as a standalone activity. Database items are grouped by day, each day
 * gets an Agenda page in a ViewPager, and day tabs with an underline indicator appear only for two
 * or more days. Views come from the activity's own layout, pages from the support fragment
 * manager, and the indicator uses its own selected color. A refresh goes from token to agenda
 * request to either getMyNews or getError; both paths empty the shared fragments, agendas and
 * dates before getAgenda rebuilds from the database.
 */
package pt.aldalor.circuitointernacionalvilareal2014.agenda;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemAgenda;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class NotificationAgenda extends FragmentActivity {

	private Activity activity;
	/**
	 * Pages in the same order as dates; MyPageFragmentAdapter serves them by index.
	 */
	private ArrayList<Agenda> fragments;
	private MyPageFragmentAdapter pageAdapter;
	private ViewPager viewPager;
	/**
	 * Day string to that day's items; the lists are handed to the pages without copying.
	 */
	private Map<String, ArrayList<ItemAgenda>> agendas;
	private ProgressDialog progress;
	/**
	 * Day strings in first-seen order, which sets the order of pages and tabs.
	 */
	private ArrayList<String> dates;
	private BackOfficeRequest BO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_agenda);

		activity = this;
		fragments = new ArrayList<Agenda>();
		agendas = new TreeMap<String, ArrayList<ItemAgenda>>();
		dates = new ArrayList<String>();
		setRefreshButton();

		// Shown while the database is read and dismissed as soon as getAgenda returns.
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		getAgenda();

		if(progress != null)
			progress.dismiss();


	}

	private void setRefreshButton() {

		final Button refresh = (Button)findViewById(R.id.bt_refresh);
		// The listener below is attached in every case; only the button's visibility depends on
		// being online at creation.
		if(isOnline()) 
			findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Each tap replaces the request object; the callbacks call getAgenda on this same
				// field.
				BO = new BackOfficeRequest(activity) {

					@Override
					protected void onTokenResponse() {
						Log.w("agenda", "VOU FAZER UM PULL DA AGENDA");
						// Runs after the token arrives; the agenda reply is handled in getMyNews.
						BO.getAgenda();
					}

					@Override
					protected void getMyFriends(JSONArray response) {	}

					@Override
					protected void getPublicUsers(JSONArray response) { }

					@Override
					protected void getUserByEmail(JSONObject response) { }

					@Override
					protected void getUserOrError(String id) { }

					@Override
					protected void getMyNews(JSONArray response) {

						Log.w("agenda", "VOU FAZER UM PULL DA AGENDA DA BASE DE DADOS DA APP");

						refresh.clearAnimation();
						fragments.clear();
						agendas.clear();
						dates.clear();
						// Drops the pager's count to zero before its views and the tabs are
						// removed, so stale pages are not served.
						pageAdapter.notifyDataSetChanged();
						viewPager.removeAllViews();

						LinearLayout agendaTabs  = (LinearLayout)findViewById(R.id.agenda_tabs);
						agendaTabs.removeAllViews();

						// The screen's own getAgenda: a bare call would name BackOfficeRequest.getAgenda and
						// send the request again.
						NotificationAgenda.this.getAgenda();

						if(progress != null)
							progress.dismiss();


					}

					@Override
					protected void getANew(ItemNew item) { }

					@Override
					protected void getError() {

						Toast.makeText(activity.getApplicationContext(), "Recebi um erro ao ir ao serviço e nao atualizei a BD", Toast.LENGTH_LONG).show();

						if(progress != null)
							progress.dismiss();

						// mostra os valores anteriormente guardados na BD
						// getMyNews empties the lists and the tab bar first, so no day shows twice.
						getMyNews(null);

					}
				};

				// Offline at tap time shows the dialog instead, and the spinner and animation are
				// not started.
				if(isOnline()) {

					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.show();
					progress.setContentView(R.layout.wait);

					Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation);
					refresh.startAnimation(rotation);
					// The spinner and rotation stay on until getMyNews or getError runs.
					BO.getToken(); 

				} else showInternetDialog();

			}
		});

	}

	private void getAgenda() {

		// vai buscar a agenda à base de dados
		BDHelper db = new  BDHelper(activity);
		List<ItemAgenda> items = db.getAgenda();

		// Each item joins its day's list; dates gains a day only when the map lacks that key.
		for(int i = 0 ; i < items.size() ; i++) { 

			ItemAgenda item = items.get(i);
			String data = item.getData();

			if(agendas.containsKey(data)) {

				ArrayList<ItemAgenda> myAgenda = agendas.get(data);
				myAgenda.add(item);
				agendas.put(data, myAgenda);

			} else {  // dia ainda não foi encontrado

				ArrayList<ItemAgenda> myAgenda = new ArrayList<ItemAgenda>();
				myAgenda.add(item);
				agendas.put(data, myAgenda);
				dates.add(data);	
			}

		}

		// Iterating by dates keeps pages in first-seen order rather than the TreeMap's sorted
		// order; both hold one entry per day.
		for( int i = 0 ; i < agendas.size() ;i++) {
			fragments.add(Agenda.newInstance(agendas.get(dates.get(i))));
			Log.w("Agenda" ,agendas.get(dates.get(i)).size() + "");
		}

		db.closeDB();

		viewPager = (ViewPager)findViewById(R.id.agenda_viewpager);
		// Rebuilt each time getAgenda runs, with the activity's support fragment manager.
		pageAdapter = new MyPageFragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pageAdapter);

		LinearLayout agendaTabs  = (LinearLayout)findViewById(R.id.agenda_tabs);
		UnderlinePageIndicator indicatorLine = (UnderlinePageIndicator) findViewById(R.id.agenda_indicator_line);

		// With zero or one day the tab bar and indicator are hidden, and the single page, if any,
		// fills the pager.
		if(dates.size() > 1) {

			String novaDate;

			// Today's month and day with two digits each, compared by exact string match with the
			// stored day strings.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
			Date dateTemp = new Date();
			novaDate = sdf.format(dateTemp);

			Log.w("novaDate : ",  novaDate + "");

			if(dates.contains(novaDate)) {

				for(int i = 0 ; i != dates.size() ; i++) {
					if(dates.get(i).equals(novaDate)){
						viewPager.setCurrentItem(i);
						break;
					}
				}
			}

			// Each tab gets its own index, so tapping it shows the page at that position.
			for(int i = 0 ; i < dates.size() ; i++) 
				agendaTabs.addView(createNewTab(dates.get(i), i));

			agendaTabs.setVisibility(View.VISIBLE);
			indicatorLine.setVisibility(View.VISIBLE);
			indicatorLine.setViewPager(viewPager);
			indicatorLine.setFades(false);
			indicatorLine.setSelectedColor(getResources().getColor(R.color.branco));

		} else { // só tem um dia

			agendaTabs.setVisibility(View.GONE);
			indicatorLine.setVisibility(View.GONE);
		}

		pageAdapter.notifyDataSetChanged();
	}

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
	}

	// check disponibilidade internet
	private boolean isOnline() {
		// Counts a connection that is still being set up; returns false when there is no active
		// network.
		ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {

			Log.w("online", "estou on");
			return true;
		}

		return false;
	}

	private void showInternetDialog() {

		// Only the OK button can close this dialog, since it is not cancelable.
		final Dialog noInternet = new Dialog(activity);
		noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternet.setContentView(R.layout.error_internet);
		TextView mensagem = (TextView) noInternet.findViewById(R.id.errorMessage);
		mensagem.setText(getString(R.string.erro_message_agenda));

		noInternet.setCancelable(false);
		Button ok = (Button) noInternet.findViewById(R.id.error_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				noInternet.dismiss();
			}
		});

		noInternet.show();
	}

	private Button createNewTab(final String text, final int position){
		final Button button = new Button(activity);
		// Zero width plus weight 1 splits the tab bar evenly, so four days give four equal tabs.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,1)); // weight 1
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTypeface(null, Typeface.BOLD);
		button.setBackgroundColor(Color.TRANSPARENT);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(position);
			}
		});

		return button;
	}


}
