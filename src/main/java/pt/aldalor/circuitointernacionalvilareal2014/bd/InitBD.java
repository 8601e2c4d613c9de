/*
 * Copies bundled asset files into the app's internal files dir once, on first run. A boolean in
 * the "MKMakinas" shared preferences marks that the copy is done. executeBD opens a BDHelper,
 * copies the default news image and a GPX track when the flag is unset, sets the flag and closes
 * the helper. The private add methods read parallel string arrays from resources and insert one
 * row per index through db, so db must be open when they run.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pt.aldalor.circuitointernacionalvilareal2014.R;

/**
 * Copies bundled assets into the app files dir. addAgenda, addNews and addInfo would fill the
 * tables from string arrays; nothing calls them.
 */
public class InitBD {
	/**
	 * Opened at the start of executeBD and closed at its end.
	 */
	private BDHelper db;	
	private Resources myResources;
	private SharedPreferences preferences;
	private Context context;

	// construtor
	public InitBD(Context c) {
		context = c;
		// Holds the first-run flag (addInfo would also write INFOSIZE).
		preferences = context.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		myResources = context.getResources();
	}

	// executar BD
	public void executeBD() {

		db = new BDHelper(context);

		// executar uma vez
		if (!preferences.getBoolean("BD_FIRSTTIME", false)) {
			// Saves the default image for news
			String linkDefault = "newsDefault.jpg";
			// The asset News/mkicone_news.jpg is saved as newsDefault.jpg, the file name that
			// ArtistView falls back to.
			saveImageOnSDCard("News/", "mkicone_news.jpg", linkDefault);
			saveImageOnSDCard("", "Maratona2014_40km.gpx", "Maratona2014_40km.gpx");
			
			// Set the flag
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("BD_FIRSTTIME", true);
			editor.commit();
		}

		db.closeDB();

	}

	// preencher BD - agenda
	private void addAgenda() {

		String[] agenda_hours = myResources.getStringArray(R.array.agenda_hours);
		String[] agenda_description = myResources.getStringArray(R.array.agenda_descriptions);
		String agenda_day = getDateTime();

		// The arrays are parallel, so agenda_descriptions needs at least as many entries as
		// agenda_hours. The index as text serves as the id, and every row gets the same day.
		for (int i = 0; i < agenda_hours.length; i++) {

			ItemAgenda itemAgenda_lista = new ItemAgenda("AGENDA",agenda_description[i], agenda_day, agenda_hours[i], i + "");
			db.insertItemAgenda(itemAgenda_lista);

		}

	}

	// preencher BD - news
	private void addNews() {

		String[] news_title    = myResources.getStringArray(R.array.news_title);
		String[] news_subtitle = myResources.getStringArray(R.array.news_subtitle);
		String[] news_description = myResources.getStringArray(R.array.news_description);
		String[] news_url = myResources.getStringArray(R.array.news_url);
		String[] news_imagesLink = myResources.getStringArray(R.array.news_imageslink);

		
		// Saves the default image for news
		String linkDefault = "newsDefault.jpg";
		saveImageOnSDCard("News/", "mkicone_news.jpg", linkDefault);
		
		for (int i = 0; i < news_title.length; i++) {
			String myLink = news_imagesLink[i];
			String link;
			// Rows with an empty asset name share newsDefault.jpg. Other rows get news plus their
			// index, for example index 2 gives news2.jpg, passed as both link arguments.
			if(myLink.equals("")){
				link = linkDefault;
			}
			else{
				link = "news" + i + ".jpg";
				saveImageOnSDCard("News/", myLink, link);
			}
			ItemNew itemNews_lista = new ItemNew(i + "", news_title[i], news_subtitle[i], news_description[i], news_url[i], 
					link, link);
			db.insertItemNews(itemNews_lista);
		}

	}
	
	// preencher BD - information
	private void addInfo() {

		String[] info_theme = myResources.getStringArray(R.array.info_themes);
		String[] info_title = myResources.getStringArray(R.array.info_titles);
		String[] info_description = myResources.getStringArray(R.array.info_descriptions);
		String[] info_imagesLink = myResources.getStringArray(R.array.info_images_names);
		String[] info_url = myResources.getStringArray(R.array.info_url);
		
		// Number of entries that have an image
		int countImages = 0;

		for (int i = 0; i < info_theme.length; i++) {
			String link = null;
			
			String myLink = info_imagesLink[i];
			if(!myLink.equals("")){
				// countImages counts only entries that have an image, so file names stay
				// consecutive. If entries 0 and 2 have images, they become info0.jpg and
				// info1.jpg, and entry 1 gets a null link.
				link = "info" + countImages + ".jpg";
				saveImageOnSDCard("Images/", myLink, link);
				countImages++;
			}
			ItemInfo itemInfo_lista = new ItemInfo(info_title[i], info_description[i], info_url[i], link,
					info_theme[i], i + "", "","");
			db.insertItemInfo(itemInfo_lista);
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		// INFOSIZE stores how many info images were saved.
		editor.putInt("INFOSIZE", countImages);
		editor.commit();
		
	}
	
		
	private String getDateTime() {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		
		Calendar cal =  Calendar.getInstance(TimeZone.getDefault(),Locale.getDefault());
		// This gives "2014-05-25". The time of day stays the current one.
		cal.set(2014, Calendar.MAY, 25);
		
		Date date = cal.getTime();

		return dateFormat.format(date);

	}

	/**
	 * Copies the asset at folder plus filename to files/link in 1 KB chunks. folder must end in
	 * "/" or be empty, as in "News/" + "x.jpg". An IOException is only logged.
	 */
	private void saveImageOnSDCard(String folder, String filename, String link) {
		try {
			InputStream in = context.getAssets().open(folder+filename);
			
			File outFile = new File(context.getFilesDir(), link);
			OutputStream out = new FileOutputStream(outFile);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			// write the output file
			out.flush();
			out.close();

		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + filename, e);
		}
	}
}
