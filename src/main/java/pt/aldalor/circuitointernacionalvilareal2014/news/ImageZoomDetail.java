/*
 * Shows one locally stored image in a zoomable view, with a title bar, inside a fragment. The
 * image file name and the title come from the fragment arguments. The file is resolved against the
 * app's private files directory and decoded into a bitmap that the fragment keeps until it is
 * destroyed, when it is recycled.
 */
package pt.aldalor.circuitointernacionalvilareal2014.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.polites.android.GestureImageView;

import java.io.File;

import pt.aldalor.circuitointernacionalvilareal2014.R;

public class ImageZoomDetail extends Fragment {
	
	private Activity activity;
	private Bitmap bitmap;
	private View v;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (container == null) {
			// Without a containing frame this fragment's view would
			// never be displayed, so there is no view hierarchy to create.
			return null;
		}
		
		// Arguments must be set before the view is created. The titleBar value must be non-null,
		// because navigationBar upper-cases it.
		Bundle parameters = getArguments();
		
		String imageLink =  parameters.getString("fileLink");
		String titlebar = parameters.getString("titleBar");
		
		v = inflater.inflate(R.layout.news_view_detail, container, false);
		
		activity = getActivity();
		
		// This must run after the inflate above, since navigationBar looks up the title view in v.
		navigationBar(titlebar);
		
		File file = new File( activity.getFilesDir(),imageLink );
		// If the file is absent, bitmap keeps its earlier value, which is null on first creation,
		// and the view shows no image.
		if(file.exists()){
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
			
        GestureImageView gestureImage = (GestureImageView) v.findViewById(R.id.image);
        gestureImage.setImageBitmap(bitmap);
		
		return v;
	}
	
	private void navigationBar(String theme){
		TextView title = (TextView)  v.findViewById(R.id.titlenavigationBar);
		title.setText(theme.toUpperCase());
	}
	
	@Override
	public void onDestroy (){		
		super.onDestroy();
		
		if(bitmap != null)
			bitmap.recycle();
		// Nulling the field after recycling means a later view creation with a missing file passes
		// null, not a recycled bitmap.
		bitmap = null;
	}

	
}
