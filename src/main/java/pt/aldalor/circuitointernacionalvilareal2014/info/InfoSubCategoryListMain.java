/*
 * Shows the locally stored info items of one theme as a swipeable pager, with one page per
 * subcategory and a refresh button that pulls changes from the back office. onCreateView reads the
 * theme from the fragment arguments. getInfo then groups the theme's database items by
 * subcategory, builds one InfoSubCategoryList page per group and rebuilds the tab strip. A refresh
 * click asks for a token, then requests updates since the theme's stored sync time. The success
 * and error callbacks both clear the shared fragments, infos and subcategories collections before
 * calling getInfo again, because getInfo only appends to them.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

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

import pt.aldalor.circuitointernacionalvilareal2014.MainActivity;
import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.artists.ArtistMain;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemInfo;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/**
 * <b>InfoSubCategoryListMain</b>
 * <p>
 * Main fragment of an info theme, with one page per subcategory
 * </p>
 */
public class InfoSubCategoryListMain extends Fragment{


    private MyPageFragmentAdapter pageAdapter;
    private PagerTitleStrip scrollTabView;
    private ViewPager viewPager;
    /**
     * Pages in the same order as subcategories; the adapter reads this list directly, so changes
     * to it go with a notifyDataSetChanged call.
     */
    private ArrayList<InfoSubCategoryList> fragments;
    /**
     * A TreeMap, so its keys come out in natural String order, the same order Collections.sort
     * gives subcategories.
     */
    private Map<String, ArrayList <ItemInfo>> infos;
    private View v;
    /**
     * One entry per key of infos; getInfo reaches each group in infos through this list's index.
     */
    private ArrayList<String> subcategories;
    /**
     * Created once in onCreateView and shown again by each refresh click.
     */
    private ProgressDialog progress;
    private Activity activity;
    private String theme;
    private BackOfficeRequest BO;
    /**
     * The "MKMakinas" file holds the refresh flag "botao"+theme, the theme's last sync time under
     * the theme name, the server connection flag and DATA_FIM.
     */
    private SharedPreferences preferences;


  

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	v =  inflater.inflate(R.layout.info_subcategory_main, container, false);
    	
    	activity = getActivity();
    	
    	scrollTabView = (PagerTitleStrip) v.findViewById(R.id.pager_title_strip);    
    	preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
        activity = getActivity();
        fragments = new ArrayList<InfoSubCategoryList>();
        infos = new TreeMap<String, ArrayList<ItemInfo>>();
        subcategories = new ArrayList<String>();
        // Whatever creates this fragment must supply INFO_THEME, since the title, the refresh keys
        // and every database query use theme without a null check.
        theme = getArguments().getString("INFO_THEME");
      
    	// Both of these setup calls read theme and preferences, so they run only after those are
    	// set.
    	navigationBar();

    	setRefreshButton();

    	progress = new ProgressDialog(container.getContext());
	    progress.setIndeterminate(true);

	    progress.setCancelable(false);

	    // getInfo reads the database on this thread, so the wait dialog is shown and dismissed
	    // within this same call.
	    progress.show();
    	progress.setContentView(R.layout.wait);

        getInfo();
		if(progress!=null)
		{
			 progress.dismiss();
		}
        return v;
    }

    
    /**
     * Navigation bar
     */
    private void navigationBar(){
    	TextView title  = (TextView)v.findViewById(R.id.agenda_titlenavbar);
    	title.setText(theme.toUpperCase());
       	
    	
    }
    /**
     * Method to set the refresh Button
     */
    private void setRefreshButton(){
    	
    	final Button refresh = (Button)v.findViewById(R.id.bt_refresh);
    	Log.w("info" ,"Estado do butao de refresh  " + preferences.getBoolean("botao"+theme,false));
    	// The button becomes visible and pulses only when online, the theme's "botao" flag is set
    	// and the event end date has not passed. Otherwise it keeps the layout's visibility, while
    	// the click listener is attached either way.
    	if(isOnline()) {
    		if( preferences.getBoolean("botao"+theme,false) && !dateEventPassed()){
    	    	v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
    	    	Animation alpha = AnimationUtils.loadAnimation(activity, R.anim.alpha);
    	    	refresh.startAnimation(alpha);
    	    	
    	    } 
    	}
    	
   	
		
				
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// A new request object is built per click; only the token, news and error
					// callbacks do any work here.
					BO = new BackOfficeRequest(activity) {

					@Override
					protected void getPublicUsers(JSONArray usersArray) {
						
					}

					@Override
					protected void onTokenResponse() {
						Log.w("InfoSubCategory", "Vou ao serviço buscar tudo do tema : " + theme);
						try {
							Log.w("InfoSubCategory", "Data para ir ao serviço de get updates and deletes da info das peferences: " + preferences.getString(theme, null));
							// The last sync time for this theme is stored under the theme name
							// itself. If it fails to parse, no request is sent and the refresh ends
							// as a failed one, in getError.
							Date infoOldDate = dateFormat.parse(preferences.getString(theme, null));
							long milliseconds = infoOldDate.getTime() + 1000;
							Date newdate = new Date(milliseconds);
							Log.w("InfoSubCategory", "Data para ir ao serviço de get updates and deletes da info : " + infoOldDate);
							// General info and ticket purchase are sent under different string
							// resources than their titles, and other themes are sent by name. The
							// artists theme opens ArtistMain instead of calling the server. Each
							// request asks for page 0 with 8 records.
							if( theme.equals(getString(R.string.info_infogeral))){
								BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords( preferences.getString(theme, "2004-02-11T00:00:00.000Z"), getString(R.string.info_info_geral), 0,8);
							}
							else if(theme.equals(getString(R.string.info_compra_bilhetes))){
								BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords( preferences.getString(theme, "2004-02-11T00:00:00.000Z"), getString(R.string.info_comprabilhetes), 0,8);
							}
							else if(theme.equals(getString(R.string.info_artistas))){
								((MainActivity) activity).startNewIntent(ArtistMain.class);	
								if(progress!=null)
								{
									 progress.dismiss();
								}
								
							}
							else{								
								BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords( preferences.getString(theme, "2004-02-11T00:00:00.000Z"), theme, 0,8);
							}
							
								
						} catch (ParseException e) {
							e.printStackTrace();
							getError();
						}
					}

					@Override
					protected void getUserOrError(String email) {
						
					}

					@Override
					protected void getUserByEmail(JSONObject object) {
						
					}

					// This is the success path: the button is hidden and all three collections are
					// emptied before getInfo rebuilds the pages from the database.
					@Override
					protected void getMyNews(JSONArray newsArray) {
						Log.w("InfoSubCategory", "VOU FAZER UM PULL DA INFO DA BASE DE DADOS DA APP");
						refresh.clearAnimation();
						refresh.setVisibility(View.GONE);
						fragments.clear();
						infos.clear();
						subcategories.clear();
						// Notifying after clearing lets the pager drop its old pages before
						// getInfo attaches a new adapter.
						pageAdapter.notifyDataSetChanged();
				    	InfoSubCategoryListMain.this.getInfo();
				    	if(progress!=null)
						{
							 progress.dismiss();
						}
					}

					@Override
					protected void getANew(ItemNew newItem) {
						
					}

					// Runs the same reset and reload as success, so the pager still shows what the
					// database holds, and then adds the error dialog.
					@Override
					protected void getError() {
						refresh.clearAnimation();
						refresh.setVisibility(View.GONE);
						fragments.clear();
						infos.clear();
						subcategories.clear();
						pageAdapter.notifyDataSetChanged();
				    	InfoSubCategoryListMain.this.getInfo();
				    	if(progress!=null)
						{
							 progress.dismiss();
						}
						showErrorDialog();
					}

					@Override
					protected void getMyFriends(JSONArray arg0) {
						
					}
				};
				// Offline shows the internet dialog, and a missing server connection flag shows
				// the error dialog. Only otherwise does the spinner start and getToken run, whose
				// answer arrives in onTokenResponse.
				if(isOnline()) {
    				if(preferences.getBoolean(getString(R.string.connectedToServer), false))
                    {
						progress.setIndeterminate(true);
    					progress.setCancelable(false);
    					progress.show();
    			    	progress.setContentView(R.layout.wait);
    			    	Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation);
    			    	refresh.startAnimation(rotation);
    			    	BO.getToken();
    				}else{
    					showErrorDialog();
    				}
    			}else{
    				showInternetDialog();
    			}
			}
		});
 
    }
    
	/**
	 * get data from database
	 */
	private void getInfo() {

		BDHelper db = new BDHelper(activity);
		List<ItemInfo> items = db.getInfo(theme);
		Log.w("InfoSubCategory", "Lista de items para aquele tema" + items.toString());
		for (int i=0; i < items.size(); i++) {
			ItemInfo item = items.get(i);
			String subcategory = item.getSubcategory();
			 Log.w("InfoSubCategory", "tema : "  + theme  +" subcategoria " + subcategory);
			// Items with a null subcategory, or one ending in "null", are pooled under a
			// placeholder name from resources.
			if(subcategory == null || subcategory.endsWith("null")){
				 subcategory = getString(R.string.info_sem_subcategoria);
			}
			// A new name both opens a list in infos and is appended to subcategories, so the two
			// always hold the same set of names.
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
	
		// Example: subcategories "Transportes", "Alojamento", "Transportes" give infos
		// {Alojamento:[1 item], Transportes:[2 items]} and, after sorting, [Alojamento,
		// Transportes]. Page 0 is then Alojamento and page 1 is Transportes.
		Collections.sort(subcategories);
		// infos.size() equals subcategories.size() by the rule above, so every index is valid.
		for (int i=0; i < infos.size(); i++) {		   
			    fragments.add(InfoSubCategoryList.newInstance(infos.get(subcategories.get(i)), theme, subcategories.get(i)));		    
			    Log.w("InfoSubCategory", "" + infos.get(subcategories.get(i)).size());
		}
		
		db.closeDB();
		viewPager = (ViewPager) v.findViewById(R.id.agenda_viewpager);
		// Each load attaches a fresh adapter, replacing the one from any earlier load.
		pageAdapter = new MyPageFragmentAdapter(getFragmentManager());
	    viewPager.setAdapter(pageAdapter);

		UnderlinePageIndicator indicatorLine = (UnderlinePageIndicator)v.findViewById(R.id.agenda_indicator_line);
		Log.w("InfoSubCategory", " scrollTabView : "  + scrollTabView);
		Log.w("InfoSubCategory", " v : "  + v);	    
	    // The tabs of an earlier load go; the strip's own title views are not buttons and stay.
	    for (int i = scrollTabView.getChildCount() - 1; i >= 0; i--)
	    	if (scrollTabView.getChildAt(i) instanceof Button) scrollTabView.removeViewAt(i);
	    // With zero or one subcategory, the tab strip and underline are hidden; tabs appear only
	    // from two subcategories up.
	    if( subcategories.size()>1){
	    	scrollTabView.setVisibility(View.VISIBLE);
	    	indicatorLine.setVisibility(View.VISIBLE);
		    
		    for(int i=0; i < subcategories.size(); i++){		        
		    	Log.w("InfoSubCategory", ""+scrollTabView);
		    	Log.w("InfoSubCategory", "SUbcategoria : "+subcategories.get(i));
		        // Tab i is created with index i, matching page i of the adapter.
		        scrollTabView.addView(createNewTab(subcategories.get(i), i));
		        Log.w("InfoSubCategory", "new tab adicionada");
		    }
		
		    indicatorLine.setViewPager(viewPager);
		    indicatorLine.setFades(false);
		    indicatorLine.setSelectedColor(getResources().getColor(R.color.magenta));
	    }
	    else{
	    	scrollTabView.setVisibility(View.GONE);
	    	indicatorLine.setVisibility(View.GONE);
	    	
	    } 
	    pageAdapter.notifyDataSetChanged();

	


	}
	
	
    /**
	 * Method who check if user is online
	 * @return is online or is offline
	 */
		
	private boolean isOnline()
	{
	   boolean isOnline = false;
	   ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo netInfo = cm.getActiveNetworkInfo();    
	   // A network that is still connecting also counts as online.
	   if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			Log.w("online", "estou on"); 
			isOnline = true;
	    }
	    return isOnline;
	}
    
    /**
     * Serves the prebuilt pages from fragments, and each page title comes from that page's own
     * subcategory.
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
            return (fragments.size() > 0) ? fragments.get(position).getSubcategory() : "";
        }
    }
    
    /**
	 * Method who show an error dialog
	 */
	private  void showErrorDialog()
	{
		final Dialog errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);
		Button okButton = (Button)errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {	
		    	// OK also closes the shared progress dialog, so a refresh spinner left open behind
		    	// the error goes away.
		    	if(progress!=null)
				{
					 progress.dismiss();
				}
		        errorLayout.dismiss();
		    }
		});

		errorLayout.show();
	}
    
    /**
     * Reads DATA_FIM as yyyy-MM-dd, which parses to midnight at the start of that day.
     * Date.compareTo returns 1 once now is later, so the event counts as over from just after that
     * midnight, including the end day itself. Example: DATA_FIM is day D and now is 10:00 on D, so
     * compareTo gives 1 and the result is true.
     */
    private boolean dateEventPassed() {
		// Find out if the event is already over
		boolean passed = true;
		preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		String data_fim = preferences.getString("DATA_FIM","2014-05-31");
		DateFormat actual = new SimpleDateFormat("yyyy-MM-dd");

		Date today = new Date();
		String hoje = actual.format(today);
		
		Log.w("InfoSubCategory", "Hoje formatado: " + today);
		Log.w("InfoSubCategory", "Data fim do servidor = " + data_fim);

	
		try {
			Date data_fim_formatada = new SimpleDateFormat("yyyy-MM-dd").parse(data_fim);
			Log.w("InfoSubCategory", "data_fim formatada= " + data_fim_formatada);
			
			Log.w("data", "" + today.compareTo(data_fim_formatada));
			if (today.compareTo(data_fim_formatada) >= 1) {
				/*today > data_fim*/
				Log.w("InfoSubCategory", "maior ou igual a 1");
				return true;
				
			} else {
				/*today <= data_fim*/
				
				Log.w("data", "igual 0 ou menor");
				return false;
			} 
			
		} catch (ParseException e) {
			Log.w("InfoSubCategory", "excepçao apanhada na data");
			e.printStackTrace();
		}
		// A DATA_FIM that fails to parse counts as not passed, which leaves the refresh button
		// allowed.
		return false;	
	}
    
    /**
	 * Method who show the no internet dialog
	 */
	private  void showInternetDialog()
	{
		final Dialog noInternet = new Dialog(activity);
		noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternet.setContentView(R.layout.error_internet);
		TextView mensagem = (TextView) noInternet.findViewById(R.id.errorMessage);
		mensagem.setText(getString(R.string.erro_message_agenda));
		// Not cancelable, so only the OK button closes this dialog.
		noInternet.setCancelable(false);
		Button ok = (Button)noInternet.findViewById(R.id.error_ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	noInternet.dismiss();
		    }
		});

		noInternet.show();
	}

  
   private Button createNewTab(String title, final int position) {
    	Button subcategory = new Button(activity);
    	// Zero width with weight 1 makes every tab take an equal share of the strip.
    	subcategory.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    	subcategory.setText(title);
    	subcategory.setTextColor(Color.WHITE);
    	subcategory.setTypeface(null, Typeface.BOLD);
    	subcategory.setBackgroundColor(Color.TRANSPARENT);
    	
    	subcategory.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each button keeps its own captured position, so a click jumps to the matching
				// page.
				viewPager.setCurrentItem(position);				
			}
		});
    	
    	return subcategory;
    }

}
