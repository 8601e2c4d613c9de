/*
 * Builds a swipeable set of weather pages, one per day. readFileOrHTML fills the fragments list
 * with Tempo instances before the pager adapter is attached. When online it downloads the weather
 * XML into the files directory and parses it. When offline it parses the cached copy and shows a
 * notice, or, with no cache, shows a dialog that leaves the screen. Each "weather" element becomes
 * a bundle of six strings for one Tempo page, and the adapter serves that list by position.
 */
package pt.aldalor.circuitointernacionalvilareal2014.tempo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import pt.aldalor.circuitointernacionalvilareal2014.MainActivity;
import pt.aldalor.circuitointernacionalvilareal2014.R;

public class TempoMain extends Fragment {

	private MyPageFragmentAdapter pageAdapter;
	/**
	 * Stays empty if loading fails before the first page, which leaves the pager with no pages.
	 */
	private ArrayList<Tempo> fragments;
	private ViewPager viewPager;
	private View v;
	private Activity activity;
	/**
	 * Name of the cached copy in the files directory; downloads are first written to this name
	 * plus ".part".
	 */
	private static final String filename = "wheather.xml";
	
	public TempoMain(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.tempomain, container, false);

		activity = getActivity();
		fragments = new ArrayList<Tempo>();
		
		navigationBar();
		// Must run before the adapter is created, because getCount reads the list size.
		readFileOrHTML();

		viewPager = (ViewPager) v.findViewById(R.id.poll_viewpager);
		viewPager.setBackgroundResource(R.drawable.vila_real);
		pageAdapter = new MyPageFragmentAdapter(getFragmentManager());
		viewPager.setAdapter(pageAdapter);		
		
		final UnderlinePageIndicator indicator = (UnderlinePageIndicator) v.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setFades(false);
		indicator.setSelectedColor(getResources().getColor(R.color.branco));
		
		return v;
	}
	
	private void navigationBar(){
		TextView titleNav = (TextView) v.findViewById(R.id.poll_titlenavbar);
		titleNav.setText(R.string.tempo_name);
	}

	private boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each complete online load replaces the cached file. The copy runs in 1024-byte chunks into a
	 * separate file, so a failed or cut download leaves the cached copy whole.
	 */
	private File saveFile() throws Exception{

		// The address comes from a string resource, and the connection opens before any file is
		// touched.
		URL url = new URL(getString(R.string.weather_url));
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoOutput(false);
		urlConnection.connect();

		File file = new File(activity.getFilesDir(), filename);
		File part = new File(activity.getFilesDir(), filename + ".part");
		FileOutputStream fileOutput = new FileOutputStream(part);
		InputStream inputStream = null;
		try {
			inputStream = urlConnection.getInputStream();

			int bufferLength = 0;
			byte[] buffer = new byte[1024];
			
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
		} finally {
			fileOutput.close();
			if (inputStream != null)
				inputStream.close();
			urlConnection.disconnect();
		}
		part.renameTo(file);
		return file;
	}
	
	private void readFileOrHTML(){
		// Allowing everything lets the download and parsing run on the calling UI thread, where
		// Android would otherwise reject network access.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Any exception, whether network, parsing or index, is printed, and only the pages added
		// before it remain.
		try{
			Document doc;
			
			if (isOnline()) {
				// When online, a fresh download is always used; if it fails, control jumps to the
				// catch and does not fall back to the cached file.
				File file = saveFile();
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references are kept as reference nodes instead of being replaced by their
				// text.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				// parse using builder to get DOM representation of the XML file
				doc = db.parse(file);
			} else {
				
				File file = new File(activity.getFilesDir(), filename);
				
				if(!file.exists()){
					// With no cache there is nothing to show, so first=true makes OK leave the
					// screen.
					showInternetDialog(true);
					return;
				}
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				doc = db.parse(file);
				// The cached data parsed, so first=false: the dialog only informs the user and
				// stays on the screen.
				showInternetDialog(false);
			}
			
			NodeList weathers = doc.getElementsByTagName("weather");
			// Children are picked by position, and DOM child lists include text nodes, so these
			// indexes depend on the exact layout of the downloaded XML.
			NodeList currentCondiction = doc.getElementsByTagName("current_condition").item(0).getChildNodes();
			String actualTime = currentCondiction.item(1).getTextContent();
			String icon = currentCondiction.item(2).getTextContent();
			
			for(int i=0;i<weathers.getLength();i++){
				NodeList nodes = weathers.item(i).getChildNodes();
		
				// A date such as "2014-07-05" splits into dates[1] "07", which parses to 7 and
				// becomes "JUL", and dates[2] "05", the day shown.
				String [] dates = nodes.item(0).getTextContent().split("-"); 
		
				String tempMax = nodes.item(1).getTextContent();
				String tempMin = nodes.item(3).getTextContent();
				String mes = monthName(Integer.parseInt(dates[1]));
				// Trimmed because Tempo compares the description with exact string matches.
				String weatherDesc = nodes.item(12).getTextContent().trim();
		
				ArrayList<String> timeValues = new ArrayList<String>();
				timeValues.add(dates[2]);
				timeValues.add(mes);
				
				// Only the first day shows the current temperature as its main number; later days
				// repeat the maximum there. For i=0 the list is day, month, current, max, min,
				// description.
				if(i == 0){
					timeValues.add(actualTime);
				}else{
					timeValues.add(tempMax);
				}
				
				timeValues.add(tempMax);
				timeValues.add(tempMin);
				timeValues.add(weatherDesc);
		
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("TIME VALUES", timeValues);
		
				Tempo tempo = new Tempo();
				tempo.setArguments(bundle);
				fragments.add(tempo);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog can be cancelled, so back or an outside tap closes it without the back
	 * navigation. With first set, OK calls the host's onBackPressed, which requires the host to be
	 * MainActivity.
	 */
	private void showInternetDialog( final boolean first ){
		final Dialog noInternetTempo;
				
		noInternetTempo = new Dialog(activity);    		
		noInternetTempo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternetTempo.setContentView(R.layout.error_internet_tempo);
		noInternetTempo.setCancelable(true);
		Button ok = (Button) noInternetTempo.findViewById(R.id.error_tempo_ok);
		ok.setOnClickListener (new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(first){
					((MainActivity) getActivity()).onBackPressed();
				}
				noInternetTempo.dismiss();
			}
		});
		noInternetTempo.show();
	}
	
	/**
	 * Maps 1 to 12 to Portuguese three-letter month names and returns null for any other number.
	 */
	private String monthName(int number){
		
		if(number == 1){
			return "JAN";
		} else if(number == 2){
			return "FEV";
		} else if(number == 3){
			return "MAR";
		} else if(number == 4){
			return "ABR";
		} else if(number == 5){
			return "MAI";
		} else if(number == 6){
			return "JUN";
		} else if(number == 7){
			return "JUL";
		} else if(number == 8){
			return "AGO";
		} else if(number == 9){
			return "SET";
		} else if(number == 10){
			return "OUT";
		} else if(number == 11){
			return "NOV";
		} else if(number == 12){
			return "DEZ";
		}
		return null;
	}
	
	/**
	 * Serves the prebuilt Tempo instances by position, and its page count is the list size.
	 */
	public class MyPageFragmentAdapter extends FragmentStatePagerAdapter{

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
}
