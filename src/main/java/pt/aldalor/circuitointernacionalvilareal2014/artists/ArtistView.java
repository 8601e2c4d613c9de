/*
 * Shows one artist entry in a fragment. It reads the entry's fields from the fragment arguments,
 * puts the title in the navigation bar and fills the image, subtitle and description views, while
 * an indeterminate wait dialog covers the screen until setLayout dismisses it. Images are files in
 * the app's internal files dir, named by imageLink or thumbnail, and are shown through the
 * Universal Image Loader singleton, which is initialised on create and cleared and destroyed on
 * destroy. getMyArtist holds a back-office path: the token callback requests the event by id, then
 * result callbacks overwrite the shared fields and call navigationBar and setLayout again.
 */
package pt.aldalor.circuitointernacionalvilareal2014.artists;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class ArtistView extends Fragment{
	/**
	 * Inflated root. Every findViewById goes through it, so navigationBar and setLayout only work
	 * after onCreateView has inflated it.
	 */
	private View v;
	private Activity activity;
	private String title, subtitle, description, url, imageLink;
	private String thumbnail, id;
	private Bitmap bitmap;
	private ImageLoader imageLoader;
	/**
	 * Built once in onCreateView: a stub image while loading, fallback images for an empty URI or
	 * a failed load, caching in memory and on disc, and RGB_565 at 2 bytes per pixel.
	 */
	protected DisplayImageOptions options;
	private ProgressDialog progress;
	private BackOfficeRequest BO;
	private BDHelper db;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	if (container == null) {
            // With no container the fragment has no view, so the arguments are not read and no
            // wait dialog is shown.
            return null;
        }
    	v = inflater.inflate(R.layout.newsview, container, false);
		activity = getActivity();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		progress = new ProgressDialog(activity);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		// The content view is set after show because the dialog builds its own layout when first
		// shown, and that layout would replace one set earlier.
		progress.setContentView(R.layout.wait);
		// The arguments must be set; any key missing from them reads as null, and setLayout
		// handles null, but needs "thumbnail" when "imageLink" is missing.
		Bundle bundle = this.getArguments();
		
		id = bundle.getString("id");
		title = bundle.getString("title");
		subtitle = bundle.getString("subtitle");
		description = bundle.getString("description");
		url = bundle.getString("url");
		imageLink = bundle.getString("imageLink");
		thumbnail = bundle.getString("thumbnail");
		
		navigationBar();
		setLayout();
		
		// The root of the newsview layout must be a LinearLayout, or this cast throws
		// ClassCastException.
		return (LinearLayout) v;
    	
    }
    
    /**
     * Returns true only when an active network exists and is connected or connecting. With no
     * active network, netInfo is null and the result is false.
     */
    public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// The guard skips a loader that is not initialised, such as one another screen has
		// already destroyed. The disc cache is cleared as well as memory.
		if(imageLoader.isInited()){
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
		}
		
	}
    
    private void navigationBar(){
		TextView titleNav = (TextView) v.findViewById(R.id.titlenavigationBar);
		titleNav.setText(title);
	}
    
	private void getMyArtist(){
		
		// Anonymous subclass of BackOfficeRequest. Its callbacks write into this fragment's
		// fields, so every result path ends by redrawing with navigationBar and setLayout.
		BO = new BackOfficeRequest(activity) {

			@Override
			protected void onTokenResponse() {
					// getToken response done!!
					BO.getEventInfoById(id);
				
			}

			@Override
			protected void getUserOrError(String response) {
				// Nao faz nada
				
			}

			@Override
			protected void getUserByEmail(JSONObject response) {
				
				try {
					
					// Any missing key throws JSONException, which is caught here. Fields read
					// before the failure keep their new values and later ones keep their old
					// values, and the layout is still redrawn.
					title = response.getString("TITLE");
					description = response.getString("TEXT_DESCRIPTION");
					url = response.getString("URL");
					String image = response.getString("IMAGES");
					// Both an empty string and the literal text "null" mean there is no image, and
					// the result is the newsDefault.jpg file that InitBD copies on first run.
					if(!image.equals("") && !image.equals("null")){
						byte[] bte = Base64.decode(image, Base64.DEFAULT);
						Log.w("Tamanhos : ", "tamanho string do bt info: "+bte.length);
						// The file name comes from the id: id "7" gives artists7.jpg in the files
						// dir, replaced on each fetch.
						String imgLink = "artists" + id + ".jpg";
						saveImageBytesOnSDCard(bte, imgLink);
						imageLink = imgLink;
					}
					else{
						imageLink = "newsDefault.jpg";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				navigationBar();
				setLayout();
				
				Log.w("NewsView", "title - " + title);
				Log.w("NewsView", "subtitle - " + subtitle);
				Log.w("NewsView", "description - " + description);
				Log.w("NewsView", "url - " + url);
				Log.w("NewsView", "imageLink - " + imageLink);
			
			}

			@Override
			protected void getPublicUsers(JSONArray response) {
				// Nao faz nada
				
			}

			@Override
			protected void getMyNews(JSONArray response) {
				// Nao faz nada
				
			}

			@Override
			protected void getMyFriends(JSONArray response) {
				// Nao faz nada
				
			}

			@Override
			protected void getANew(ItemNew item) {
				// The item is written to the database before the fields change. The helper is
				// opened and closed on each call.
				db = new BDHelper(activity);
				db.setUpdateNewRow(item);
				db.closeDB();
				
				title = item.getTitle();
				subtitle = item.getSubtitle();
				description = item.getDescription();
				url = item.getUrl();
				// The image link may be null or "null". In either case setLayout falls back to
				// thumbnail.
				imageLink = item.getImagelink();
				
				navigationBar();
				setLayout();

				
			}

			@Override
			protected void getError() {
				showErrorDialog();
			}
			
		};
		BO.getToken();
	}
	
	private void showErrorDialog(){
		final Dialog errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);
		
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The wait dialog may still be showing after an error, so it is dismissed before
				// the views are redrawn.
				if(progress != null) progress.dismiss();
				errorLayout.dismiss();
				
				navigationBar();
				setLayout();
			}
		});
		errorLayout.show();
	}
	
	/**
	 * Despite its name, this writes the whole buffer to the app's internal files dir, replacing
	 * any file of that name. An IOException is only logged, and the caller still sets imageLink.
	 */
	private void saveImageBytesOnSDCard(byte[] buffer, String filename) {
		OutputStream out = null;
		try {
			File outFile = new File(activity.getFilesDir(), filename);

			out = new FileOutputStream(outFile);
			out.write(buffer);

			// Close the streams
			out.flush();
			out.close();

		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + filename, e);
		} finally {
			// This close covers a write that fails before the close in the try block. After a
			// successful close, the second close has no effect.
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}
	
	private void setLayout() {
		Log.w("NewsView", "title - " + title);
		Log.w("NewsView", "subtitle - " + subtitle);
		Log.w("NewsView", "description - " + description);
		Log.w("NewsView", "url - " + url);
		Log.w("NewsView", "imageLink - " + imageLink);
		
		// IMAGE
		ImageButton imageTV = (ImageButton) v.findViewById(R.id.newsview_image);
		// A null or literal "null" link falls back to thumbnail. For example, imageLink "null"
		// with thumbnail "news3.jpg" loads files/news3.jpg.
		if(imageLink == null) imageLink = thumbnail;
		else if(imageLink.equals("null")){
			imageLink = thumbnail;
		}
    	File file = new File(activity.getFilesDir(),imageLink);
    	// When there is no such file, the loader is not called and the button keeps the drawable
    	// the layout gives it.
    	if(file.exists()){
    		// The singleton may have been destroyed by an onDestroy, so it is initialised again
    		// before use.
    		if(!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
    		imageLoader.displayImage("file://" + file.getPath(), imageTV, options);
    	}
		// A listener is set only for a non-empty url that is not the text "null". Otherwise
		// tapping the image does nothing.
		if(url != null && !url.equals("") && !url.equals("null")){
			imageTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// SUBTITLE
		TextView subtitleTV = (TextView)v.findViewById(R.id.newsview_subtitle);
		// Only null hides the view. An empty string or "null" is shown as text.
		if(subtitle!=null){
			subtitleTV.setText(subtitle);
		}
		else{
			subtitleTV.setVisibility(View.GONE);
		}
		
		// DESCRIPTION
		if(description != null && !description.equals("null")){
			TextView descriptionTV = (TextView)v.findViewById(R.id.newsview_description);
			descriptionTV.setText(description);
		}
		else{
			TextView descriptionTV = (TextView)v.findViewById(R.id.newsview_description);
			descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
		}
		
		// Dismissed last, so the wait dialog stays up until every view is filled. Each call to
		// setLayout dismisses it.
		progress.dismiss();
		
	}

}
