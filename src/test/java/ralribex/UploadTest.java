/*
 * Runs end-to-end upload tests in which a separate JVM, running stubs/UploadServer.java, stores
 * what it receives in a temporary folder. A test passes a checkerboard photo through the camera
 * screen, polls until the status leaves STATUS_UPLOADING, and then checks the stored file and the
 * activity result. One test starts the camera through the web screen's JavaScript bridge named
 * "Android" and feeds the camera's result back into the page. The other tests cover a server that
 * isn't running, a null token, a deleted photo and a non-numeric site index. Before each test the
 * completion sound is registered, and after it the server process is ended.
 */
package ralribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.velriren.skinuploader.R;
import com.velriren.skinuploader.ui.WebActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder stored = new TemporaryFolder();
	private Process server;

	@Before
	public void makeTheSoundKnown() {
		// The host's part: Robolectric's MediaPlayer plays only the media made known to it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.velriren.skinuploader/" + R.raw.complete),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Starts stubs/UploadServer.java, storing into a fresh folder, and waits until it listens. */
	private void startTheStandIn() throws Exception {
		// Runs the current JVM's java binary on the source file, with a path relative to the
		// working directory; the folder root is its argument.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java",
				stored.getRoot().getPath()).redirectErrorStream(true).start();
		// Reading one line is the only wait for the server. Error output is merged in, so a
		// startup error ends the wait too, and an early exit returns null.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@After
	public void stopTheStandIn() throws Exception {
		if (server != null) {
			server.destroy();
			// Waiting ensures the process has ended before the next test starts its own.
			server.waitFor();
		}
	}

	/**
	 * Waits for the upload that STATUS_UPLOADING started, then lets the second before finishing
	 * pass.
	 */
	private static void finishUpload(RalriBexActivity camera) throws Exception {
		// At most 600 passes of 50 ms, about 30 seconds. Each pass idles the main looper so the
		// posted upload result is handled, and polling stops once the status changes.
		for (int i = 0; i < 600 && camera.status == RalriBexOverlay.STATUS_UPLOADING; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Advances the main looper clock by one second so the delayed work that finishes the
		// activity runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static byte[] passAPhoto(RalriBexActivity camera) throws Exception {
		// The sharp checkerboard passes the quality checks, as RalriBexActivityTest shows.
		byte[] photo = RalriBexActivityTest.jpeg(RalriBexActivityTest.texture());
		camera.camera.onPictureTaken(photo, camera.camera.mCamera);
		return photo;
	}

	@Test
	public void aPassedPhotoReachesTheStandInAndItsSiteIdTheWebScreen() throws Exception {
		startTheStandIn();
		WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
		ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webview));
		Object bridge = page.getJavascriptInterface("Android");
		// The bridge method is found by its String, String, boolean signature; setAccessible
		// allows the call even if the bridge class isn't public.
		Method launchCamera = bridge.getClass().getMethod("launchCamera", String.class, String.class, boolean.class);
		launchCamera.setAccessible(true);
		launchCamera.invoke(bridge, "12", "secret", false);
		// The intent the bridge started for a result is reused to open the camera screen.
		Intent first = shadowOf(web).getNextStartedActivityForResult().intent;

		RalriBexActivity camera = RalriBexActivityTest.start(first);
		byte[] photo = passAPhoto(camera);
		assertTrue(camera.mOverlay.isUploading);
		finishUpload(camera);
		assertEquals(RalriBexOverlay.STATUS_FINISHED, camera.status);
		// The server stores the upload under the site index, here 12.jpg.
		assertArrayEquals(photo, Files.readAllBytes(new File(stored.getRoot(), "12.jpg").toPath()));
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals(12, shadowOf(camera).getResultIntent().getIntExtra("site_id", 0));

		// Handing the camera's result back makes the page load setSiteId with the returned id.
		shadowOf(web).receiveResult(first, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertEquals("javascript:setSiteId(12)", page.getLastLoadedUrl());
		// With the third argument true, an OK result reloads the page once instead.
		launchCamera.invoke(bridge, "12", "secret", true);
		Intent last = shadowOf(web).getNextStartedActivityForResult().intent;
		shadowOf(web).receiveResult(last, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void failedUploadsEndAtStatusUploadFail() throws Exception {
		// No server has been started yet, so the upload cannot connect.
		RalriBexActivity nothingListens = RalriBexActivityTest.start("12", "secret");
		passAPhoto(nothingListens);
		finishUpload(nothingListens);
		assertEquals(RalriBexOverlay.STATUS_UPLOAD_FAIL, nothingListens.status);

		startTheStandIn();
		RalriBexActivity noToken = RalriBexActivityTest.start("12", null);
		passAPhoto(noToken);
		finishUpload(noToken);
		assertEquals(RalriBexOverlay.STATUS_UPLOAD_FAIL, noToken.status);

		RalriBexActivity noPhoto = RalriBexActivityTest.start("12", "secret");
		new File(noPhoto.getFilesDir(), "photo.jpg").delete();
		// Calling onProcessStatus(true) with the photo deleted fails at once, so the status is
		// read without waiting.
		noPhoto.onProcessStatus(true);
		assertEquals(RalriBexOverlay.STATUS_UPLOAD_FAIL, noPhoto.status);
		// None of the three failed uploads left a file in the server's folder.
		assertEquals(0, stored.getRoot().list().length);
	}

	@Test
	public void anAnswerWithoutANumericSiteIdFinishesNotOk() throws Exception {
		startTheStandIn();
		RalriBexActivity camera = RalriBexActivityTest.start("new", "secret");
		passAPhoto(camera);
		finishUpload(camera);
		assertEquals(RalriBexOverlay.STATUS_FINISHED, camera.status);
		// Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK.
		assertEquals(1, shadowOf(camera).getResultCode());
	}
}
