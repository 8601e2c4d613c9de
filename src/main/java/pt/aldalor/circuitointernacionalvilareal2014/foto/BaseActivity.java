package pt.aldalor.circuitointernacionalvilareal2014.foto;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public abstract class BaseActivity extends Activity {
	protected String[] imageUrls;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private File pathDir = new File(Environment
		.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CircuitoInternacionalVilaReal2014");

	public BaseActivity() {
		ListDir();
	}

	/**
	 * Creates the folder first if needed. If listFiles returns null, imageUrls keeps its earlier
	 * value, which is null at first; otherwise it holds one URI per file, in listFiles order.
	 */
	public void ListDir() {
		if (!pathDir.exists()) {
			pathDir.mkdirs();
		}

		File[] files = pathDir.listFiles();
		if (files != null) {
			imageUrls = new String[files.length];

			int count = 0;
			for (File f : files) {
				Log.w("LIST DIR: ", "PATH: " + f.getPath());
				imageUrls[count] = "file://" + f.getPath();
				count++;
			}
		}
	}
}
