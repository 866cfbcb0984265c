/*
 * Hosts the site in a WebView, keeps a native tab bar in step with the page being loaded, and
 * opens a camera activity when the page asks for it. SkinWebChromeClient feeds load progress into
 * a ProgressView. SkinWebViewClient highlights the tab matching each started URL and, after login,
 * hands off-site links to other apps. The page calls back through the object named Android to
 * report its login state, which toggles the tabs and gates that link check, and to start the
 * camera. The camera's result returns as a site id passed to the page, or as a reload.
 */
package com.velriren.skinuploader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velriren.skinuploader.R;
import com.velriren.skinuploader.core.Utils;

import ralribex.RalriBexActivity;

public class WebActivity extends Activity {
	private static final String TAG = "WebActivity";
	public static final String HOST = "mainsite.example";
	private static final String PROD_HOST = HOST;
	private static final String DEV_HOST = HOST + ":8080";
	private static final String BLOG_HOST = "blog." + HOST;
	private static final String STAGE_HOST = "stage." + HOST;
	/**
	 * This gates WebView remote debugging and the red top bar, and holds only when HOST equals the
	 * dev or stage name.
	 */
	public static final boolean IS_DEV = HOST.equals(DEV_HOST) || HOST.equals(STAGE_HOST);
	private static final String path_support = "/support/";
	private static final String path_settings = "/account/settings/";
	private static final String path_login = "/account/login/";
	private static final String path_register = "/account/register/";
	private static final String path_dashboard = "/dashboard/";
	/**
	 * The request code records whether the page wants a reload afterward: FIRST passes a returned
	 * site id back, and LAST reloads.
	 */
	private static final int REQUEST_PHOTO_FIRST = 0;
	private static final int REQUEST_PHOTO_LAST = 1;
	private static final int API_VERSION = 3;
	private static final String USER_AGENT_STRING = "Uploader Android App v" + API_VERSION;

	private WebView mWebView;
	private ProgressView mProgressBar;
	private View activeButton = null;
	private boolean loggedIn = false;
	private boolean refreshOnResume = false;

	private class SkinWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "Error loading page: " + description);
			// The failed load is stopped before the bundled error page replaces it.
			view.stopLoading();
			view.loadUrl("file:///android_asset/error.html");
		}
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			int resource;
			
			String path = Uri.parse(url).getPath();
			
			if (path_dashboard.equals(path)) {
				resource = R.id.frm_home;
			} else if (path_support.equals(path)) {
				resource = R.id.frm_support;
			} else if (path_settings.equals(path)) {
				resource = R.id.frm_settings;
			} else if (path_login.equals(path)) {
				resource = R.id.btn_login;
			} else if (BLOG_HOST.equals(Uri.parse(url).getHost())) {
				resource = R.id.frm_blog;
			} else {
				// Paths with no tab, such as the register page, clear the highlight.
				resource = -1;
			}
			
			// activateButton touches views, so it is posted to the UI thread; resource is assigned
			// exactly once in each branch, which lets the Runnable capture it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activateButton(resource);
				}
			});
		}
		
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			boolean should = false;
			// Until the page reports a login, every link stays inside the WebView, because
			// returning false lets it load normally.
			if (loggedIn) {
				String host = Uri.parse(url).getHost();
				// Links leaving the site are opened outside the app
				if (host == null || !(host.equals(HOST) || host.endsWith("." + HOST))) {
					// A null host, as in a mailto: link, also goes out, while a subdomain such as
					// the blog host stays in the view.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					should = true;
				}
			}
			
			return should;
		}
	}
	
	private class SkinWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			// Progress arrives as 0 to 100, the range ProgressView scales by, and invalidate
			// forces a redraw with the new value.
			mProgressBar.setProgress(progress);
			mProgressBar.invalidate();
		}
	}

	/**
	 * Its annotated methods are callable from page script under the name Android. Such calls
	 * arrive off the UI thread, which is why view changes are posted with runOnUiThread.
	 */
	private class SkinAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		SkinAppInterface(Context c) {
			mContext = c;
		}

		/** This is the function called from the android site */
		@JavascriptInterface
		public void setLoggedIn(boolean lin) {
			// The state is stored before posting so that shouldOverrideUrlLoading sees it for the
			// next link.
			loggedIn = lin;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					int visibility = loggedIn ? View.VISIBLE : View.GONE;
					findViewById(R.id.frm_home).setVisibility(visibility);
					findViewById(R.id.frm_support).setVisibility(visibility);
					findViewById(R.id.frm_settings).setVisibility(visibility);
					findViewById(R.id.frm_blog).setVisibility(visibility);

					visibility = !loggedIn ? View.VISIBLE : View.GONE;
					findViewById(R.id.btn_login).setVisibility(visibility);
					findViewById(R.id.btn_register).setVisibility(visibility);
				}
			});
		}
		
		@JavascriptInterface
		public void launchCamera(String site_id, String token, boolean shouldRefresh) {
			refreshOnResume = shouldRefresh;
			Intent cameraIntent = new Intent(WebActivity.this, RalriBexActivity.class);
			cameraIntent.putExtra(Utils.BundleFlags.FLAG_SITE_INDEX, site_id);
			cameraIntent.putExtra(Utils.BundleFlags.FLAG_AUTH_TOKEN, token);
			startActivityForResult(cameraIntent, refreshOnResume ? REQUEST_PHOTO_LAST : REQUEST_PHOTO_FIRST);
			// The camera screen slides up while this one fades, in place of the default
			// transition.
			overridePendingTransition(R.anim.slideup, android.R.anim.fade_out);
			Log.d(TAG, "sliding");
		}

	}

	/**
	 * Stops the little blue thing appearing on whatever button is active then 
	 * lights the new button.
	 */
	private void activateButton(int resource) {
		// Only one tab is highlighted at a time: the previous one returns to plain blue first, and
		// -1 just clears it.
		if (activeButton != null) {
			activeButton.setBackgroundColor(getResources().getColor(R.color.blue));
			activeButton = null;
		}

		if (resource > -1) {
			// resource must be a view id present in the activity_web layout.
			activeButton = findViewById(resource);
			activeButton.setBackgroundColor(getResources().getColor(R.color.light_blue));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		// Get the web view layout
		mWebView = findViewById(R.id.webview);

		// Set the button listeners
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl("https://" + HOST + path_dashboard);
			}
		});
		
		findViewById(R.id.btn_support).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl("https://" + HOST + path_support);
			}
		});
		
		findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl("https://" + HOST + path_settings);
			}
		});
		
		findViewById(R.id.btn_blog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl("https://" + BLOG_HOST);
			}
		});
		
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl("https://" + HOST + path_login);
			}
		});
		
		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl("https://" + HOST + path_register);
			}
		});
		
		mProgressBar = findViewById(R.id.progress_bar);
		
		// Assign the SkinWebViewClient to the webview
		mWebView.setWebViewClient(new SkinWebViewClient());
		mWebView.setWebChromeClient(new SkinWebChromeClient());

		// Add the android interface for the webpage to communicate with
		mWebView.addJavascriptInterface(new SkinAppInterface(this), "Android");

		// setWebContentsDebuggingEnabled exists only from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(IS_DEV);
		}

		// initialise the settings for the web view including javascript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUserAgentString(USER_AGENT_STRING);

		// Load the web site
		mWebView.loadUrl("https://" + HOST + path_dashboard);

		// Set the background colour of header if it's the dev url
		if (IS_DEV) {
			findViewById(R.id.top_bar).setBackgroundColor(getResources().getColor(R.color.red));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The site id extra defaults to 0, and only a positive id is passed on; 42 becomes the URL
		// javascript:setSiteId(42), which runs that function in the page.
		if (requestCode == REQUEST_PHOTO_FIRST && resultCode == RESULT_OK) {
			int siteId = data.getIntExtra("site_id", 0);
			if (siteId > 0) {
				mWebView.loadUrl("javascript:setSiteId(" + siteId + ")");
			}
		} else if (requestCode == REQUEST_PHOTO_LAST) {
			mWebView.reload();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and leaves the activity only when that
		// history is empty.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
