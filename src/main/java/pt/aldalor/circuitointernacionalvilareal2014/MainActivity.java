/*
 * Hosts the app's main screen. On creation it prepares the local database, asks the back office
 * for a token, checks for a newer release, starts the data sync when a network is up, registers
 * for push messages and shows the Menu fragment. Fragments placed in the layout container are kept
 * on mFragmentStack, so back presses walk them in reverse order. The preferences file is the
 * shared state. It holds the token, the sync flags, the event end date, the push registration id
 * with its app version, and a server-reachable flag that a timer refreshes every 30 seconds while
 * the activity is resumed.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.androidquery.service.MarketService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.InitBD;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class MainActivity extends FragmentActivity{
	
	/**
	 * Fragments in display order, with the top being the one currently in R.id.layout_main;
	 * onBackPressed pops it, and the activity closes only once the stack is empty.
	 */
	private Stack<Fragment> mFragmentStack = new Stack<Fragment>();
	private ProgressDialog progress;
	private SharedPreferences preferences;
	/**
	 * Created in onCreate, then cancelled and nulled in onPause and onDestroy; pingPerformer makes
	 * a new one when it is null, because a cancelled java.util.Timer cannot take new tasks.
	 */
	private Timer timerProgressBar;
	/**
	 * Request helper whose token callback starts the parameter and points requests, so both wait
	 * until the token asked for at the end of onCreate has arrived.
	 */
	private BackOfficeRequest BO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    // Database setup runs before any request below can store results in it.
	    new InitBD(this).executeBD();
	    
	    // Only onTokenResponse does work here; the other callbacks are empty because this instance
	    // issues just the param and points requests.
	    BO = new BackOfficeRequest(this) {
			
			@Override
			protected void onTokenResponse() {
				Log.w("MainActivity", "onCreate vou buscar on pontos de interesse: ");
				BO.getParamByEvent();
				BO.getPointsByEvent();
			}

			@Override
			protected void getUserOrError(String obj) {}

			@Override
			protected void getUserByEmail(JSONObject jo) {}

			@Override
			protected void getPublicUsers(JSONArray ja) {}

			@Override
			protected void getMyFriends(JSONArray ja) {}

			@Override
			protected void getMyNews(JSONArray ja) {}

			@Override
			protected void getANew(ItemNew n) {}

			@Override
			protected void getError() {}
		};
	    
		// Must be set before connectionToService and getRegistrationId run, since both read it
		// directly or through the sync task's callback.
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
	    timerProgressBar = new Timer();
	    
	    // Saves this device's Parse installation and sends taps on Parse push notifications to
	    // this activity.
	    ParseInstallation.getCurrentInstallation().saveInBackground();
	    PushService.setDefaultPushCallback(this, MainActivity.class);  
	    
	    // A failure in the version check does not stop startup; it is reported through a prefilled
	    // error email instead.
	    try {
	    	Log.w("Update","vou entrar para obter  o id");
			
			checkNewVersion();
			
		} catch (Exception e) {
			Log.w("Update","vou entrar para exceçao");
			sendIntentEmail("checkNewVersion",e);
		}
    	
    	connectionToService();
        getRegistrationId();

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    	// The first fragment is pushed too, so the stack matches the container from the start.
    	fragmentTransaction.replace(R.id.layout_main, mFragmentStack.push(new Menu()));
    	fragmentTransaction.commit();

    	/** Cenas do ad banner xml**/
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		Log.w("MainActivity","Antes de fazer um getToken no onCreate");
		// Starts the token request whose answer runs the param and points fetches in
		// onTokenResponse.
		BO.getToken();
 	    
    }
    
    private GoogleCloudMessaging gcm;
    private String regid;
    /**
     * Sender id passed to gcm.register in registerInBackground.
     */
    private String SENDER_ID="YOUR_GCM_SENDER_ID";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    /**
     * Registers with GCM off the main thread because register does blocking network I/O. On
     * success the id is saved with the current app version; on IOException only a log line is
     * written and nothing is stored, so the next start tries again.
     */
    private void registerInBackground()
    {
    	Log.w("GCM","vou entrar para obter  o id");
    	new AsyncTask<Object, Void, Object>(){
    		@Override
			protected Object doInBackground(Object... params) 
			{
				
				Log.w("GCM","entrei na cena");
				String msg = "";

        		try 
        		{
        			if (gcm == null) 
            		{
            			gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
            		}

            		regid = gcm.register(SENDER_ID);
            		Log.w("GCM","ResgistrationId : "+regid);
            		msg = "Device registered, registration ID=" + regid;

            		// Persist the regID - no need to register again.
            		storeRegistrationId(MainActivity.this,regid);
        		} 
        		catch (IOException ex) 
        		{
        			msg = "Error :" + ex.getMessage();
					Log.w("GCM",msg);
        		}
        		return msg;
			}
    	}.execute();    
    
    }
    
    /**
     * Stores the id together with the versionCode so getRegistrationId can drop it after an app
     * update; commit writes synchronously.
     */
    protected void storeRegistrationId(Context context, String regId)
    {    
    	final int appVersion = getAppVersion(context);
        Log.i("GCM", "Saving regId on app version " + appVersion);
        Log.i("GCM", "o meu registration id" + regId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * Gets the current app version.
     *
     * @return app version
     */
    private static int getAppVersion(Context context) 
    {
    	// Reads versionCode from the installed package and turns the checked lookup exception into
    	// an unchecked one, so callers need no handler.
    	try 
    	{
            PackageInfo packageInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } 
    	catch (PackageManager.NameNotFoundException e) 
    	{
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Pings the server, then asks for a token; the token callback picks between a full first-run
     * download and an incremental sync of changed tables.
     */
    private class StartVollteyAsync extends AsyncTask<Void, Void, Void>   {
    	
    	 /**
    	  * Set in onPreExecute and cleared after the first error, so one run of the task shows at
    	  * most one error dialog however many requests fail.
    	  */
    	 private boolean flag;
    	 private BackOfficeRequest BO = new BackOfficeRequest(MainActivity.this) {
    		
    		@Override
			protected void onTokenResponse() {
    			
    			// FIRSTTIMEACCESS defaults to true, so a fresh install takes the full-download
    			// branch once, after which the flag is written false.
    			if(preferences.getBoolean("FIRSTTIMEACCESS", true))
        		{
        			BO.getTableChanges(true);
        			BO.getUpdateAgendaByDate("2004-02-11T00:00:00.000Z");
        			BO.getUpdatesAndDeletesNewsByPage("2004-02-11T00:00:00.000Z", 0, 8);
        			
        			BO.getInfo(null,preferences.getString("infoData", null));
        			SharedPreferences.Editor editor = preferences.edit();
        			editor.putBoolean("FIRSTTIMEACCESS", false);
        			editor.commit();
        		}
        		else
        		{
        			Log.w("BackOfficeRequest","antes do BO.getTableChanges(false)");
        			
        			// Once the event end date has passed nothing is synced; before it, data sets
        			// not yet fetched are downloaded again first, then table changes are
        			// requested.
        			if( dateEventPassed() == false ) 
        			{
	        			// Chamar o check para saber que coisas ja tenho guardadas
	            		
	        			checkFlagsRequests();
	        			
	            		BO.getTableChanges(false);	//request para saber que tabelas foram atualizadas ou eliminadas
        			}
        			
        			
        		}

			}
    		
			@Override
			protected void getUserOrError(String objId) {
								
			}

			@Override
			protected void getUserByEmail(JSONObject uObj) { 
			}


			@Override
			protected void getPublicUsers(JSONArray response) { }

			@Override
			protected void getMyFriends(JSONArray response) {  }

			@Override
			protected void getMyNews(JSONArray response) { }

			@Override
			protected void getANew(ItemNew n) {  }
			
			@Override
			protected void getError() {
				//mostrar um dialog dizendo que deu erro num individuo ao responder
				
				if(flag == true)
				{
					showErrorDialog();
					flag=false;
				}
				
				
			}
		};
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("MainActivity", "onPreExecute");
			flag = true;
		}

		@Override
	    protected Void doInBackground(Void... params) {
			Log.i("MainActivity", "doInBackground");
			
			// The ping's boolean result is not read; the ping simply runs before the token
			// request.
			BackOfficeRequest.getPing();
	    	try {
				// An exception from the token request is only printed, and the task still finishes
				// normally.
				BO.getToken();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	        return null;
	    }
		
		/**
		 * For each data set whose get flag is false or absent, clears its local rows and downloads
		 * it again from the earliest timestamp, starting at page 0 with 8 records. Sets whose flag
		 * is true are skipped here.
		 */
		private void checkFlagsRequests()
		{
			if (!preferences.getBoolean("get"+getString(R.string.info_provas), false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo das provas");
        		//Apagar tudo da tabela
        		deleteThemeInfo(getString(R.string.info_provas));
 
        		BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", getString(R.string.info_provas), 0, 8);
        	}
			
			if (!preferences.getBoolean("getAgenda", false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo da agenda");
        		//Apagar tudo da tabela
        		BDHelper db = new BDHelper(MainActivity.this);
        		db.deleteAgenda();
        		db.closeDB();
        		
        		
        		BO.getUpdateAgendaByDate("2004-02-11T00:00:00.000Z");
        	}
					
			if (!preferences.getBoolean("getNews", false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo da news");
        		//Apagar tudo da tabela
        		BDHelper db = new BDHelper(MainActivity.this);
        		db.deleteNews();
        		db.closeDB();
       		
        		BO.getUpdatesAndDeletesNewsByPage("2004-02-11T00:00:00.000Z", 0, 8);
        	}
						
			if (!preferences.getBoolean("get"+getString(R.string.info_infogeral), false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo da info geral");
        		 //Apagar tudo da tabela
        		deleteThemeInfo(getString(R.string.info_infogeral));
          		
        		BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", getString(R.string.info_info_geral), 0, 8);
        	}
								
			if (!preferences.getBoolean("get"+getString(R.string.info_parceiros), false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo dos parceiros");
        		 //Apagar tudo da tabela
        		 deleteThemeInfo(getString(R.string.info_parceiros));
        		
        		 BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", getString(R.string.info_parceiros), 0, 8);
        	}
			
			if (!preferences.getBoolean("get"+getString(R.string.info_circuito), false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo do circuito");
        		 //Apagar tudo da tabela
        		 deleteThemeInfo(getString(R.string.info_circuito));
        
        		 BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", getString(R.string.info_circuito), 0, 8);
        	}
										
			if (!preferences.getBoolean("get"+getString(R.string.info_localizacao), false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo da localizaçao");
        		 //Apagar tudo da tabela
        		 deleteThemeInfo(getString(R.string.info_localizacao));
        
        		 BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", getString(R.string.info_localizacao), 0, 8);
        	}
									
			if (!preferences.getBoolean("get"+getString(R.string.info_contactos), false)) 
        	{
        		Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo dos contactos");
        		//Apagar tudo da tabela
        		deleteThemeInfo(getString(R.string.info_contactos));
        		
        		BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", getString(R.string.info_contactos), 0, 8);
        	}
		}

		/**
		 * Opens a helper for this one call and closes it after deleting the rows of the given
		 * theme.
		 */
		private void deleteThemeInfo(String theme)
        {
       		BDHelper db = new BDHelper(MainActivity.this);
       		db.deleteInfoByTheme(theme);
       		db.closeDB();
        }
		
    }
    /**
     * Starts the sync task only when a network is active or connecting; when offline nothing is
     * scheduled and this method makes no retry.
     */
    public void connectionToService()
	{
		if (isOnline()) 
		{
			StartVollteyAsync startVolley = new StartVollteyAsync();
			startVolley.execute();	
		}
	}
    
    /**
     * Returns true when an active network exists and is connected or connecting; with no active
     * network getActiveNetworkInfo gives null, so the result is false.
     */
    public boolean isOnline() 
	{	
		boolean alive = false;
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
			
		if(netInfo != null && netInfo.isConnectedOrConnecting()) 
		{
			alive = true;
		}
		
		return alive;
	}
    

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.w("MainActivity","onDestroy");

		// Stops the ping task so it does not keep writing preferences after the activity is gone.
		if (timerProgressBar != null)
		{
			timerProgressBar.cancel();
			timerProgressBar = null;
		}
		
		// Drops the stored token and its date so they do not outlive this activity.
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove("MYTOKEN");
		edit.remove("MYTOKENDATE");
		edit.commit();

    	
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	    return;
	}

    @Override
    protected void onResume()
        {
            super.onResume(); 
            // Checks Play Services again each time the activity comes to the front, then restarts
            // the ping timer that onPause cancelled.
            checkPlayServices();
            pingPerformer();
        } 
    
    @Override
    protected void onPause() {
    	Log.w("getPing " + "BackOfficeRequest","onPause");
	    super.onPause();
	    
	   // Closes any wait dialog left open by performTransaction.
	   if(progress!=null)
	   {
		   progress.dismiss();
	   }
	   // Pairs with pingPerformer in onResume, so pings run only while the activity is in front.
	   if( timerProgressBar != null )
	   {
		   timerProgressBar.cancel();
		   timerProgressBar = null;
	   }
	   
    }
    

    /**
     * Este timer vai verificar de x em x tempo se existe ligaçao ao servidor
     */
    private void pingPerformer()
    {  
    	// onPause leaves the field null, so each resume needs a new Timer.
    	if(timerProgressBar == null){
    		timerProgressBar = new Timer();
        }
    	
    	// Runs at once and then every 30000 ms on the timer's own thread, where the blocking ping
    	// is allowed; the result is stored under the connectedToServer key.
    	timerProgressBar.scheduleAtFixedRate(new TimerTask() {
  	      @Override
  	      public void run() {				
  			  	      
  	    	  boolean connectionToServer = BackOfficeRequest.getPing();
		
	    	  SharedPreferences.Editor editor = preferences.edit();
	    	  editor.putBoolean(getString(R.string.connectedToServer), connectionToServer);
	    	  editor.commit();
  	      }
    	}, 0, 30000);

  
    }  
	
    
    /**
     * Opens another activity with no extras.
     */
    public void startNewIntent(Class<?> classe)
	{
		Intent intent = new Intent(this, classe);
		startActivity(intent);
	}
    
    /**
     * Same as above, but adds the flag under INTENTVALUE for the started activity to read.
     */
    public void startNewIntent(Class<?> classe, boolean value)
   	{
    	Intent intent = new Intent(this, classe);
    	intent.putExtra("INTENTVALUE", value);
   		startActivity(intent);
   	}
    
    
    /**
     * Shows a wait dialog that cannot be cancelled, then on a separate thread pushes frag,
     * replaces the container with it and closes the dialog.
     */
    public void performTransaction(final Fragment frag)
    {
    	progress = new ProgressDialog(this); 
    	progress.setIndeterminate(true);
    	progress.setCancelable(false);
    	progress.show();
    	progress.setContentView(R.layout.wait);
    	
    	new Thread(new Runnable() { 
    		 public void run() { 
    			 final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    		     fragmentTransaction.replace(R.id.layout_main, mFragmentStack.push(frag));
    		     fragmentTransaction.commit();
    		     
    		     progress.dismiss();
    		 } 
    	}).start();
    	
    }
    
    @Override
    public void onBackPressed()
    {
    	// The top is the fragment now shown, so it is popped first. If one remains it is shown
    	// again; otherwise default back handling closes the activity. Example: a stack [Menu, X]
    	// pops X and shows Menu, while a stack [Menu] pops Menu and exits.
    	if(!mFragmentStack.isEmpty())
    	{
    		mFragmentStack.pop();
    	}
    	
    	if(mFragmentStack.size() > 0)
    	{
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.layout_main, mFragmentStack.peek());
			fragmentTransaction.commit();
    	}
    	else
    	{
    		super.onBackPressed();
    	}

    }
    
    /**
     * Replaces the top entry with a new Menu, so going back from that Menu skips the fragment it
     * replaced.
     */
    public void loginToMenu()
    {
    	if(!mFragmentStack.isEmpty())
    		mFragmentStack.pop();
    	performTransaction(new Menu());
    	
    }
    
    private void checkNewVersion()
    {
    	// Asks AQuery's MarketService, at level 1, to check the store for a newer app version.
    	new MarketService(this).level(1).checkVersion();
    }
    
    
    //Excepts me o ref da parte onde foi apanhada a excepçao
    protected void sendIntentEmail(String function, Exception excep)
	{
		//enviar email a dizer que ouve um problema
		Intent email = new Intent(Intent.ACTION_SEND);
		String to = "developer@mail.example";
				
		// Builds a plain-text report holding the function name and the exception's toString, then
		// lets the user choose a mail app through a chooser.
		email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Error");

        final StringBuilder body = new StringBuilder()
        .append("Main").append('\n')
        .append("Function: ").append(function).append('\n')
        .append("EXCEPTION").append(":").append('\n')
        .append(excep);
        
        email.putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(Intent.createChooser(email, getString(R.string.info_mail_chooser)));

	}
    
    

	/**
	 * Shows a cancelable, untitled dialog from errordialog; its OK button also closes any wait
	 * dialog so the screen is not left blocked.
	 */
	private void showErrorDialog() 
	{
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);

		final Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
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
     * Reuses a stored registration id when it matches the current app version, otherwise registers
     * in the background; without usable Play Services nothing is registered.
     */
    private void getRegistrationId()
    {
    	Log.i("GCM","vou checkar os PlayServices");
    	
    	if( checkPlayServices() )
    	{
    		gcm = GoogleCloudMessaging.getInstance(this);
    		regid = getRegistrationId(this);

    		// Empty means no id is stored, or it was stored under another versionCode.
    		if (regid.isEmpty()) 
    		{
    		    Log.w("GCM","Nao tenho registrationID.");
    			registerInBackground();
    		}
    		else
    		{
    			Log.w("GCM","Ja tenho chave.registrationID : "+regid);

    		}
    	} 
    	else 
    	{
    	    Log.w("GCM","No valid Google Play Services APK found.");
    	}
    	
    	
    	// Lists accounts of the Google type and logs each name.
    	Account[] accArray = AccountManager.get(this).getAccountsByType("com.google");
    	String[] accNames = new String[accArray.length];
    	
    	for ( int i=0; i< accNames.length; i++)
        {
    		Log.w("GCM","AccountManager : "+accArray[i].name);
    		accNames[i]=accArray[i].name;
        
        }
    	
    	Log.w("GCM","AccountManager : "+accNames.toString());
    	

    	
    }
    
    /**
     * Returns false whenever Play Services is not ready. A recoverable problem shows Google's
     * fix-it dialog; anything else finishes the activity.
     */
    private boolean checkPlayServices()
    {
    	final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	boolean ret = true;
    	
        if (resultCode != ConnectionResult.SUCCESS)
    	{
	           if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	    		{
	        	   		GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        	}
	           	else 
	           	{
	        	   	Log.i("GCM", "This device is not supported.");
	        	   	this.finish();
	           	}
	           ret=false;
		}
		else
		{
			Log.w("GCM", "This device is supported.");
		}
		
		return ret;
		
    }
    
    /**
     * Preference keys for the push id and the versionCode it was saved under.
     */
    private final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Returns "" when no id is stored or when it was saved under another versionCode, so an app
     * update forces a new registration. Using MIN_VALUE as the default makes sure the check fails
     * if a version was never saved.
     */
    private String getRegistrationId(Context context) 
    {
    	Log.i("GCM", "getRegistrationId");

    	String registrationId = preferences.getString(PROPERTY_REG_ID, null);
    	Log.i("GCM", "getRegistrationId : " + registrationId);
    	if (registrationId == null) 
    	{
    		Log.i("GCM", "Registration not found.");	 	   
        	return "";
    	}

    	int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    	int currentVersion = getAppVersion(context);
    	if (registeredVersion != currentVersion) 
    	{
    		Log.i("GCM", "App version changed.");
    		return "";
    	}
    	return registrationId;
    }
    
    
    /**
     * True only when now is later than the stored DATA_FIM day. That day parses to midnight, so on
     * the end day itself any time after 00:00 already counts as passed; a parse error gives false.
     */
    private boolean dateEventPassed()
    {
    	boolean passed = true;
    	
    	preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
    	String data_fim = preferences.getString("DATA_FIM", "2014-06-31");
		 
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		Date hoje = new Date();
		dateFormat.format(hoje);
		
		Log.w("data", "Hoje formatado: "+ hoje);
		Log.w("data", "Data fim do servidor = "+ data_fim);
		Date data = null;
		try
		{  
			data = new SimpleDateFormat("yyyy-MM-dd").parse(data_fim);
			Log.w("data", "data_fim formatada= "+ data);

			Log.w("data", hoje.compareTo(data)+"");

			if(hoje.compareTo(data)>=1)
			{
			    Log.w("data", "maior ou igual a 1");

			    return passed;

			}
			Log.w("data", "igual 0 ou menor");

		}
		catch (ParseException e)
		{
		    Log.w("data", "exceçao apanhada na data");

		    e.printStackTrace();
		}
		return false;
    }
    
    
}
