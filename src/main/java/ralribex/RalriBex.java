package ralribex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

/**
 * Owns one Camera, acts as its JPEG callback, runs the native quality checks on each picture and
 * reports every stage through RalriBexCB.
 */
public class RalriBex implements Camera.PictureCallback {
	// Camera
	protected Camera mCamera;

	Camera.Size imagePreviewSize;
    Camera.Parameters parameters;
    int cameraId;
    float focusPositionX; //center of the preview
    float focusPositionY; //center of the preview

    boolean lightResult;
    boolean blurResult;
    boolean moleResult;
    
	Mat jpegData;
	
    String TAG = "RalriBex";
    float focusAreaSize = 100;
    private RalriBexCB callback;
    private final File photoDir;

	/**
	 * The native checks take the address of a native OpenCV Mat, as given by getNativeObjAddr, and
	 * return true when the image passes.
	 */
	public native boolean EdgeDetector(long input);
	public native boolean QALighting(long input, double minLight, double maxLight);
	public native boolean QABlur(long input, double focusTresh);
    
	/**
	 * Callback is used to report various camera states to other Java code
	 * @param context	The activity context that implements the RalriBexCB interface
	 */
	public RalriBex(Context context)
	{
		// The context must implement RalriBexCB or this cast throws ClassCastException; every
		// status report goes through this object.
		callback = (RalriBexCB)context;
		// App-private storage, where each accepted picture replaces the previous photo.jpg.
		photoDir = context.getFilesDir();
	}
	
	/** Safely opens the camera */
	public boolean safeCameraOpen(int id) {
	    boolean qOpened = false;
	    cameraId = id;
	    
		try {
			// Camera.open throws when the camera is busy or the id is invalid; the exception is
			// only logged and false is returned while mCamera stays null.
			mCamera = Camera.open(cameraId);
			if(mCamera != null) 
				qOpened = true;
			else
				qOpened = false;
	    }
	    catch(Exception e) {
	        Log.e(TAG, "failed to open Camera");
	        e.printStackTrace();
	    }
	    if (mCamera == null) {
	        return qOpened;
	    }
        parameters = mCamera.getParameters();
        imagePreviewSize = parameters.getPreviewSize();
        // The focus centre is the middle of the preview, e.g. 640x480 gives (320, 240).
        focusPositionY = imagePreviewSize.height / 2.0F;
        focusPositionX = imagePreviewSize.width / 2.0F;
	    // This must run after the fields above are set, because setCameraParams reads parameters,
	    // imagePreviewSize and the focus position.
	    setCameraParams();
	    setCameraOrientation();
	    
	    return qOpened;    
	}

	/** Safely releases the camera and preview */
	public void releaseCameraAndPreview() {
	    if (mCamera != null) {
	        // The preview callback is cleared before release so nothing is delivered to a released
	        // camera.
	        mCamera.setPreviewCallback(null);
	        mCamera.release();
	        // Nulling lets isNull and doAutoFocus see the camera as closed and makes a second call
	        // do nothing.
	        mCamera = null;
	    }
	}
	
	/**
	 * Return true if mCamera is null
	 */
	public boolean isNull()
	{
		return (mCamera==null);
	}
	
	/**
	 * Sets the surface the camera preview is displayed on
	 */
	public void setPreviewDisplay(SurfaceHolder mHolder) throws IOException
	{
		mCamera.setPreviewDisplay(mHolder);
	}
	
	/**
	 * Start the camera preview to be displayed
	 */
	public void startPreview()
	{
		mCamera.startPreview();
	}

	/**
	 * Stop the camera preview from being displayed
	 */
	public void stopPreview()
	{
		mCamera.stopPreview();
	}

	/**
	 * Release the camera so other apps can use it
	 */
	public void release()
	{
		mCamera.release();
	}
	
	/**
	 * Gets the camera parameters
	 */
	public Camera.Parameters getParameters()
	{
		return mCamera.getParameters();
	}

	/**
	 * Sets the camera parameters to new values
	 */
	public void setParameters(Camera.Parameters params)
	{
		mCamera.setParameters(params);
	}

    /** set the camera parameters for initial configuration */
    private void setCameraParams() {

		if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> FocusModes = params.getSupportedFocusModes();
            // Macro is set only when listed as supported, otherwise the current focus mode is
            // kept.
            if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }

            Rect focusRect = calculateTapArea(focusPositionX, focusPositionY, 1f);

            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            // 1000 is the highest weight a Camera.Area accepts.
            focusAreas.add(new Camera.Area(focusRect, 1000));

            params.setFocusAreas(focusAreas);

            mCamera.setParameters(params);
		}
    }

    /** Sets the display orientation to portrait */
    private void setCameraOrientation() {
        // This rotates only the on-screen preview; the captured JPEG keeps the sensor orientation.
        mCamera.setDisplayOrientation(90);
    }

    /** Computes a square focus area centred on x:y, clamped to the preview size.
     * 
     * @param x center position x
     * @param y center position y 
     * @param coefficient scale applied to the focus area size
     * @return the focus rectangle
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {

        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        // This keeps the square inside the preview. With width 640 and size 100: x=320 gives left
        // 270, x=10 gives 0, and left is never above 540.
        int left = clamp((int) x - areaSize / 2, 0, imagePreviewSize.width - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, imagePreviewSize.height - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        Matrix matrix = new Matrix();
        // Preview pixels are mapped to the -1000..1000 space that Camera.Area takes.
        matrix.setScale(2000f / imagePreviewSize.width, 2000f / imagePreviewSize.height);
        matrix.postTranslate(-1000, -1000);

        matrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }
    /**
     * Both bounds are inclusive and max is tested first.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }




    /** Called when the buffer is available. Checks the image quality and saves it if it passes.*/
	@Override
	public void onPictureTaken(byte[] jpeg, Camera camera) {
		callback.onPicture();
		Log.d(TAG, "Saving and Checking Picture in async task");
		// The encoded JPEG bytes are wrapped as a 1xN single-channel 8-bit Mat, the buffer form
		// imdecode reads.
		jpegData = new Mat(1, jpeg.length, CvType.CV_8UC1);
		jpegData.put(0, 0, jpeg);

		// Called directly, so the checks and the save run on this callback's thread before
		// onPictureTaken returns.
		new SavePhotoTask().doInBackground(jpeg);
	}

	class SavePhotoTask extends AsyncTask<byte[], String, String> {
	    @Override
	    protected String doInBackground(byte[]... jpeg) {
			Log.d(TAG, "Checking Picture");
			// Flag 1 decodes to a three-channel colour image.
			Mat mBgr = Highgui.imdecode(jpegData, 1);
			
			lightResult = QALighting(mBgr.getNativeObjAddr(), -1, 100);
			blurResult = QABlur(mBgr.getNativeObjAddr(), 0.1f);

			Log.d(TAG, "===========> QA Results: (light, focus, edges) "+lightResult+", "+blurResult+", "+moleResult);
			
			// The photo is kept only when both the lighting and the blur checks pass.
			if (lightResult && blurResult) {
				Log.d(TAG, "===========> QA passed");
				// Write to app-private storage
				File photo = new File(photoDir, "photo.jpg");
				if (photo.exists()) {
					// A failed delete is only logged, because opening the stream below truncates
					// the file anyway.
					if(!photo.delete()) Log.d(TAG, "Error deleting photo");
				}
				try (FileOutputStream fos = new FileOutputStream(photo.getPath())) {
					// The camera's original JPEG bytes are written, not a re-encoded image.
					fos.write(jpeg[0]);
				} catch (java.io.IOException e) {
					Log.e(TAG, "Exception saving Photo", e);
					// A photo that could not be written is reported as failed, as a failed check is.
					mCamera.startPreview();
					callback.onProcessStatus(false);
					return null;
				}
	
				Log.d(TAG, "Photo saved");

				callback.onProcessStatus(true); // inform called on the status of the processing
			
			} else {
				Log.d(TAG, "===========> QA Fail");
				// The preview stops after takePicture, so it is restarted here for another
				// attempt.
				mCamera.startPreview();

				callback.onProcessStatus(false); // inform called on the status of the processing
			}
			return null;
	    }
	}

	/** Takes the picture; posted with a Handler delay of 200 ms after focusing */
	private Runnable takePictureRun = new Runnable() {
    @Override
		public void run() {
			takePicture();
		}
	};

	/** Calls after focus processing */
	Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
                   @Override
                   public void onAutoFocus(boolean success, Camera camera) {
    	           // This is reported whether or not focusing succeeded, and the picture is taken
    	           // either way.
    	           callback.onFocus(success); // inform called that focusing finished
	
				// delay a bit and then take the picture
						new Handler().postDelayed(takePictureRun, 200);
                   }
           };

	/** Calls the camera driver to take the picture */
	private void takePicture()
	{
		mCamera.takePicture(null, null, this);
	}

	/** Starts the focus process */ 
	public void doAutoFocus()
	{
		if(mCamera != null)
		{
			callback.onStartFocus(); // inform called that focusing started
	
			// Any focus run still in progress is cancelled before a new one starts.
			mCamera.cancelAutoFocus();
			mCamera.autoFocus(focusCallback);
		}	
	}
}
