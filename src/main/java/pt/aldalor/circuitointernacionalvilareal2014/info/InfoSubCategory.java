/*
 * Builds a stack of info blocks inside a fragment, one vertical LinearLayout per ItemInfo. Each
 * block holds an optional bold title, a text whose web addresses are made clickable, and an
 * optional image loaded from the app's private files folder. onCreateView sets up the shared image
 * loader and then calls setInfo. For each item, setInfo uses either the text-only setLayout or the
 * five-argument setLayout, which calls setLayoutImage and the text-only setLayout in an order
 * chosen by the theme. The theme string is compared against resource strings throughout to pick
 * order, colours, gravity and scale type, and onDestroy clears and destroys the shared loader.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemInfo;
import pt.aldalor.circuitointernacionalvilareal2014.news.ImageZoomDetailActivity;

/**
 * Fragment that stacks one block per ItemInfo (title, text and optional image), with the order and
 * styling of each block chosen by theme. setInfo reads the list and theme, which newInstance sets
 * and also keeps in the arguments, so a fragment the system recreates reads them back in onCreate.
 */
public class InfoSubCategory extends Fragment {

	private View v;
	/**
	 * Container in the info_subcategory layout that setInfo appends each item's block to.
	 */
	private LinearLayout layoutInfo;
	/**
	 * Captured in onCreateView; every view built here uses it as its context, so no block can be
	 * built before onCreateView runs.
	 */
	private Activity activity;
	private ArrayList<ItemInfo> listInfo;
	private String theme;
	/**
	 * Only returned by getSubcategory; nothing in this class uses it for layout.
	 */
	private String subcategory;
	private ImageLoader imageLoader;
	/**
	 * Stub, empty-URI and failure drawables with memory and disc caching, applied to every image
	 * setLayoutImage displays.
	 */
	protected DisplayImageOptions options;

	/**
	 * myInfo must be non-null, since its size is read here. The three values are stored through
	 * setters and in the arguments.
	 */
	public static InfoSubCategory newInstance(ArrayList<ItemInfo> myInfo,
			String theme, String subcategory) {
		InfoSubCategory infoSubCategory = new InfoSubCategory();
		Log.w("Agenda", "myAgenda SIZE: " + myInfo.size());

		infoSubCategory.setArrayList(myInfo);
		infoSubCategory.setTheme(theme);
		infoSubCategory.setSubCategory(subcategory);
		Bundle args = new Bundle();
		// ArrayList is Serializable, so the list can go into the arguments as it is; onCreate
		// reads it back from there.
		args.putSerializable("INFO_LIST", myInfo);
		args.putString("INFO_THEME", theme);
		args.putString("INFO_SUBCATEGORY", subcategory);
		infoSubCategory.setArguments(args);

		return infoSubCategory;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present, so the fragment has to come from newInstance. These reads
		// replace whatever the setters stored, and after the system recreates the fragment they
		// are the only source of list, theme and subcategory.
		setArrayList((ArrayList<ItemInfo>) getArguments().getSerializable("INFO_LIST"));
		setTheme(getArguments().getString("INFO_THEME"));
		setSubCategory(getArguments().getString("INFO_SUBCATEGORY"));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container the fragment shows no UI, and setInfo never runs.
		if (container == null) {
			return null;
		}
		v = inflater.inflate(R.layout.info_subcategory, container, false);
		activity = getActivity();
		layoutInfo = (LinearLayout) v.findViewById(R.id.layout_infogeral);

		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, also used by InfoSubCategoryList, and either
		// fragment's onDestroy can destroy it; it is initialised again on each view creation.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// setInfo reads activity, layoutInfo, imageLoader and options, so it must stay after these
		// assignments.
		setInfo();

		// The cast requires the root of info_subcategory to be a LinearLayout.
		return (LinearLayout) v;
	}

	private void setInfo() {
		String title;
		// For partners the title stays empty, and the text-only setLayout skips empty titles, so
		// partner blocks get no title.
		boolean isPartners = theme.equals(getString(R.string.info_parceiros));
		for (int i = 0; i < listInfo.size(); i++) {
			ItemInfo item = listInfo.get(i);
			title = "";
			if (!isPartners) {
				title = item.getTitle();
			}

			String description = item.getDescription();
			String link = item.getUrl();
			String imageLink = item.getImageLink();
			Log.w("info", "link : " + link + " e imageLink : " + imageLink);
			LinearLayout itemLayout;
			// Items with an image link go through the theme-ordered layout; the others get only
			// title and text. Each item starts from a fresh container from getNewLayout.
			if (imageLink != null) {
				Log.w("info",
						"vou entrar nos percursos e altimetrias , contactos e parceiros, info geral");
				itemLayout = setLayout(getNewLayout(), title, description,
						imageLink, link);
			} else {
				Log.w("info", "vou entrar nos percursos e altimetrias 2");
				itemLayout = setLayout(getNewLayout(), title, description);
			}
			layoutInfo.addView(itemLayout);
		}

	}

	/**
	 * Adds one ImageButton to layout and returns that same layout. The image loads only if
	 * imageLink names an existing file in the app's files folder; otherwise the button is still
	 * added, with no image. A click opens ImageZoomDetailActivity when imageLink is non-null, or
	 * otherwise opens link in a viewer when link is non-null.
	 */
	private LinearLayout setLayoutImage(LinearLayout layout, String imageLink,
			final String link) {
		ImageButton image;
		Log.w("Info", "4ºPasso - criar um Linearlayout com as imagens");
		image = new ImageButton(activity);

		File file = new File(activity.getFilesDir(), imageLink);
		if (file.exists()) {
			Log.w("Info", "4ºPasso - file path: " + file.getPath());

			if (!imageLoader.isInited()) {
					// initialize image loader
				imageLoader
						.init(ImageLoaderConfiguration.createDefault(activity));
			}
			// Loading is asynchronous, and the listener resizes the button only once the bitmap
			// arrives, so until then the button keeps its default size.
			imageLoader.displayImage("file://" + file.getPath(), image, options,
					new SimpleImageLoadingListener() {
						@SuppressLint("NewApi")
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							Log.w("Info", "Cenas do ImageLoader");
							int Measuredwidth = 0;
							int Measuredheight = 0;
							Point size = new Point();
							WindowManager windowManager = activity
									.getWindowManager();
							// getSize exists from API 13; older versions use the deprecated
							// Display width and height.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
								windowManager.getDefaultDisplay().getSize(size);
								Measuredwidth = size.x;
								Measuredheight = size.y;
								Log.w("Info",
										"Cenas do ImageLoader. Width Screen sdk>=13 : "
												+ Measuredwidth);
								Log.w("Info",
										"Cenas do ImageLoader. height Screen sdk>=13: "
												+ Measuredheight);
							} else {
								@SuppressWarnings("deprecation")
								Display d = windowManager.getDefaultDisplay();
								Measuredwidth = d.getWidth();
								Measuredheight = d.getHeight();
								Log.w("Info",
										"Cenas do ImageLoader. Width Screen : "
												+ Measuredwidth);
								Log.w("Info",
										"Cenas do ImageLoader. height Screen: "
												+ Measuredheight);
							}

							int width = loadedImage.getWidth();
							int height = loadedImage.getHeight();
							Log.w("Info", "Cenas do ImageLoader. Width Image : "
									+ width);
							Log.w("Info",
									"Cenas do ImageLoader. height Image: "
											+ height);
							// An image taller than the screen keeps its own width and gets half
							// the screen height. For an 800-pixel-high screen, the first pass sets
							// height to 400, which is not above 800, so the loop stops there.
							if (height > Measuredheight) {

								int auxiliarMeasure = Measuredheight;
								do {
									height = auxiliarMeasure / 2;
									auxiliarMeasure = height;
								} while (height > Measuredheight);
								LayoutParams imageLP = new LinearLayout.LayoutParams(
										width, height);
								view.setLayoutParams(imageLP);
							} else {
								// Otherwise the image fills the width and its height scales by the
								// same ratio: a 400x300 image on a 1080-wide screen gets
								// 300*1080/400 = 810.
								int newHeight = (height * Measuredwidth) / width;
								LayoutParams imageLP = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT, newHeight);
								view.setLayoutParams(imageLP);
							}

						}
					});

			image.setBackgroundResource(getResources().getColor(R.color.transp));
			// CENTER_INSIDE shows the whole image without distortion; only the provas theme
			// stretches it to the sized button with FIT_XY.
			if (theme.equals(getString(R.string.info_parceiros))
					|| theme.equals(getString(R.string.info_infogeral))) {
				image.setScaleType(ScaleType.CENTER_INSIDE);
			} else {
				if(theme.equals(getString(R.string.info_provas))){
					image.setScaleType(ScaleType.FIT_XY);
				}else{
					image.setScaleType(ScaleType.CENTER_INSIDE);
				}
				
			}
		}
		if (imageLink != null) {
			// The zoom screen receives the file name relative to the files folder, plus the theme
			// to show as its bar title.
			final String imageLinkForZoom = imageLink;
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,
							ImageZoomDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fileLink", imageLinkForZoom);
					bundle.putString("titleBar", theme);
					intent.putExtras(bundle);
					startActivity(intent);

				}
			});
		} else {
			if (link != null) {
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Any failure, such as no app being able to open the URL, is printed
							// and the click has no other effect.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(link));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}
		}
		// Acrescenta o ImageButton ao LinearLayout
		layout.addView(image);
		return layout;
	}

	/**
	 * Appends up to two TextViews to layout and returns it: a bold magenta title only when title
	 * is neither null nor empty, and a text only when text is neither null nor empty. Passing null
	 * for one part therefore adds just the other, and both views span the full width with 10-pixel
	 * padding.
	 */
	private LinearLayout setLayout(LinearLayout layout, String title,
			String text) {
		LayoutParams lp;
		Log.w("Info",
				"2ºPasso - criar um Linearlayout com o titulo de info , que é "
						+ title);
		Log.w("Info", "2ºPasso - criar um Linearlayout com o texto que  é "
				+ text);
		if (title != null && !title.equals("")) {
			TextView titleTV = new TextView(activity);
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			titleTV.setLayoutParams(lp);
			if (theme.equals(getString(R.string.info_info_geral))
					|| theme.equals(getString(R.string.info_cidades))) {
				titleTV.setGravity(Gravity.CENTER);
			}
			titleTV.setPadding(10, 10, 10, 10);
			titleTV.setText(title);
			titleTV.setTextColor(getResources().getColor(R.color.magenta));
			titleTV.setTextSize(16.0f);
			titleTV.setTypeface(null, Typeface.BOLD);

			layout.addView(titleTV);
		}
		if (text != null && !text.equals("")) {
			Log.w("Info", "3ºPasso - criar um Linearlayout com o texto , que é "
					+ text);
			// Cria um TexView para ir para dentro do novolinearlayout
			TextView textTV = new TextView(activity);
			// Definir o LayoutParams da TextView
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			textTV.setLayoutParams(lp);
			// Adiciona padding à TextView
			textTV.setPadding(10, 10, 10, 10);

			// inseria o texto na textview
			textTV.setText(text);
			// Linkify works on the text already set, so it has to follow setText.
			Linkify.addLinks(textTV, Linkify.WEB_URLS);
			textTV.setLinkTextColor(getResources().getColor(R.color.magenta));
			// Partner blocks, which getNewLayout leaves without the white_infos background, get
			// white text; every other theme gets black.
			if (theme.equals(getString(R.string.info_parceiros))) {
				textTV.setTextColor(getResources().getColor(R.color.branco));
			} else {
				textTV.setTextColor(getResources().getColor(R.color.preto));
			}
			textTV.setTextSize(13.0f);
			if (theme.equals(getString(R.string.info_parceiros))
					|| theme.equals(getString(R.string.info_per_atl))) {
				textTV.setGravity(Gravity.CENTER);
			}
			// Acrescenta o TextView ao LinearLayout
			layout.addView(textTV);

		}

		return layout;
	}

	/**
	 * Orders image and text by theme, with each step appending to the same layout and passing it
	 * on. With grupos or infogeral the image comes above title and text, and with provas the order
	 * is title, then image, then text. Any other theme puts title and text above the image.
	 */
	private LinearLayout setLayout(LinearLayout layout, String title,
			String description, String imageLink, String link) {
		LinearLayout resultLayout;
		Log.w("Info", "Passo - criar um layout para as imagens dos parceiros");
		if (theme.equals(getString(R.string.info_grupos))
				|| theme.equals(getString(R.string.info_infogeral))) {
			LinearLayout layoutImage = setLayoutImage(layout, imageLink, link);
			resultLayout = setLayout(layoutImage, title, description);
		} else if (theme.equals(getString(R.string.info_provas))) {
			LinearLayout layoutTitle = setLayout(layout, title, null);
			LinearLayout layoutTitleImage = setLayoutImage(layoutTitle, imageLink, link);
			resultLayout = setLayout(layoutTitleImage, null, description);

		} else {
			LinearLayout layoutText = setLayout(layout, title, description);
			resultLayout = setLayoutImage(layoutText, imageLink, link);
		}
		return resultLayout;
	}

	/**
	 * Each call returns a new, empty vertical container as wide as its parent and as tall as its
	 * content.
	 */
	private LinearLayout getNewLayout() {
		Log.w("Info", "1ºPasso - criar um layout com o tamanho do fragmento");
		LinearLayout layout = new LinearLayout(activity);
		LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lp);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (!theme.equals(getString(R.string.info_parceiros))) {
			layout.setBackgroundResource(R.drawable.white_infos);
		}
		return layout;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing and destroying the singleton affects every user of the loader, including
		// InfoSubCategoryList; it works again only after the next init call.
		if (imageLoader != null && imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
			System.gc();
		}
	}

	protected void setArrayList(ArrayList<ItemInfo> myInfo) {
		this.listInfo = myInfo;
	}

	protected void setTheme(String theme) {
		this.theme = theme;
	}

	protected void setSubCategory(String subcategory) {
		this.subcategory = subcategory;

	}

	/**
	 * Returns the subcategory set by newInstance and restored in onCreate, or null if neither has
	 * run.
	 */
	public String getSubcategory() {
		return subcategory;
	}

}
