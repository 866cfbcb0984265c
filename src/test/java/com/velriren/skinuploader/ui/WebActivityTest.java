/*
 * Drives WebActivity under Robolectric after launching it from the package's launch intent. Page
 * events are simulated by calling the WebViewClient and WebChromeClient held by the shadow WebView
 * directly. Page script is simulated by invoking the object registered as "Android" through
 * reflection. Each test then checks what the activity did in response: the URL loaded, the views
 * shown or coloured, or the activity started.
 */
package com.velriren.skinuploader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velriren.skinuploader.R;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import ralribex.RalriBexActivity;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	private static final String SITE = "https://mainsite.example";
	private Intent launch;
	private WebActivity activity;
	private WebView webView;
	private ShadowWebView web;
	private WebViewClient client;
	private Object bridge;

	@Before
	public void launchFromTheManifest() {
		// Resolving the intent through the package manager lets the first test confirm that the
		// manifest makes WebActivity the launcher entry.
		launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velriren.skinuploader");
		// setup() runs the activity through create, start and resume and makes it visible, so the
		// first page has been loaded before any test runs.
		activity = Robolectric.buildActivity(WebActivity.class, launch).setup().get();
		webView = activity.findViewById(R.id.webview);
		web = shadowOf(webView);
		client = web.getWebViewClient();
		bridge = web.getJavascriptInterface("Android");
	}

	/**
	 * Invokes every public method with this name, inherited ones included. If the name had
	 * overloads, each would be called with the same arguments, and invoke throws if they don't
	 * fit. It unboxes Boolean arguments for boolean parameters.
	 */
	private void callBridge(String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
	}

	/**
	 * Assumes the background is a ColorDrawable; any other drawable makes this cast throw
	 * ClassCastException.
	 */
	private int background(int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void startsOnTheDashboardWithScriptUserAgentAndBridge() {
		assertEquals(WebActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(SITE + "/dashboard/", web.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("Uploader Android App v3", webView.getSettings().getUserAgentString());
		assertNotNull(bridge);
	}

	@Test
	public void eachBarButtonLoadsItsPage() {
		// The two arrays pair by index: clicking buttons[i] must load urls[i].
		int[] buttons = {R.id.btn_home, R.id.btn_support, R.id.btn_settings, R.id.btn_blog, R.id.btn_login, R.id.btn_register};
		String[] urls = {SITE + "/dashboard/", SITE + "/support/", SITE + "/account/settings/",
				"https://blog.mainsite.example", SITE + "/account/login/", SITE + "/account/register/"};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(urls[i], web.getLastLoadedUrl());
		}
	}

	@Test
	public void aPageStartLightsItsButtonAndPutsTheLastOneBack() {
		int blue = activity.getResources().getColor(R.color.blue);
		int lightBlue = activity.getResources().getColor(R.color.light_blue);
		// onPageStarted is called directly, so nothing loads; the highlight follows only the URL
		// passed in.
		client.onPageStarted(webView, SITE + "/support/", null);
		assertEquals(lightBlue, background(R.id.frm_support));
		// A deeper path on the blog host still lights the blog frame, and the support frame goes
		// back to blue.
		client.onPageStarted(webView, "https://blog.mainsite.example/post/1", null);
		assertEquals(lightBlue, background(R.id.frm_blog));
		assertEquals(blue, background(R.id.frm_support));
		// For the register page, the test checks only that the previous highlight, blog, is reset
		// to blue.
		client.onPageStarted(webView, SITE + "/account/register/", null);
		assertEquals(blue, background(R.id.frm_blog));
	}

	@Test
	public void loggedInLinksOffTheSiteOpenOutsideAndLoggedOutAllStay() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		String away = "https://elsewhere.example/page";
		// false means the web view loads the URL itself; while logged out, even a foreign host
		// stays inside and nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, away));
		assertNull(shadow.getNextStartedActivity());

		callBridge("setLoggedIn", true);
		// Once logged in, both the site and its blog subdomain still count as in-app.
		assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "/support/"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://blog.mainsite.example/"));
		assertNull(shadow.getNextStartedActivity());
		// othermainsite.example contains the site's name but is another host, so it is sent out
		// like any other.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://othermainsite.example/"));
		// getNextStartedActivity takes the intent off the queue, so the next call sees only the
		// following start.
		assertEquals("https://othermainsite.example/", shadow.getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, away));
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(away, view.getDataString());
	}

	@Test
	public void setLoggedInSwapsTheFramesForLogInAndRegister() throws Exception {
		int[] frames = {R.id.frm_home, R.id.frm_support, R.id.frm_settings, R.id.frm_blog};
		int[] logIn = {R.id.btn_login, R.id.btn_register};
		// Running true and then false proves the swap works in both directions, not just from the
		// initial state.
		for (boolean loggedIn : new boolean[] {true, false}) {
			callBridge("setLoggedIn", loggedIn);
			for (int id : frames) {
				assertEquals(loggedIn ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
			}
			for (int id : logIn) {
				assertEquals(loggedIn ? View.GONE : View.VISIBLE, activity.findViewById(id).getVisibility());
			}
		}
	}

	@Test
	public void launchCameraStartsTheCameraWithSiteAndTokenByRequest() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// The arguments are the site index, the auth token and a flag. A false flag starts the
		// camera with request code 0 and a true flag with code 1.
		callBridge("launchCamera", "12", "secret", false);
		ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
		assertEquals(RalriBexActivity.class.getName(), first.intent.getComponent().getClassName());
		assertEquals("12", first.intent.getStringExtra("siteIndex"));
		assertEquals("secret", first.intent.getStringExtra("authtoken"));
		assertEquals(0, first.requestCode);

		callBridge("launchCamera", "12", "secret", true);
		assertEquals(1, shadow.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void aLoadErrorShowsTheErrorPage() throws Exception {
		// The error page is loaded from the app's assets in place of the failed page.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", SITE + "/support/");
		assertEquals("file:///android_asset/error.html", web.getLastLoadedUrl());
		// Opening the asset proves error.html is really packaged; if it is missing, open throws
		// and the test fails.
		activity.getAssets().open("error.html").close();
	}

	@Test
	public void backGoesBackInTheHistoryWhenItCan() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Two history entries make canGoBack true, so back must step back in the history rather
		// than close the activity.
		web.pushEntryToHistory(SITE + "/dashboard/");
		web.pushEntryToHistory(SITE + "/support/");
		// true means the activity consumed the back key.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void theProgressBarFollowsThePageProgress() {
		ProgressView bar = activity.findViewById(R.id.progress_bar);
		web.getWebChromeClient().onProgressChanged(webView, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Runs main-thread work due within one second before the bar is drawn.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		web.getWebChromeClient().onProgressChanged(webView, 40);
		// Drawing onto a bitmap of the bar's own size lets the legacy canvas shadow record each
		// rectangle.
		Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		// The second rectangle drawn is the progress fill. Its right edge is width*40/100, so a
		// bar 400 px wide would end the fill at 160.
		assertEquals(bar.getWidth() * 40 / 100, (int) drawn.getDrawnRect(1).right);

		web.getWebChromeClient().onProgressChanged(webView, 100);
		// At 100 the bar is not hidden at once; it is gone only after five seconds of delayed work
		// have run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
