/*
 * Shows the picture list of BaseActivity as a grid, loading each cell's image through the shared
 * image loader with stub, empty and failure images. It sets up the loader and its options in
 * onCreate, and the adapter reads imageUrls for its size, items and images. A tap hands the file
 * path of that picture to the one-picture viewer.
 */
package pt.aldalor.circuitointernacionalvilareal2014.foto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import pt.aldalor.circuitointernacionalvilareal2014.R;

/**
 * The gallery: a grid of the pictures BaseActivity listed from the pictures folder. A tap shows
 * that picture in ShowOnePictureActivity.
 */
public class ImageGridActivity extends BaseActivity {

	/**
	 * The display options are built once in onCreate and used for every cell.
	 */
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_grid);

		// The loader is a shared singleton that other screens destroy, so it is set up again here.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The stub shows while loading, ic_empty when a URI is empty and the launcher icon when
		// loading fails. Images are cached in memory, and RGB_565 uses 2 bytes per pixel instead
		// of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		GridView grid = (GridView) findViewById(R.id.image_grid);
		grid.setAdapter(new ImageAdapter());
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// imageUrls hold "file://" + path; the viewer takes the plain path, as FotoActivity
				// passes it.
				Intent intent = new Intent(getApplicationContext(), ShowOnePictureActivity.class);
				intent.putExtra("PICTURE PATH", imageUrls[position].substring("file://".length()));
				startActivity(intent);
			}
		});
	}

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The grid has exactly one cell per entry of imageUrls; an empty array gives an empty
			// grid.
			return imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return imageUrls[position];
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since entries have no other stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			// Recycled cells are reused and only inflated when none is offered.
			if (imageView == null) {
				imageView = (ImageView) getLayoutInflater().inflate(R.layout.image_grid_item, parent, false);
			}
			// Display is called on every bind, so a recycled cell's earlier picture is replaced by
			// the one for this position.
			imageLoader.displayImage(imageUrls[position], imageView, options);
			return imageView;
		}
	}
}
