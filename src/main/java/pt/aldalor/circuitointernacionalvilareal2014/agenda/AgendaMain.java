/*
 * Builds the agenda screen. Items read from the local database are grouped by day, each day gets
 * one Agenda page in a ViewPager, and a row of day tabs with an underline indicator appears when
 * there is more than one day. The refresh button asks the back office for a token and then for the
 * agenda. Both the success and the error callbacks clear the fragments, map, dates, pager and tab
 * bar, then rebuild everything from the database through getAgenda. getAgenda only appends to the
 * fragments, agendas and dates collections, so they must be emptied before it runs again.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class AgendaMain extends Fragment{

	private View v;
	private Activity activity;
	/**
	 * One page per day, indexed like dates; the pager adapter reads this list directly.
	 */
	private ArrayList<Agenda> fragments;
	private MyPageFragmentAdapter pageAdapter;
	private ViewPager viewPager;
	/**
	 * Items by day string; each value list is passed by reference to that day's page.
	 */
	private Map<String, ArrayList<ItemAgenda>> agendas;
	private ProgressDialog progress;
	/**
	 * Days in the order first met in the database rows; positions here match fragments and tabs.
	 */
	private ArrayList<String> dates;
	/**
	 * Created again on each refresh tap; the callbacks reach the request through this field.
	 */
	private BackOfficeRequest BO;
	
	public AgendaMain() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.agendamain, container, false);
		activity= this.getActivity();
		fragments = new ArrayList<Agenda>();
		agendas = new TreeMap<String, ArrayList<ItemAgenda>>();
		dates = new ArrayList<String>();
		setRefreshButton();
		
		// getAgenda returns a list from the database directly, so the dialog is dismissed right
		// after it.
		progress = new ProgressDialog(container.getContext());
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		getAgenda();
		
		if(progress != null)
			progress.dismiss();

		return v;
	}
	
	private void setRefreshButton() {

		final Button refresh = (Button) v.findViewById(R.id.bt_refresh);
		// Only the visibility change depends on isOnline; the click listener is attached whether
		// or not the device was online when the view was built.
		if(isOnline()) 
			v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
			refresh.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View arg0) {
					
					// A fresh request object per tap; only the token, agenda and error callbacks
					// do work, and the others are empty.
					BO = new BackOfficeRequest(activity) {

						@Override
						protected void onTokenResponse() {
							Log.w("agenda", "VOU FAZER UM PULL DA AGENDA");
							// Once the token arrives, the agenda request follows, and its result
							// comes back through getMyNews.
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

							// Stops the rotation started when the button was tapped.
							refresh.clearAnimation();
							fragments.clear();
							agendas.clear();
							dates.clear();
							// Tells the pager its count is now zero before its page views are
							// removed.
							pageAdapter.notifyDataSetChanged();
							viewPager.removeAllViews();
							
							LinearLayout agendaTabs  = (LinearLayout) v.findViewById(R.id.agenda_tabs);
							agendaTabs.removeAllViews();

							// The screen's own getAgenda: a bare call would name BackOfficeRequest.getAgenda and
							// send the request again.
							AgendaMain.this.getAgenda();
							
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
	
					// Connectivity is checked again at tap time; when offline, the dialog is shown
					// and no request is sent.
					if(isOnline()) {
		
						progress.setIndeterminate(true);
						progress.setCancelable(false);
						progress.show();
						progress.setContentView(R.layout.wait);
		
						Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation);
						refresh.startAnimation(rotation);
						// Starts the chain: getToken, then onTokenResponse, then getAgenda, then
						// getMyNews or getError.
						BO.getToken(); 
					
					} else showInternetDialog();
					
				}
			});
			
		}
	
	private void getAgenda() {

		// vai buscar a agenda à base de dados
		BDHelper db = new  BDHelper(activity);
		List<ItemAgenda> items = db.getAgenda();

		// Groups items by their day string; a day is appended to dates only the first time it
		// appears.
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
		
		// agendas and dates have one entry per day, so index i picks the i-th day in first-seen
		// order, not in the map's sorted key order.
		for( int i = 0 ; i < agendas.size() ;i++) {
			fragments.add(Agenda.newInstance(agendas.get(dates.get(i))));
			Log.w("Agenda" ,agendas.get(dates.get(i)).size() + "");
		}

		db.closeDB();

		viewPager = (ViewPager) v.findViewById(R.id.agenda_viewpager);
		// A new adapter on each rebuild, using the fragment's own manager.
		pageAdapter = new MyPageFragmentAdapter(getFragmentManager());
		viewPager.setAdapter(pageAdapter);

		LinearLayout agendaTabs  = (LinearLayout) v.findViewById(R.id.agenda_tabs);
		UnderlinePageIndicator indicatorLine = (UnderlinePageIndicator)v.findViewById(R.id.agenda_indicator_line);

		// Tabs and indicator appear only for two or more days; with one day or none, both are
		// hidden.
		if(dates.size() > 1) {

			String novaDate;
			
			// Today as a two-digit month, dash and two-digit day; the pager opens on today only
			// when a day string matches exactly, otherwise it stays on the first page.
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
			
			// Tab i moves the pager to page i, matching the order of dates and fragments.
			for(int i = 0 ; i < dates.size() ; i++) 
				agendaTabs.addView(createNewTab(dates.get(i), i));
			
			agendaTabs.setVisibility(View.VISIBLE);
			indicatorLine.setVisibility(View.VISIBLE);
			indicatorLine.setViewPager(viewPager);
			indicatorLine.setFades(false);
			indicatorLine.setSelectedColor(getResources().getColor(R.color.magenta));
			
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
	    // A network that is still connecting counts as online; no active network gives false.
	    ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    	
	    	Log.w("online", "estou on");
	        return true;
	    }
	    
	    return false;
	}
	
	private void showInternetDialog() {

		// The dialog cannot be cancelled, so only the OK button closes it.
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
	    // Zero width with weight 1 shares the bar equally; for example, three days give each tab a
	    // third.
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
