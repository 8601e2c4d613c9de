/*
 * Shows a camera's live preview on a surface that follows the surface's lifecycle through
 * SurfaceHolder callbacks. The preview starts when the surface is created, restarts when it
 * changes size or format, and on destruction is stopped and the camera released. After that the
 * Camera object cannot be used again, including for focus.
 */
package pt.aldalor.circuitointernacionalvilareal2014.foto;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface FotoActivity puts in R.id.camera_preview. The camera's preview is shown on it while
 * the surface exists; the camera is released when the surface goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The camera is handed in already open and from then on is owned by this view, which releases
	 * it.
	 */
	private SurfaceHolder	mHolder;
	private Camera			mCamera;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Needed before Android 3.0; ignored later.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The display must be set before startPreview, or there is nowhere for the frames to
			// go.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
		}
	}

	/**
	 * The preview is stopped before the surface changes and started again on it.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// With no surface yet there is nothing to restart the preview on.
		if (mHolder.getSurface() == null) {
			return;
		}
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Once released, this Camera can no longer be used, so setCameraFocus works only while the
		// surface exists.
		mCamera.stopPreview();
		mCamera.release();
	}

	public void setCameraFocus(Camera.AutoFocusCallback autoFocusCallback) {
		// Focus runs on the camera this view owns, and the result comes back through the callback
		// given.
		mCamera.autoFocus(autoFocusCallback);
	}
}
