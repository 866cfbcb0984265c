/*
 * The preview needs both a camera and a surface, and these can arrive in either order. setCamera
 * and surfaceCreated each store their half and then call startPreview. Until the other half is
 * there, startPreview returns without doing anything. surfaceDestroyed clears the surface half and
 * has the camera release itself and its preview.
 */
package ralribex;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's preview under the overlay. It starts once both the surface and the camera are
 * there, and a touch starts a photo.
 */
public class RalriBexPreview extends SurfaceView implements SurfaceHolder.Callback {
	String TAG = "RalriBexPreview";
	private RalriBex mCamera;
	private SurfaceHolder mHolder;

	public RalriBexPreview(Context context) {
		super(context);
		// Without this registration the surface callbacks below would never run, and mHolder would
		// stay null.
		getHolder().addCallback(this);
	}

	public void setCamera(RalriBex camera) {
		mCamera = camera;
		startPreview();
	}

	private void startPreview() {
		// Whichever of setCamera and surfaceCreated comes second is the call that gets past this
		// check.
		if (mCamera == null || mCamera.isNull() || mHolder == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			// The failure is only logged, so the preview stays off until a later setCamera or
			// surfaceCreated call.
			Log.e(TAG, "Error setting the preview display", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before the release so that a later setCamera can't hand the camera a destroyed
		// surface.
		mHolder = null;
		if (mCamera != null) {
			mCamera.releaseCameraAndPreview();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null) {
			mCamera.doAutoFocus();
		}
		// Returning true consumes every touch, including the moves and ups after a down.
		return true;
	}
}
