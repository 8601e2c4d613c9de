/*
 * Activity counterpart of the zoom fragment: it reads the file name and title from the launching
 * intent's extras and decodes the image from the app's private files directory. It shows the image
 * in a GestureImageView and recycles the bitmap when destroyed.
 */
package pt.aldalor.circuitointernacionalvilareal2014.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.polites.android.GestureImageView;

import java.io.File;

import pt.aldalor.circuitointernacionalvilareal2014.R;

public class ImageZoomDetailActivity extends Activity {
	
	private Bitmap bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_view_detail);
		
		// The intent must carry extras, and titleBar must be non-null, since it is upper-cased.
		Bundle parameters = getIntent().getExtras();
		
		String imageLink =  parameters.getString("fileLink");
		String titlebar = parameters.getString("titleBar");
		
		navigationBar(titlebar);
		
		File file = new File( getFilesDir(),imageLink );
		// A missing file leaves bitmap null, so the image view is given null.
		if(file.exists()){
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
			
        GestureImageView gestureImage = (GestureImageView) findViewById(R.id.image);
        gestureImage.setImageBitmap(bitmap);
		
	}
	
	private void navigationBar(String theme){
		
		TextView title = (TextView)  findViewById(R.id.titlenavigationBar);
		title.setText(theme.toUpperCase());
	}
	
	@Override
	public void onDestroy (){		
		super.onDestroy();
		// Recycling frees the decoded pixels; the check skips the case where no file was decoded.
		if(bitmap != null)
			bitmap.recycle();
	}

	
}
