/*
 * Shows one information page chosen by the "INFO_THEME" argument, such as contacts, partners or
 * ticket buying. Cards are built from the local database rows for that theme, each with a title,
 * text and an optional image read from the app's files directory, and a theme-specific form or
 * button is added under them. The root view, the item container, the theme string and the wait
 * dialog are held in fields, so the initial build and every refresh rebuild go through the same
 * setInfo then addThemeForm sequence. A refresh first asks the back office for a token; the
 * theme's update request is sent only from the onTokenResponse callback, and the success and error
 * callbacks rebuild the page from the database.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.MainActivity;
import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.artists.ArtistMain;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemInfo;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.news.ImageZoomDetail;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/**
 * InfoGeral.java
 * 
 * Implementa a página de informacoes do percurso, artistas,parceiros, etc...
 * 
 */

public class InfoGeral extends Fragment{

	/**
	 * Opened on the "MKMakinas" store; it holds the refresh flag "botao"+theme, the last sync date
	 * keyed by the theme itself, the contact mail and the event end date.
	 */
	private SharedPreferences preferences;
	/**
	 * Root view inflated in onCreateView; every view lookup goes through it, so no helper may run
	 * before inflation.
	 */
	private View v;
	/**
	 * Theme label taken from the arguments; it is compared with string resources to pick layout
	 * variants, and it is also the database query key and a preferences key.
	 */
	private String theme ; 
	private Activity activity;
	private ViewGroup container;
	private LayoutInflater inflater;
	/**
	 * Receives every card and the theme form; refresh callbacks empty it and fill it again.
	 */
	private LinearLayout layoutInfo;
	private EditText emailMessage;
	/**
	 * One wait dialog shared by the first build and by refreshes; callbacks and the error dialog's
	 * OK button dismiss it.
	 */
	private ProgressDialog progress;
	/**
	 * Replaced on every refresh click; its callbacks use this field to send the second request
	 * once the token arrives.
	 */
	private BackOfficeRequest BO;
	/**
	 * Process-wide loader singleton; onDestroy destroys it, which is why setLayoutImage checks
	 * isInited before use.
	 */
	private ImageLoader imageLoader;
	/**
	 * Stub, empty-URI and failure images, memory and disc caching, and RGB_565 decoding to halve
	 * bitmap memory.
	 */
	protected DisplayImageOptions options;
	long startTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// With no parent to attach to there is no page; nothing below runs and the fragment has no
		// view.
		if (container == null) {
			return null;
		}
		
		this.inflater = inflater;
		this.container = container;
		v = inflater.inflate(R.layout.info_geral, container, false);
		activity = this.getActivity();
		imageLoader = ImageLoader.getInstance();
		// The singleton is initialised with defaults before setInfo builds any image card.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		// The fragment must be created with arguments holding "INFO_THEME"; almost every method
		// below calls methods on this string.
		theme  = this.getArguments().getString("INFO_THEME"); //Obter a tag
		
		// Both helpers read v and theme, so they must come after inflation and after the theme is
		// read.
		navigationBar();	
		setRefreshButton();
		layoutInfo = (LinearLayout) v.findViewById(R.id.layout_infogeral);

		// Coloca a barra de espera 
		progress = new ProgressDialog(container.getContext());
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		// The content is swapped for the wait layout only after show, once the dialog window
		// exists.
		progress.setContentView(R.layout.wait);


		layoutInfo = (LinearLayout) v.findViewById(R.id.layout_infogeral);

		// Building is synchronous, so the wait dialog can be dismissed right after; the form is
		// added last so it sits below the cards.
		setInfo();
		
		addThemeForm();
		if (progress != null){
			progress.dismiss();
		}
		return (LinearLayout) v;
	}

	/**
	 * Adds, under the items, the e-mail form of the contacts theme or the buy button of the
	 * tickets theme; other themes get nothing.
	 */
	private void addThemeForm() {
		// The theme must equal the resource text exactly; a theme that matches neither branch gets
		// no form.
		if (theme.equals(getString(R.string.info_contactos))){
			LinearLayout sendEmailLayout = (LinearLayout) inflater.inflate(R.layout.sendemail, container, false);
			emailMessage = (EditText) sendEmailLayout.findViewById(R.id.editMessage);
			Button sendEmail = (Button) sendEmailLayout.findViewById(R.id.sendSubmitEmail);
			sendEmail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					sendEmail();
				}
			});

			layoutInfo.addView(sendEmailLayout);

		}else if(theme.equals(getString(R.string.info_compra_bilhetes))){
			LinearLayout compraBilhetesLayout = (LinearLayout) inflater.inflate(R.layout.info_compra_bilhete, container, false);

			Button compra = (Button) compraBilhetesLayout.findViewById(R.id.comprarBilhetes);

			compra.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The ticket address comes from a string resource and is handed to whatever
					// app handles ACTION_VIEW.
					intent.setData(Uri.parse(getString(R.string.info_link_bilhetes)));
					startActivity(intent);

				}
			});

			layoutInfo.addView(compraBilhetesLayout);


		}
	}

	


	/**
	 * Makes the refresh button visible and pulsing only when online, when the theme's "botao" flag
	 * is true and when the event end date has not passed; the click listener is attached in every
	 * case.
	 */
	private void setRefreshButton(){

		final Button refresh = (Button) v.findViewById(R.id.bt_refresh);
 
		Log.w("info","Estado do butao de refresh  "+preferences.getBoolean("botao"+theme,false));
		
		if(this.isOnline()){
			// For example, a theme "Contactos" reads the flag key "botaoContactos".
			if(preferences.getBoolean("botao"+theme,false) && !this.dateEventPassed()){
				v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
				Animation alpha = AnimationUtils.loadAnimation(activity,R.anim.alpha);
				refresh.startAnimation(alpha);
			}
		}
		refresh.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View arg0) {

				// A new request object is built per click; only getMyNews, getError and
				// onTokenResponse do work, and the other callbacks are left empty.
				BO = new BackOfficeRequest(activity.getApplicationContext()) {
					
					@Override
					protected void getPublicUsers(JSONArray getPublicUsers) {
						
					}
					
					@Override
					protected void getUserOrError(String msg) {
						
					}
					
					@Override
					protected void getUserByEmail(JSONObject id) {
						
					}

					@Override
					protected void getANew(ItemNew item) {

					}

					@Override
					protected void getMyFriends(JSONArray j) {


					}

					@Override
					protected void getMyNews(JSONArray response) {
					
						// Success path: stop the rotation, hide the button, rebuild the cards from
						// the database, re-add the form, then close the wait dialog.
						refresh.clearAnimation();
						Log.w("Info","Concluido com sucesso");
						layoutInfo = (LinearLayout) v.findViewById(R.id.layout_infogeral);
						layoutInfo.removeAllViews();

				        refresh.setVisibility(View.GONE);
						setInfo();
						
						addThemeForm();
						if (progress != null){
							progress.dismiss();
						}	
					}

					@Override
					protected void getError() {
						// Error path: the page is rebuilt from whatever the database holds, the
						// button stays visible so the user can retry, and an error dialog follows.
						Log.w("Info","ERRO A IR BUSCAR A INFO");

						refresh.clearAnimation();
						layoutInfo = (LinearLayout) v.findViewById(R.id.layout_infogeral);
						layoutInfo.removeAllViews();
						
						setInfo();
						
						addThemeForm();
						
						if (progress != null){
							progress.dismiss();
						}	

						showErrorDialog();
					}



					@Override
					protected void onTokenResponse() {

						// Runs after getToken and decides which update request to send from the
						// theme.
						Log.w("info", "Data para ir ao serviço de get updates and deletes da info das peferences: "+preferences.getString(theme, null));
						if(theme.equals(getString(R.string.info_infogeral))){
							// The last sync date for the theme is read from preferences, with a
							// fixed early default on a first sync; the category sent is a
							// different resource from the theme label; page 0, 8 records.
							BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords(preferences.getString(theme, "2004-02-11T00:00:00.000Z"), getString(R.string.info_info_geral), 0, 8); //Deve ir buscar o getUpdates não é o get tudo!
						
						}else if(theme.equals(getString(R.string.info_compra_bilhetes))){
						
							BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords(preferences.getString(theme, "2004-02-11T00:00:00.000Z"), getString(R.string.info_comprabilhetes), 0, 8); //Deve ir buscar o getUpdates não é o get tudo!
						
						}else if(theme.equals(getString(R.string.info_artistas))){
							
							((MainActivity) activity).startNewIntent(ArtistMain.class);
							if (progress != null){
								progress.dismiss();
							}	
						}else{
							// Any other theme uses the label itself as the category and a null
							// date when none is stored.
							BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords(preferences.getString(theme, null), theme, 0, 8); //Deve ir buscar o getUpdates não é o get tudo!
						}	
					}
				};

				// The refresh needs both a network and the "connectedToServer" flag; otherwise a
				// dialog is shown and no request is made.
				if(isOnline()){

					if(preferences.getBoolean(getString(R.string.connectedToServer), false)){
						 
				
						refresh.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation));

						progress.setIndeterminate(true);
						progress.setCancelable(false);
						progress.show();
						progress.setContentView(R.layout.wait);
						
						// Starts the exchange; the update request itself is sent only from
						// onTokenResponse.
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
	 * Not cancellable, so only its OK button closes it.
	 */
	private void showInternetDialog() {
		final Dialog noInternet = new Dialog(activity);
		noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternet.setContentView(R.layout.error_internet);
		TextView mensagem = (TextView)noInternet.findViewById(R.id.errorMessage);
		mensagem.setText(getString(R.string.erro_message_info));
		noInternet.setCancelable(false);
		Button ok = (Button) noInternet.findViewById(R.id.error_ok);
		ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				noInternet.dismiss();
			}

		});
		noInternet.show();



	}

	/**
	 * "Connecting" also counts as online, so the button can appear before a link is usable.
	 */
	private boolean isOnline() {
		boolean connected = false;

		ConnectivityManager cm = 
				(ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {

			Log.w("online","estou on");
			connected = true;
		} 

		return connected;
	}



	/**
	 * Reads the theme's rows and closes the database before any view is built, then appends one
	 * card per row in list order.
	 */
	private void setInfo() {

		BDHelper db = new BDHelper(activity);
		List<ItemInfo> items = new ArrayList<ItemInfo>();
					
		items = db.getInfo(theme);
		db.closeDB();
		// Partner cards have their titles blanked, so setLayout skips the title view and shows
		// only the logo and text.
		boolean isPartners = theme.equals(getString(R.string.info_parceiros));

		for (int i = 0; i < items.size(); i++){

			ItemInfo item = items.get(i);

			String title = "";
			if (!isPartners){
			title = item.getTitle();
			}
			String description = item.getDescription();
			String link = item.getUrl();
			String imageLink = item.getImageLink();
			Log.w("info", "link : "+link+" e imageLink : "+imageLink);

			// Rows without an image link get a text-only card; rows with one get image and text
			// ordered by theme.
			if(imageLink != null ){
				Log.w("info", "vou entrar nos percursos e altimetrias , contactos e parceiros, info geral");
				layoutInfo.addView(setLayout(getNewLayout(), title, description, imageLink, link));

			}else{
				Log.w("info", "vou entrar nos percursos e altimetrias 2");
				layoutInfo.addView(setLayout(getNewLayout(), title, description));
			}


		}
		


	}



	/**
	 * An empty message only shows a toast; otherwise the recipient is "MAIL_CONTACTO" from
	 * preferences, falling back to a resource default.
	 */
	private void sendEmail() {

		String body = emailMessage.getText().toString();

		if(body.equals("")){

			Toast.makeText(getActivity(),"Insira texto para enviar o email",Toast.LENGTH_LONG).show();

		}else{

			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL,
					new String[] { preferences.getString("MAIL_CONTACTO", getString(R.string.info_mail_default))});
			
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_subject_mail));
			i.putExtra(Intent.EXTRA_TEXT   , body);

			// need this to prompts email client only
			i.setType("message/rfc822");

			try {
				// A chooser is shown; if no app can take the intent, the exception is caught and a
				// toast is shown instead.
				startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * Altera a navBar
	 */
	private void navigationBar() {
		// Altera o texto da barra 
		TextView title = (TextView) v.findViewById(R.id.infogeral_titlenavbar);
		// The bar shows the theme label in upper case.
		title.setText(theme.toUpperCase());
		
		
	}

	/**
	 * Constroi o layout com o titulo da info e com o texto que este contem na descricao
	 * @param layout
	 * @param title
	 * @param text
	 */
	private LinearLayout setLayout(LinearLayout layout , String title,String text ){

		Log.w("Info","2ºPasso - criar um Linearlayout com o titulo de info , que é "+title);
		Log.w("Info","2ºPasso - criar um Linearlayout com o texto que  é "+text);
    
		// A null or empty title adds no view, so a card can hold text only.
		if(title!=null && !title.equals("")){	
		TextView titleTV = new TextView(activity);
		titleTV.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		
		// Partner and per_atl cards centre their title and text.
		if(theme.equals(getString(R.string.info_parceiros))||theme.equals(getString(R.string.info_per_atl))){
			titleTV.setGravity(Gravity.CENTER);
		}
		
		titleTV.setPadding(10, 10, 10, 10);
		titleTV.setText(title);
		titleTV.setTextColor(getResources().getColor(R.color.magenta));
		titleTV.setTextSize(16);
		titleTV.setTypeface(null,Typeface.BOLD);
		layout.addView(titleTV);
		}
		if(text!= null && !text.equals("")){
		Log.w("Info","3ºPasso - criar um Linearlayout com o texto , que é "+text);
		TextView textTV = new TextView(activity);
		textTV.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		textTV.setPadding(10, 10, 10, 10);
		textTV.setText(text);
		// Web addresses in the text become tappable links in the theme colour.
		Linkify.addLinks(textTV,Linkify.WEB_URLS);
		textTV.setLinkTextColor(getResources().getColor(R.color.apptheme_color));
	    // Partner text is white because getNewLayout gives partner cards no white background.
	    if(theme.equals(getString(R.string.info_parceiros))){	
	    	textTV.setTextColor(getResources().getColor(R.color.branco));
		}else{
			textTV.setTextColor(getResources().getColor(R.color.preto));
		}
		textTV.setTextSize(13);
		
		if(theme.equals(getString(R.string.info_parceiros))||theme.equals(getString(R.string.info_per_atl))){	
			textTV.setGravity(Gravity.CENTER);
		}
		
		layout.addView(textTV);
		}
		return layout;
	}

	/**
	 * The image name is resolved in the app's internal files directory and is loaded only if that
	 * file exists; otherwise an empty button with the zoom listener is still added.
	 */
	private LinearLayout setLayoutImage(LinearLayout layout, String imageLink, String link){

		Log.w("Info","4ºPasso - criar um Linearlayout com as imagens");
		ImageButton image = new ImageButton(activity); 
		File file = new File(activity.getFilesDir(),imageLink); //Ver se existe
	
		if(file.exists()){

			Log.w("Info","4ºPasso - file path: "+file.getPath());
			// Another instance's onDestroy may have destroyed the singleton, so it is
			// re-initialised here.
			if(!imageLoader.isInited()){
				imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			}
			// trata da imagem
			imageLoader.displayImage("file://"+file.getPath(), image,options, new SimpleImageLoadingListener() {
				@Override
				@SuppressLint("NewApi")
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { // ImageLoader Algoritmo
					Log.w("Info","Cenas do ImageLoader");
					int width;
					int height;

					// getSize needs API 13; older devices use the Display width and height
					// getters.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point size = new Point();

						activity.getWindowManager().getDefaultDisplay().getSize(size);
						width= size.x;
						height = size.y;
						Log.w("Info","Cenas do ImageLoader. Width Screen sdk>=13 : "+width);
						Log.w("Info","Cenas do ImageLoader. height Screen sdk>=13: "+height);

					}else {
						WindowManager w = activity.getWindowManager();
						Display d = w.getDefaultDisplay();
						width = d.getWidth();
						height = d.getHeight();

						Log.w("Info","Cenas do ImageLoader. Width Screen : "+width);
						Log.w("Info","Cenas do ImageLoader. height Screen: "+height);
					}

					int widthImage = loadedImage.getWidth();
					int heightImage = loadedImage.getHeight();

					Log.w("Info","Cenas do ImageLoader. Width Image : "+widthImage);
					Log.w("Info","Cenas do ImageLoader. height Image: "+heightImage);
					
					int measure;
					
				   // An image taller than the screen gets half the screen height, because one
				   // halving always ends the loop, and keeps its own pixel width; for example a
				   // 1200 px image on an 800 px screen gets 400.
				   if(heightImage > height){
					   
					   measure = height;
					   
					   do{
					   measure = measure/2;
					   }while((measure) > height);
					   
					   LayoutParams parameters = new LinearLayout.LayoutParams(widthImage,measure);
					   view.setLayoutParams(parameters);
					   
				   }else{
					      // Otherwise the height is scaled to fill the screen width at the image's
					      // aspect ratio; for example a 400x300 image on a 720 px wide screen gets
					      // 300*720/400 = 540.
					      measure = ((heightImage*width)/widthImage);
						  LayoutParams parameters = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,measure);
						  view.setLayoutParams(parameters);
				}	
				}
			});

			if(theme.equals(getString(R.string.info_parceiros)) || theme.equals(getString(R.string.info_infogeral))){
				image.setScaleType(ScaleType.CENTER_INSIDE);
				
			}else if(theme.equals(getString(R.string.info_contactos))){
			
				image.setScaleType(ScaleType.CENTER_INSIDE);
			}
			else{
				image.setScaleType(ScaleType.CENTER_INSIDE);
			}

		}


		image.setBackgroundResource(getResources().getColor(R.color.transp));


		// Tapping opens ImageZoomDetail with the file name and the theme as bar title, through
		// MainActivity's transaction.
		if(imageLink != null){
			
			final String imageLinkForZoom = imageLink ;
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				
					ImageZoomDetail zoomDetail = new ImageZoomDetail();
					Bundle bundle = new Bundle();
					bundle.putString("fileLink",imageLinkForZoom);    
					bundle.putString("titleBar",theme);
					zoomDetail.setArguments(bundle);
					((MainActivity) activity).performTransaction(zoomDetail);
				}


			});


		}
		layout.addView(image);
		return layout;
	}
	
	
	/**
	 * Junta texto e imagem no layout; nos parceiros a imagem vem antes do texto
	 * @return
	 */
	private LinearLayout setLayout(LinearLayout layout , String title,String text, String imageLink, String link ){
		Log.w("Info","Passo - criar um layout para as imagens dos parceiros");	

		// Both helpers add to and return the same layout, so the chain only decides whether the
		// image comes before or after the text.
		if(theme.equals(getString(R.string.info_parceiros))){
		LinearLayout layoutText = setLayoutImage(layout, imageLink, link);
		return setLayout(layoutText, title, text);
		}else{
			LinearLayout layoutText = setLayout(layout, title, text);
			return setLayoutImage(layoutText, imageLink, link);	
		}
	}

	/**
	 * Cria o LinearLayout onde vai ter imagem e texto
	 * @return
	 */
	private LinearLayout getNewLayout(){

		Log.w("Info","1ºPasso - criar um layout com o tamanho do fragmento");
		LinearLayout layout = new LinearLayout(activity);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL); 
		// Partner cards get no white background, which is why their text is drawn in white.
		if(!theme.equals(getString(R.string.info_parceiros))){
			layout.setBackgroundResource(R.drawable.white_infos); 
		}
		return layout;

	}

	/**
	 * Returns true only when now is after midnight at the start of the stored "DATA_FIM" day, so
	 * the whole end day already counts as passed; an unparseable date returns false.
	 */
	private boolean dateEventPassed() {
		boolean passed = true;
		preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		String data_fim = preferences.getString("DATA_FIM", "2014-05-31");
		Date actual = new Date();
		DateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");
		newFormat.format(actual);

		Log.w("data", "Hoje formatado: "+actual);
		Log.w("data", "Data fim do servidor = "+data_fim);
		try {
			Date endEvent = new SimpleDateFormat("yyyy-MM-dd").parse(data_fim);
			Log.w("data", "data_fim formatada= "+endEvent);
			Log.w("data", ""+actual.compareTo(endEvent));
			// compareTo returns 1 only when now is later than the parsed midnight; equal or
			// earlier falls through to false.
			if (actual.compareTo(endEvent)>=1){
				Log.w("data", "maior ou igual a 1");
				return passed;
			}else{
				Log.w("data", "igual 0 ou menor");
			}

		} catch (ParseException e) {

			Log.w("data", "excepçao apanhada na data");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Can be cancelled. Its OK button also closes the wait dialog, in case it is still showing.
	 */
	private void showErrorDialog() {
		final Dialog errorLayout;
		errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (progress != null){
					progress.dismiss();
				}		
				errorLayout.dismiss();
			}

		});
		errorLayout.show();
	}

	/**
	 * Clears both caches and destroys the shared loader, so the next page must initialise it
	 * again, as onCreateView and setLayoutImage do.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null && imageLoader.isInited()) {
        	imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
			
			//Tirar de memoria (Class Garbage Collector)
			System.gc();
        }
        
    }
    @Override
    public void onPause(){
    	super.onPause();
    }
    @Override
    public void onResume(){
    	super.onResume();
 	
    }

}
