/*
 * Shows per-district percentages, read from two cached preference lists of names and fractions, as
 * a pie-chart page in a single-page ViewPager. When online, getToken is called, the
 * onTokenResponse callback requests statistics by district, and the getMyNews callback then reads
 * the cached lists. When offline, the cached lists are read at once. Both paths fold the
 * unaccounted remainder into the entry named "null", move it to the front as INDEFINIDO, drop zero
 * shares and pass the two lists to a Poll fragment. A progress dialog shown at start stays up
 * until a path finishes or the error dialog's OK is pressed.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class PollMain extends Fragment {
	private SharedPreferences preferences;
	private View v;
	private Activity activity;
	private ProgressDialog progress;
	private ViewPager viewPager;
	private MyPageFragmentAdapter pageAdapter;
	/**
	 * Parallel lists: the name at index i belongs to the percentage at index i, so every insert or
	 * removal must be made in both.
	 */
	private ArrayList<String> allNames;
	private ArrayList<Float> alPercentage;
	private BackOfficeRequest BO;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.pollmain, container, false);

		activity = getActivity();
		// Both paths read their data from the "allNames" and "allPERCENTAGE" entries of this
		// store.
		preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		progress = new ProgressDialog(activity);
		progress.setIndeterminate(true);
		// Not cancelable, so only the dismiss calls in this class close it.
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		BO = new BackOfficeRequest(activity) {

			@Override
			protected void onTokenResponse() {
				Log.w("PollMain", "Vou ao serviço");
				BO.getStatisticsByDistrict();

			}

			@Override
			protected void getUserOrError(String id) {
			}

			@Override
			protected void getError() {
				Log.w("PollMain", "erro ao ir ao serviço.Mostrar mensagem");
				showErrorDialog();
			}

			@Override
			protected void getMyFriends(JSONArray returnedMyFriends) {
			}

			@Override
			protected void getMyNews(JSONArray returnedMyNews) {
				Log.w("PoolMain", "Estatisticas .Recebi com sucesso tudo novamente do serviço.");

				// The lists come from preferences; the JSONArray argument is not read.
				allNames = splitStrings("allNames");
				alPercentage = splitFloats("allPERCENTAGE");
				
			
				
				for (int i = 0; i < allNames.size(); i++)
				{
					
					Log.w("PollMain", "NAME: " + allNames.get(i));
				}
				
				
				// Shares are fractions times 100, so count is the total reported; 100 minus count
				// is the part no district accounts for.
				float count = 0;
				for (int i = 0; i < alPercentage.size(); i++)
				{
					count += alPercentage.get(i).floatValue();
				}
				
				Log.w("PollMain", "COUNT: " + count);
				
				int value  = allNames.indexOf("null");
				
				// With shares 50, 30 and 15 (the "null" entry), count is 95, so soma = 15 + (100 -
				// 95) = 20 and the list sums to 100 again.
				float soma = alPercentage.get(value).floatValue() + (100 - count);
				
				
				// Removing by value drops the first "null" name, which is at the same index found
				// above.
				allNames.remove("null");
				allNames.add(0, "INDEFINIDO");
				
				// The adjusted share moves to the front too, so it stays paired with INDEFINIDO and
				// every other share with its district.
				alPercentage.remove(value);
				alPercentage.add(0, soma);
				
				
				Log.w("PollMain", "alPercentage.size() - " + alPercentage.size());
				
				for (int i = 0; i < allNames.size(); i++)
				{
					
					Log.w("PollMain", "NAME: " + allNames.get(i));
				}
				
				// Restarted to log the adjusted total; each share is added before the zero check,
				// so dropped zeros add nothing.
				count = 0;
				for (int i = 0; i < alPercentage.size(); i++)
				{
					count += alPercentage.get(i).floatValue();
					Log.w("PollMain", "PERCENTAGEM: " + alPercentage.get(i));
			
				
					String val = alPercentage.get(i).toString();
					Log.w("PollMain", "val - " + val);
					// Drops a share whose Float text is exactly "0.0"; i-- re-checks the index
					// that the next entry has shifted into.
					if (val.equals("0.0"))
					{
						alPercentage.remove(i);
						allNames.remove(i);
						i--;
					}
				}
				
				Log.w("PollMain", "COUNT: " + count);
				

				viewPager = (ViewPager) v.findViewById(R.id.poll_viewpager);
				// The adapter reads allNames and alPercentage, so it must be created only after
				// both lists are final.
				pageAdapter = new MyPageFragmentAdapter(getFragmentManager());
				viewPager.setAdapter(pageAdapter);
				// The indicator follows the pager's position, with no fading, a fixed selected
				// colour and a white background.
				UnderlinePageIndicator indicator = (UnderlinePageIndicator) v.findViewById(R.id.indicator);
				indicator.setViewPager(viewPager);
				indicator.setFades(false);
				indicator.setSelectedColor(getResources().getColor(R.color.laranja_novo));
				indicator.setBackgroundColor(Color.WHITE);

				if (progress != null)
					progress.dismiss();
				
				navigationBar();

			}

			@Override
			protected void getUserByEmail(JSONObject returnedJsonObject) {
			}

			@Override
			protected void getANew(ItemNew myNew) {
			}

			@Override
			protected void getPublicUsers(JSONArray returnedPublicUSers) {}
		};

		// Offline, the last cached lists are shown without any request; with none cached yet, the
		// error dialog.
		if (!isOnline() && !preferences.contains("allPERCENTAGE"))
			showErrorDialog();
		else if (!isOnline())
		{
			// Repeats the callback's steps on cached data, so a change to one path should be made
			// in the other.
			allNames = splitStrings("allNames");
			alPercentage = splitFloats("allPERCENTAGE");
			
		
			
			for (int i = 0; i < allNames.size(); i++)
			{
				
				Log.w("PollMain", "NAME: " + allNames.get(i));
			}
			
			
			float count = 0;
			for (int i = 0; i < alPercentage.size(); i++)
			{
				count += alPercentage.get(i).floatValue();
			}
			
			Log.w("PollMain", "COUNT: " + count);
			
			int value  = allNames.indexOf("null");
			
			float soma = alPercentage.get(value).floatValue() + (100 - count);
			
			
			allNames.remove("null");
			allNames.add(0, "INDEFINIDO");
			
			alPercentage.remove(value);
			alPercentage.add(0, soma);
			
			
			Log.w("PollMain", "alPercentage.size() - " + alPercentage.size());
			
			for (int i = 0; i < allNames.size(); i++)
			{
				
				Log.w("PollMain", "NAME: " + allNames.get(i));
			}
			
			count = 0;
			for (int i = 0; i < alPercentage.size(); i++)
			{
				count += alPercentage.get(i).floatValue();
				Log.w("PollMain", "PERCENTAGEM: " + alPercentage.get(i));
		
			
				String val = alPercentage.get(i).toString();
				Log.w("PollMain", "val - " + val);
				if (val.equals("0.0"))
				{
					alPercentage.remove(i);
					allNames.remove(i);
					i--;
				}
			}
			
			Log.w("PollMain", "COUNT: " + count);
			

			viewPager = (ViewPager) v.findViewById(R.id.poll_viewpager);
			pageAdapter = new MyPageFragmentAdapter(getFragmentManager());
			viewPager.setAdapter(pageAdapter);
			UnderlinePageIndicator indicator = (UnderlinePageIndicator) v.findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			indicator.setFades(false);
			indicator.setSelectedColor(getResources().getColor(R.color.laranja_novo));
			indicator.setBackgroundColor(Color.WHITE);

			progress.dismiss();
			
			
			navigationBar();
			
		}
		else
			BO.getToken();		

	
		
		// Returned at once; on the online path the pager is filled in later by the callback.
		return v;
	}


	/**
	 * True only when an active network exists and is connected or connecting; with no active
	 * network the info is null and the result is false.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			Log.w("online", "estou on");
			return true;
		}
		return false;
	}

	/**
	 * Untitled and not cancelable; OK also dismisses the progress dialog, which would otherwise
	 * stay on screen.
	 */
	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout
				.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(false);

		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (progress != null)
					progress.dismiss();
				errorLayout.dismiss();
			}
		});
		errorLayout.show();
	}
	
	private void navigationBar()
	{
		((TextView)v.findViewById(R.id.poll_titlenavbar)).setText(R.string.info_poll);
	}
	
	// Parses a stored "[a, b, ...]" list of fractions into percentages
	private ArrayList<Float> splitFloats(String key)
	{
		// A stored "[0.25, 0.75]" loses its brackets, splits on ", " into "0.25" and "0.75", and
		// gives 25.0 and 75.0.
		ArrayList<Float> arrayHelp = new ArrayList<Float>();
		String ajuda = preferences.getString(key, "[]");
		// The separator must be exactly comma-space, or items keep stray spaces and may fail to
		// parse.
		String[] newAjuda = ((String)ajuda.subSequence(1, ajuda.length()-1)).split(", ");
		for (int i = 0; i < newAjuda.length; i++)
			arrayHelp.add(Float.parseFloat(newAjuda[i]) * 100);
		return arrayHelp;
	}
	
	private ArrayList<String> splitStrings(String key)
	{
		// Same parsing without conversion, so a district with no name comes back as the literal
		// text "null".
		ArrayList<String> arrayHelp = new ArrayList<String>();
		String ajuda = preferences.getString(key, "[]");
		String[] newAjuda = ((String)ajuda.subSequence(1, ajuda.length()-1)).split(", ");
		for (int i = 0; i < newAjuda.length; i++)
			arrayHelp.add(newAjuda[i]);
		return arrayHelp;
	}
	
	 /**
	  * Builds the single page: a Poll fragment whose bundle holds the title, the shares and the
	  * matching names.
	  */
	 public class MyPageFragmentAdapter extends FragmentStatePagerAdapter {
		 
	        public MyPageFragmentAdapter(FragmentManager fm) {
	            super(fm);
	        }
	        @Override
	        public Fragment getItem(int position) {
	        	Log.w("PollMain", "ENTROU NO FRAGMENT : "  + position);
	        	
	        	float[] arrayFloat;
	        	
	        	Bundle bundle = new Bundle();
	        	Poll poll = new Poll();
	     
	        	switch (position)
	        	{
	        	case 0:
	        		
	        		Log.w("PollMain", "alPercentage.size() - " + alPercentage.size());
	        		
	        		// Copied into a primitive array because putFloatArray takes float[], not a
	        		// list of Float.
	        		arrayFloat = new float[alPercentage.size()];
	        		for (int i = 0; i < alPercentage.size(); i++)
	        			arrayFloat[i] = alPercentage.get(i).floatValue();
	        		
	        		
	        		for (int i = 0; i < arrayFloat.length; i++)
	        			Log.w("PollMain", "AF: " + arrayFloat[i]);
	        		
	        		bundle.putString("PIETITLE", "Distritos");
	        		bundle.putFloatArray("ARRAYFLOAT", arrayFloat);
	        		bundle.putStringArrayList("ARRAYNAMES", allNames);
	        		poll.setArguments(bundle);
	        		break;
	        		
	        	default:
	        		// Not reached while getCount returns 1.
	        		poll = null;
	        		
	        	}
		         
	            return poll;
	        }
	        @Override
	        public int getCount() {
	            return 1;
	        }
	    }
}
