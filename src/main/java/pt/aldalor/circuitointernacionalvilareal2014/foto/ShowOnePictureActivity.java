/*
 * Decodes the picture file named by the "PICTURE PATH" extra and shows it in a single ImageView.
 */
package pt.aldalor.circuitointernacionalvilareal2014.foto;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import pt.aldalor.circuitointernacionalvilareal2014.R;

/**
 * Shows the picture whose file path comes in the "PICTURE PATH" extra (a shot just taken, or one
 * picked in the gallery).
 */
public class ShowOnePictureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_one_picture);

		ImageView picture = (ImageView) findViewById(R.id.one_picture);
		// The file is decoded at full size. If the path is missing or the file cannot be decoded,
		// decodeFile gives null and the view stays empty.
		picture.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("PICTURE PATH")));
	}
}
