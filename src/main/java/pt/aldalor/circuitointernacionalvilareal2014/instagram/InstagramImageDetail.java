/*
 * Shows one image record passed in the launching intent: the main picture, the poster's thumbnail,
 * name, date, tags, like count and a button labelled with the number of comments. onCreate reads
 * the record, builds the display options and starts the image loader, then setLayout binds every
 * view from the record. When the thumbnail finishes loading, its listener resizes the thumbnail
 * view if the bitmap is taller than the screen. If there are comments, tapping the button opens a
 * popup whose list is filled by the inner adapter, which reuses the same record, loader and
 * options.
 */
package pt.aldalor.circuitointernacionalvilareal2014.instagram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nolanlawson.popupdemo.PopupHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import pt.aldalor.circuitointernacionalvilareal2014.R;

public class InstagramImageDetail extends Activity {

	private InstagramImage user;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ListView listComments;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instragram_show_image);
		// The record must be set here, because setLayout dereferences it for every field and for
		// the comment list.
		user = (InstagramImage) getIntent().getExtras().get("INSTAGRAMIMAGE");
		Log.i("InstagramImageDetail ", "user : " + user);

		imageLoader = ImageLoader.getInstance();

		// These options are shared by the main image, the thumbnail and every comment row. They
		// show the stub drawable while loading, the empty drawable when the URI is empty and the
		// launcher icon on failure. Bitmaps are decoded as RGB_565, which takes two bytes per
		// pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The loader is initialised before setLayout, so it is ready before its first displayImage
		// call.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		setLayout();

	}

	private void setLayout() {
		ImageView image = (ImageView) findViewById(R.id.image);
		ImageView userThumbnail = (ImageView) findViewById(R.id.userThumbnail);
		TextView likes = (TextView) findViewById(R.id.numberLikes);
		TextView username = (TextView) findViewById(R.id.username);
		TextView date_taken = (TextView) findViewById(R.id.date_taken);
		TextView tags = (TextView) findViewById(R.id.tags);

		Button numberOfComments = (Button) findViewById(R.id.instagramCommentButton);
		Log.i("instagramImageDetail", "" + numberOfComments);

		imageLoader.displayImage(user.url, image, options);

		imageLoader.displayImage(user.profile_picture, userThumbnail, options,
				new SimpleImageLoadingListener() {

					@SuppressLint("NewApi")
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Log.w("instagramImageDetail", "Cenas do ImageLoader");
						int widthScreen;
						int heightScreen;
						int widthImage;
						int heightImage;

						final int sdk = android.os.Build.VERSION.SDK_INT;
						Point size = new Point();
						WindowManager w1 = getWindowManager();
						// Display.getSize is only used from API level 13 on. Older devices read
						// the width and height through the older Display getters, and the NewApi
						// suppression above covers the getSize branch.
						if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
							Display d = w1.getDefaultDisplay();
							widthScreen = d.getWidth();
							heightScreen = d.getHeight();
							Log.w("instagramImageDetail",
									"Cenas do ImageLoader. Width Screen : "
											+ widthScreen);
							Log.w("instagramImageDetail",
									"Cenas do ImageLoader. height Screen: "
											+ heightScreen);

						} else {
							w1.getDefaultDisplay().getSize(size);
							widthScreen = size.x;
							heightScreen = size.y;
							Log.w("Info",
									"Cenas do ImageLoader. Width Screen sdk>=13 : "
											+ widthScreen);
							Log.w("Info",
									"Cenas do ImageLoader. height Screen sdk>=13: "
											+ heightScreen);

						}

						widthImage = loadedImage.getWidth();
						heightImage = loadedImage.getHeight();
						Log.w("instagramImageDetail",
								"Cenas do ImageLoader. Width Image : "
										+ widthImage);
						Log.w("instagramImageDetail",
								"Cenas do ImageLoader. height Image: "
										+ heightImage);

						// The loop body runs once before the test and starts from the screen
						// height, so the result is half the screen height. For a screen 800 tall
						// and a bitmap 1000 tall, heightImage becomes 400, the test 400 > 800
						// fails, and the view becomes a 400 by 400 square.
						if (heightImage > heightScreen) {
							int auxiliarMeasure = heightScreen;

							do {
								heightImage = auxiliarMeasure / 2;
								auxiliarMeasure = heightImage;

							} while (heightImage > heightScreen);

							view.setLayoutParams(new LinearLayout.LayoutParams(
									heightImage, heightImage));

						}

					}

				});
		username.setText(user.username);
		date_taken.setText(user.taken_at);
		tags.setText(user.tags);
		likes.setText(user.number_likes + " Likes");

		// Exactly one comment gets the singular label; zero and any larger count get the plural.
		if (user.comment_list.size() == 1)
			numberOfComments.setText(user.comment_list.size() + " Comentário");
		else
			numberOfComments
					.setText(user.comment_list.size() + " Comentários");

		// With an empty list no listener is set, so tapping the button does nothing.
		if (user.comment_list.size() > 0)
			numberOfComments.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// A new popup and layout are built on each tap, and the arrow button dismisses
					// that same window.
					final PopupWindow window = PopupHelper
							.newBasicPopupWindow(getApplicationContext());
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View popupView = inflater.inflate(
							R.layout.instagram_comments_popup, null);
					Button dismissList = (Button) popupView
							.findViewById(R.id.instagram_arrow);
					dismissList.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							window.dismiss();
						}
					});

					ListView listComments = (ListView) popupView
							.findViewById(R.id.listCommentsInstagram);
					// The adapter reads the activity's comment list directly, so the list shows
					// exactly the comments that were counted on the button.
					listComments.setAdapter(new OrderAdapter(
							InstagramImageDetail.this));
					window.setContentView(popupView);

					int totalHeight = getWindowManager().getDefaultDisplay()
							.getHeight();

					int[] location = new int[2];

					v.getLocationOnScreen(location);

					// Drop down when the button is in the upper half of the screen
					if (location[1] < (totalHeight / 2.0)) {
						window.setAnimationStyle(R.style.Animations_PopDownMenuRight);
						window.showAsDropDown(v);
					} else
						PopupHelper.showLikeQuickAction(window, popupView, v,
								getWindowManager(), 0, 0);
				}

			});
	}

	/**
	 * This is an inner class, so each row uses the enclosing activity's record, image loader and
	 * display options.
	 */
	public class OrderAdapter extends ArrayAdapter<Comment> {

		/**
		 * This is the same list that is passed to the superclass, so get(position) stays in step
		 * with the adapter's count.
		 */
		private ArrayList<Comment> comentarios = user.comment_list;
		private Context context;

		public OrderAdapter(Context context) {
			super(context, R.layout.instagram_comment_row, user.comment_list);// criar
																				// o
			this.context = context;
			Log.i("InstagramImageDetail ", "Tamnho Lista comentarios : "
					+ comentarios.size());
			// construtor para dar o valor do context e da arrayList
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			Comment comentador = comentarios.get(position);
			Log.i("InstagramImageDetail ", "comenatario "
					+ comentador.comment + " Posiaçao : " + position);

			// A recycled row view is reused as is; a new row is inflated only when there is none
			// to reuse.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.instagram_comment_row, null);
			}
			ImageView userThumbnail = (ImageView) v
					.findViewById(R.id.userThumbnail);

			imageLoader.displayImage(comentador.profile_picture,
					userThumbnail, options);

			TextView username = (TextView) v.findViewById(R.id.username);
			TextView date_taken = (TextView) v.findViewById(R.id.date_taken);

			username.setText(comentador.username);
			// The view with the date_taken id shows the comment text, not a date.
			date_taken.setText(comentador.comment);

			return v; // return da View com o layout do adapter e a info

		}

	}

}
