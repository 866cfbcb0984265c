package ralribex;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velriren.skinuploader.R;
import com.velriren.skinuploader.core.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/**
 * Shows the preview and the overlay, opens the back camera off the UI thread in onStart, and
 * uploads the photo once it passes the checks.
 */
public class RalriBexActivity extends Activity implements RalriBexCB {
	String TAG = "RalriBexActivity";
	RalriBexOverlay mOverlay;
	RalriBex camera;
	RalriBexPreview mPreview;

	/** The overlay status last set here, one of RalriBexOverlay's STATUS_ values. */
	int status = RalriBexOverlay.STATUS_PREVIEW;

    /**
     * The caller receives Activity.RESULT_OK when site_id is present and this when it is missing.
     */
    private static final int RESULT_NOT_OK = 1;
	
	private String mSiteId = null;
	private String mAuthToken = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Start Skin Camera Activity");
		super.onCreate(savedInstanceState);

		// Keep the screen on          
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_skin_camera);
		// OpenCV must be loaded before RalriBex builds a Mat, but a failure here is only logged.
		if (!OpenCVLoader.initDebug()) {
			Log.e("ActivityCameraQualityFail", "Error loading opencv");
		}
		
		// This library holds RalriBex's native check methods and must be loaded before any
		// picture is processed.
		System.loadLibrary("native_skin");

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mSiteId = extras.getString(Utils.BundleFlags.FLAG_SITE_INDEX);
			// The cast throws ClassCastException if the extra is not a String.
			mAuthToken = (String) extras.get(Utils.BundleFlags.FLAG_AUTH_TOKEN);
		}else {
			Log.d(TAG, "No extras!");
		}

		camera = new RalriBex(this);

		// Create our Preview view and add it to the content of our activity.
		mPreview = new RalriBexPreview(this);
		addContentView(mPreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

		mOverlay = new RalriBexOverlay(this);
		addContentView(mOverlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onFocus(boolean focused) {
		status = RalriBexOverlay.STATUS_END_FOCUS;
		mOverlay.setStatus(status);
	}

	@Override
	public void onStartFocus() {
		status = RalriBexOverlay.STATUS_FOCUS;
		mOverlay.setStatus(status);
	}

	@Override
	public void onProcessStatus(boolean passed) {
		if (passed) {
			status = RalriBexOverlay.STATUS_UPLOADING;
			mOverlay.setStatus(status);
			uploadImage();
		}
		else {
			status = RalriBexOverlay.STATUS_QA_FAIL;
			mOverlay.setStatus(status);
			// The individual results are copied so the overlay can show which check failed.
			mOverlay.blurPassed = camera.blurResult;
			mOverlay.lightPassed = camera.lightResult;
			mOverlay.molePassed = camera.moleResult;
		}
	}

	@Override
	public void onPicture() {
		status = RalriBexOverlay.STATUS_QA_START;
		mOverlay.setStatus(status);
	}

	/** 
	 * Attaches the RalriBex to the RalriBexPreview 
	 */
	public void attachCameraToPreview()
	{
		// This is called from CameraOpenThread, and views may only be changed on the UI thread.
		runOnUiThread(new Runnable() {
		  public void run() {
			mPreview.setCamera(camera);
		  }
		});
	}

	@Override 
	protected void onStop() {
		super.onStop();
		
		Log.d(TAG, "======== Stop activity ========");
	}

    @Override
    public void onResume() {
        super.onResume();

		Log.d(TAG, "OnResume");
    }

    @Override
    public void onPause() {
    	super.onPause();

		Log.d(TAG, "OnPause");
    }

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// Start the camera open thread
		new CameraOpenThread().start();
	}	

	@Override
	public void 	onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	protected class CameraOpenThread extends Thread {
	    @Override
	    public void run() {
	    	if (camera.safeCameraOpen(Camera.CameraInfo.CAMERA_FACING_BACK))
	    	{
				attachCameraToPreview();
				Log.d(TAG, "======== Camera started ========");				
			}
	    }
	}

	public static class HtmlKeys {
		/** the key to an http image attachment, equal to "image" */
		public static final String KEY_IMAGE = "image";

		/** the key to a site http attachment, equal to "site" */
		public static final String KEY_SITE = "site";

		/** the key to an http authtoken attachment, equal to "token" */
		public static final String KEY_TOKEN = "token";

		/** the json key to whether the upload succeeded or not, boolean, equal to "success" */
		public static final String KEY_SUCCESS = "success";

		/** the json key to whether the http response had an error or not, equal to "error" */
		public static final String KEY_ERROR = "error";
	}

	public void uploadImage() {

		File photo = new File(getFilesDir(), "photo.jpg");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put(HtmlKeys.KEY_TOKEN, mAuthToken);
		// The site is sent only when it is present and non-empty.
		if (mSiteId != null && !mSiteId.isEmpty()) {
			params.put(HtmlKeys.KEY_SITE, mSiteId);
		}

		try {
			// The file comes from RalriBex's save; if it was never written, STATUS_UPLOAD_FAIL is
			// shown and nothing is sent.
			params.put(HtmlKeys.KEY_IMAGE, new FileInputStream(photo));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File could not be opened");
			status = RalriBexOverlay.STATUS_UPLOAD_FAIL;
			mOverlay.setStatus(status);
			return;
		}
		
		client.setTimeout(120000);

		client.post("https://uploads.example/upload/", params, new JsonHttpResponseHandler() {

			int maxProgress = 0;


			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject jsonResponse) {
				try {
					Log.d(TAG, "response: " + jsonResponse.toString());
					// A missing success key throws JSONException, which is handled as a failed
					// upload.
					boolean success = (Boolean) jsonResponse.get(HtmlKeys.KEY_SUCCESS);
					if (success) {
						status = RalriBexOverlay.STATUS_FINISHED;
						mOverlay.setStatus(status);
						playCompletionSound();

		                // The one-second delay lets the completion status and sound register
		                // before the activity finishes.
		                new Handler().postDelayed(new Runnable() {
	    	                @Override
	        	            public void run() {
									try {
										setResult(RESULT_OK, new Intent().putExtra("site_id", jsonResponse.getInt("site_id")));
									} catch (JSONException ex) {
										setResult(RESULT_NOT_OK);
									}
									finish();
									overridePendingTransition(R.anim.slideup, R.anim.slidedown);
	            	        }
    	            		}, 1000);
					} else {
						status = RalriBexOverlay.STATUS_UPLOAD_FAIL;
						mOverlay.setStatus(status);

					}
				} catch (JSONException e) {
					status = RalriBexOverlay.STATUS_UPLOAD_FAIL;
					mOverlay.setStatus(status);
					e.printStackTrace();
				}
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				try {
					// errorResponse can be null when no JSON body arrived, and the exception then
					// selects the second message.
					Log.w(TAG, "Failure: " + errorResponse.toString());
				} catch (Exception e) {
					Log.w(TAG, "Failure: Internet connection not available");
				}
				status = RalriBexOverlay.STATUS_UPLOAD_FAIL;
				mOverlay.setStatus(status);
			};

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Progress never decreases and is capped at 100. For example, 512 of 2048 bytes
				// gives 25, and a later lower value keeps 25.
				maxProgress = Math.min(100, Math.max((int) (bytesWritten * 100.0F / totalSize), maxProgress));
				mOverlay.setUploadProgress(maxProgress);
			};

		});
	}

	@Override
	public void onBackPressed() { 
		// Allow the use of the back button

		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
	}

	/**
	 * Plays the completion sound when uploading is complete, or vibrates in vibrate mode.
	 */
	private void playCompletionSound() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			
		// In silent mode neither sound nor vibration happens.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			MediaPlayer mp = MediaPlayer.create(this, R.raw.complete);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		}
		else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			Vibrator vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibratorService.vibrate(100);
		}
	}
}
