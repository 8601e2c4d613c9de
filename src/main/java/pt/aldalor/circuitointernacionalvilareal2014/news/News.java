package pt.aldalor.circuitointernacionalvilareal2014.news;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/**
 * List of news items read from the local database, with a refresh button that asks the back office
 * for changes and then reloads the list.
 */
public class News extends ListFragment{
	
	private OrderAdapter adaptor;
	private List<ItemNew>  itemsNews;
	private NewsMain activity;
	private ProgressDialog progress;
	private int pageNews;
	private SharedPreferences preferences;
	private BackOfficeRequest BO;
	private BDHelper db;
	private View v;
	
	//IMAGELOADER
	protected DisplayImageOptions options;
	private ImageLoader imageLoader;
	
	public static News newInstance() {
		News app = new News();                                   
        return app;
    }    
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 	
		if(container == null)
			return null;
		
		else{
	 		v = inflater.inflate(R.layout.news, container, false);	
	 		activity = (NewsMain) getActivity();
	 		
	 		preferences = activity.getSharedPreferences("MKMakinas", activity.MODE_PRIVATE);
			
			// Inicio do desmarcar da flag do botao do refresh, quando entro outra vez no separador das noticias
			SharedPreferences.Editor editor;
			editor = preferences.edit();
			editor.putBoolean("NEWUPDATE", true);
			editor.commit();
			
			pageNews =  preferences.getInt("pageNews", 2);
	 		
	 		//IMAGE LOADER
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	 		
	 		// Rows show a stub while loading or when no URI is given, and the launcher icon on
	 		// failure. RGB_565 uses 2 bytes per pixel instead of 4, which halves thumbnail memory.
	 		options = new DisplayImageOptions.Builder()
								.showStubImage(R.drawable.ic_stub)
								.showImageForEmptyUri(R.drawable.ic_stub)
								.showImageOnFail(R.drawable.ic_launcher)
								.cacheInMemory(true)
								.cacheOnDisc(true)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build();
			
			/* Icon Refresh */
			setRefreshButton();
	 		
	 		navigationBar();	
	 		
	 		//PROGRESSDIALOG
	 		progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
			// Called after show() because showing installs the dialog's own layout, which would
			// replace a view set earlier.
			progress.setContentView(R.layout.wait);
		
			/* BD */
			db = new BDHelper(activity);
			// Must be loaded before the adapter is created, because the adapter, getView and
			// onListItemClick all index this list by position.
			itemsNews = db.getNews();
			db.closeDB();
			
			Log.i("News", " ---------------------------- ");
			for(int i= 0; i <itemsNews.size();i++)
				Log.w("News","ID: "+itemsNews.get(i).getId()+ " TITLE: "+ itemsNews.get(i).getTitle());
			Log.i("News", " ---------------------------- ");
			
			adaptor = new OrderAdapter(activity);
	        setListAdapter(adaptor);
	        
	        // The root of R.layout.news must be a LinearLayout, or this cast throws
	        // ClassCastException.
	        return (LinearLayout) v;
 		}
 	}
	 
	 private void navigationBar(){
			TextView title = (TextView) v.findViewById(R.id.titlenavigationBar);
			title.setText(R.string.news_name);	
		}
	 
	 /**
	  * The button only becomes visible when online, with the "botaoNews" flag set and the event
	  * not yet over. The click handler is attached either way.
	  */
	 private void setRefreshButton() {
		 final Button refresh = (Button) v.findViewById(R.id.bt_refresh);
		 
		 // verifica se ha internet e se a  flag botaoNews se esta ativa
		 // dateEventPassed() retorna true se a data de hoje for superior a data de fim do evento
		 if (isOnline() && preferences.getBoolean("botaoNews", false) && !dateEventPassed()){
			 v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
			 
			final Animation alpha = AnimationUtils.loadAnimation(activity, R.anim.alpha);
			refresh.startAnimation(alpha);
		 }
			 
		 refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A new request is made on each click. getToken() runs first, and its
				// onTokenResponse asks for changes since the stored "newsData" date.
				BO = new BackOfficeRequest(activity){

					@Override
					protected void onTokenResponse() {
						Log.w("Artist", "Data para ir ao serviço de get updates and deletes da info das peferences: " + preferences.getString("newsData", null));
						// Without a stored "newsData", the fixed default date is sent and the log
						// line above prints null.
						BO.getUpdatesAndDeletesNewsByPage(preferences.getString("newsData", "2004-02-11T00:00:00.000Z"), 0, 8);
					}

					@Override
					protected void getUserOrError(String id) {}

					@Override
					protected void getUserByEmail(JSONObject response) {}

					@Override
					protected void getPublicUsers(JSONArray response) {}

					@Override
					protected void getMyFriends(JSONArray response) {}

					@Override
					protected void getMyNews(JSONArray response) {
						// The response itself is not read; the list is rebuilt from the database.
						refresh.clearAnimation();
						refresh.setVisibility(View.GONE);
						itemsNews = new ArrayList<ItemNew>();
						db = new BDHelper(activity);
						itemsNews = db.getNews();
						db.closeDB();
						
						Log.w("Artist", "itemArtists : " + itemsNews.size());
						Log.w("Artist", "Vou ao serviço buscar tudo do tema : " + String.valueOf(itemsNews));
						
						if (progress != null)
							progress.dismiss();
				        
				        // OrderAdapter binds to itemsNews when it is constructed, so the list must
				        // be reloaded before this line.
				        setListAdapter(new OrderAdapter(activity));
					}

					@Override
					protected void getError() {
						
						// Only the rotation stops; the button stays visible so the refresh can be
						// tried again.
						refresh.clearAnimation();
						
						if (progress != null)
							progress.dismiss();
						
						showErrorDialog();
					}

					@Override
					protected void getANew(ItemNew item) {
						
					}
				};
				
				// Verifica se ja houve ligacao a internet
				if(isOnline()){
					// Verifica se esta ligado ao servidor de servicos
					if(preferences.getBoolean(getString(R.string.connectedToServer), false)){

				// This dialog belongs to this refresh, since the one from onCreateView was already
				// dismissed by the adapter constructor. getMyNews or getError closes it.
				progress = new ProgressDialog(activity);
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.show();
				progress.setContentView(R.layout.wait);
				
				// The rotation runs until getMyNews or getError clears it.
				refresh.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation));
				BO.getToken();
					}else{
						showErrorDialog();
					}
				} else {
					showInternetDialog();
				}
				}
				});
	}


	@Override 
	 public void onListItemClick(ListView l, View v, int position, long id) { 
	  super.onListItemClick(l, v, position, id); 
	  
	  NewsView newsView;  
		  
	  // cria o novo fragment
	  newsView = new NewsView();
	  // cria a bundle, para enviar os elementos necessarios
	  Bundle bundle = new Bundle();
	  
	  // obtem a noticia correspondente a row selecionada da lista
	  ItemNew item = itemsNews.get(position);
	  
	  Log.w("News","POSITION : "+position);
	  Log.w("News","ONCLICK ID: "+ item.getId());
	  
	  // Each field of the chosen item goes to NewsView as a string argument. Position is valid in
	  // itemsNews because the adapter shows that same list.
	  bundle.putString("id", item.getId());
	  bundle.putString("title", item.getTitle());
	  bundle.putString("subtitle", item.getSubtitle());
	  bundle.putString("description", item.getDescription());
	  bundle.putString("url", item.getUrl());
	  bundle.putString("imageLink", item.getImagelink());
	  bundle.putString("thumbnail", item.getThumbnail());
	  	  
	  newsView.setArguments(bundle);
	  
	  // chama a class do novo fragment, atribuindo ao activity
	  Log.w("News","activity: "+activity.toString());
	  activity.performTransaction(newsView); 
	}
	 
	 @Override
		public void onDestroy (){
		 
			super.onDestroy();
			
			// Clears the memory and disk caches and destroys the shared loader; getView
			// initialises it again if rows are drawn afterwards.
			if(imageLoader.isInited()){
				imageLoader.clearMemoryCache();
				imageLoader.clearDiscCache();
				imageLoader.destroy();
			}	
		}
	 
	 /* Verifica a quantidade de texto que é colocada, de modo a coloca em reticencias, 
	  * os caractéres que se vêm a seguir a determinado tamanho*/
	 private String getNewString(int max, String string){
			
			// Text is cut only when it is at least three characters longer than max, so the result
			// is never longer than the input. With max 22, a 25-character title becomes 22
			// characters plus "...", 25 in all, while a 24-character title stays whole.
			if(string.length()>= max+3){
				
				string = string.substring(0, max);
				
				final StringBuilder result = new StringBuilder( string );
				result.append( "..." );
				
				string = result.toString();
			}
			
			return string;
	}
	 
	/* Método para testar data, ou seja, compara a data de hoje com a data de fim 
	 * do evento guardada nas preferences */
	private boolean dateEventPassed(){
		// data de fim do evento a retornar
		String data_fim = "2014-06-31";
		// When DATA_FIM cannot be parsed, this stays false.
		boolean passed = false;
		preferences = activity.getSharedPreferences("MKMakinas", activity.MODE_PRIVATE);
		data_fim = preferences.getString("DATA_FIM", "2014-06-31");

		// formato para a data
		DateFormat dataYMD = new SimpleDateFormat("yyyy-MM-dd");
		// data atual
		Date today = new Date();

		// data de hoje
		String hoje = dataYMD.format(today);
		
		Log.w("data", "Hoje formatado: " + today);
		Log.w("data", "Data fim do servidor = " + data_fim);
		try {
			// formata a string data_fim
			Date datefinal = new SimpleDateFormat("yyyy-MM-dd").parse(data_fim);
			Log.w("data", "data_fim formatada= " + datefinal);
			
			Log.w("data", today.compareTo(datefinal) + "");
			// Date.compareTo returns -1, 0 or 1. Because today carries the current time and
			// datefinal is midnight, on the end date itself the result is already 1 and the event
			// counts as passed.
			if (today.compareTo(datefinal) >= 1) {
				Log.w("data", "maior ou igual a 1");
				passed = true;
			} else {
				Log.w("data", "igual 0 ou menor");
				
			}
		} catch (ParseException e) {
			Log.w("data", "excepçao apanhada na data");
			e.printStackTrace();
		}
		return passed;

	}
	 
	 
	 public class OrderAdapter extends ArrayAdapter<ItemNew> {
			
			private Context context;

			public OrderAdapter(Context context) {
				// The adapter wraps the list itemsNews holds at this moment. Building it also closes
				// the loading dialog.
				super(context, R.layout.news_row, itemsNews);
				this.context = context;
				progress.dismiss();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View v = convertView;

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.news_row, null);
				}

				final ItemNew item = itemsNews.get(position);

				Log.i("News", " ---------------------------- ");
				Log.w("News","title - "+item.getTitle());
				Log.w("News","imageLink - "+item.getImagelink());
				Log.w("News","thumbnail - "+item.getThumbnail());
					
					ImageView image = (ImageView) v.findViewById(R.id.news_row_image);
					// Each row keeps its own file, which its share button sends.
					final File file = new File(activity.getFilesDir(), item.getThumbnail());
											
					try {
						// onDestroy may already have destroyed the shared loader, so it is
						// initialised again before use.
						if(!imageLoader.isInited())
							imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
						
						imageLoader.displayImage("file://"+file.getPath(), image,
								options, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(
											String imageUri,
											View view, Bitmap loadedImage) {
										
										Log.w("NewsView", "Cenas do ImageLoader");

										int width = loadedImage.getWidth();
										int height = loadedImage.getHeight();
																			
										Log.w("News", "Cenas do ImageLoader. Width : "+width);
										Log.w("News", "Cenas do ImageLoader. height : "+height);
										
										Log.i("News", " ---------------------------- ");
										
									}
								});
					} catch (Exception e) {
						e.printStackTrace();

					}

				// update the item view
				TextView title = (TextView) v.findViewById(R.id.news_row_title);
				
				// limita o tamanho do titulo, caso este seja maior que 22 substitui os caractéres a partir da posição 22 por reticencias
				title.setText(getNewString(22, item.getTitle()));
				
				TextView subtitle = (TextView) v
						.findViewById(R.id.news_row_subtitle);
				// An empty or null subtitle hides the subtitle view. Only a read value of "false"
				// marks the row as unread and makes title and subtitle bold; null, "null" or any
				// other value shows normal text. A recycled row starts shown and plain again.
				subtitle.setVisibility(View.VISIBLE);
				title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				subtitle.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				if (item.getSubtitle() != null) {
					if (!item.getSubtitle().equals("")) {
						
						if (item.getRead() != null) {
							if (!item.getRead().equals("null")) {
								if (item.getRead().equals("false")){ 
									// text bold
									title.setTypeface(title.getTypeface(), Typeface.BOLD);
									subtitle.setText(getNewString(60, item.getSubtitle()));
									subtitle.setTypeface(subtitle.getTypeface(), Typeface.BOLD);
								} else {
									
									// limita o tamanho do subtitle, caso este seja maior que 60 substitui os caractéres a partir da posição 60 por reticencias
									subtitle.setText(getNewString(60, item.getSubtitle()));
								}
							}else 
								subtitle.setText(getNewString(60, item.getSubtitle()));
						} else
							subtitle.setText(getNewString(60, item.getSubtitle()));

					} else {
						subtitle.setVisibility(View.GONE);
					}
				} else {
					subtitle.setVisibility(View.GONE);
				}
				Button share = (Button) v.findViewById(R.id.news_share);
				share.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent sharingIntent = new Intent();
						sharingIntent.setAction(android.content.Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, R.string.title_menu);
						sharingIntent.setType("image/png");
						sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "titulo");
						sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "subtitulo dde teste");
						sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));

						startActivity(sharingIntent);
					}
				});

				return v;
			}

		}
	 
	 /**
	 	* Converte um objeto JSON de uma noticia num ItemNew
	 	* 
	 	* @param item noticia no formato JSONObject
	 	* 
	 	* @return ItemNew com os dados da noticia
	 	*         
	 	*/
	 	private ItemNew getItemNew(JSONObject item)
				throws JSONException {

			ItemNew newItem = new ItemNew();
		
			// atribui o id da noticia a partir da BO
			String newId = item.getString("ROW_ID");
			newItem.setId(newId);
			// atribui title a noticia a partir da BO
			newItem.setTitle(item.getString("TITLE"));
			// atribui subtitle a noticia a partir da BO
			newItem.setSubtitle(item.getString("SUB_TITLE"));
			// atribui description a noticia a partir da BO
			newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
			// atribui o url da noticia a partir da BO
			newItem.setUrl(item.getString("URL"));

			// imagens
			// atribui a base 64 convertida em bte para o caso um link para a imgLink
			String image = item.getString("IMAGES_MINI");
			// getString returns "null" for a JSON null, so both an empty and a null image fall
			// back to newsDefault.jpg.
			if(!image.equals("") && !image.equals("null")){
				// Malformed Base64 throws IllegalArgumentException, which is not caught here.
				byte[] bte = Base64.decode(image, Base64.DEFAULT);

				// PATH/nome do ficheiro
				String imgLink = "newsThumb" + newId + ".jpg";

				saveImageBytesOnSDCard(bte, imgLink);

				// atribui o link para o thumb propriamente dito ( associa à row
				// da noticia o nome/link da thumb)
				newItem.setThumbnail(imgLink);
			} else
				newItem.setThumbnail("newsDefault.jpg");

			return newItem;
		}
	 	
	 	// gravação da imagem através dos bytes
		private void saveImageBytesOnSDCard(byte[] buffer, String filename) {
			try {

				// Written to the app's internal files directory, where OrderAdapter reads
				// thumbnails. An existing file is overwritten, and failures are only logged.
				File outFile = new File(activity.getFilesDir(), filename);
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
		
		public boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // Also true while a connection is still being set up.
		    return netInfo != null && netInfo.isConnectedOrConnecting();
		}
		
		/** Apresenta uma janela de aviso de falta de internet com o botão OK, que a fecha **/
		private void showInternetDialog() {
						
			final Dialog noInternet = new Dialog(activity);
			noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noInternet.setContentView(R.layout.error_internet);
		
			TextView mensagem = (TextView) noInternet.findViewById(R.id.errorMessage);
			mensagem.setText(getString(R.string.erro_message_noticias));
			
			// Not cancelable, so only the OK button closes it.
			noInternet.setCancelable(false);
			
			Button ok = (Button) noInternet.findViewById(R.id.error_ok);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					noInternet.dismiss();
				}
			});
			
			noInternet.show();
		}
		
		private void showErrorDialog() {

			final Dialog errorLayout = new Dialog(activity);
			errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
			errorLayout.setContentView(R.layout.errordialog);
			errorLayout.setCancelable(true);
			
			Button okButton = (Button) errorLayout
					.findViewById(R.id.error_ok);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					// OK also closes any loading dialog that is still open.
					if (progress != null)
						progress.dismiss();
					errorLayout.dismiss();
					
				}
			});

			errorLayout.show();
		}
	 
}
