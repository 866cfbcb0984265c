/*
 * Drives the camera screen under Robolectric, from a touch through focus and picture quality
 * checks to saving the photo. Each test opens the activity with a site index and token, waits for
 * its camera-opening thread and starts the preview before acting. OpenCV helpers build a sharp
 * checkerboard, a Gaussian-blurred copy and JPEG bytes. These go to the picture callback, or by
 * native address to the lighting, blur and edge checks. Picture tests must call touchAndFocus
 * first so that the status has already passed through focus. UploadTest reuses start, texture and
 * jpeg.
 */
package ralribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velriren.skinuploader.core.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalriBexActivityTest {
	RalriBexActivity activity;
	Camera device;

	/** Starts the camera screen with WebActivity's intent, and waits for its camera. */
	static RalriBexActivity start(Intent intent) throws Exception {
		// setup runs the activity through create, start and resume.
		RalriBexActivity activity = Robolectric.buildActivity(RalriBexActivity.class, intent).setup().get();
		// The camera is opened on a CameraOpenThread, so every live thread of that type is joined
		// before the test reads activity.camera.mCamera.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RalriBexActivity.CameraOpenThread) {
				thread.join();
			}
		}
		// Runs whatever the joined threads posted to the main thread, so the activity has taken in
		// its camera before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static RalriBexActivity start(String siteIndex, String token) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), RalriBexActivity.class)
				.putExtra(Utils.BundleFlags.FLAG_SITE_INDEX, siteIndex).putExtra(Utils.BundleFlags.FLAG_AUTH_TOKEN, token));
	}

	/** A sharp checkerboard of mid-grey brightness, as a camera would see a textured surface. */
	static Mat texture() {
		// Three-channel 240x320 image filled with value 40, with squares of 215 drawn over it.
		Mat image = new Mat(240, 320, CvType.CV_8UC3, new Scalar(40, 40, 40));
		for (int y = 0; y < 240; y += 16) {
			// Rows step by 16 and start at x 0 when y % 32 is 0, else at 16, so squares alternate
			// like a checkerboard; for example y=16 draws at x=16, 48, 80 and so on.
			for (int x = y % 32; x < 320; x += 32) {
				// Thickness -1 fills the square, and the corners are inclusive, so x to x+15
				// covers 16 pixels.
				Imgproc.rectangle(image, new Point(x, y), new Point(x + 15, y + 15), new Scalar(215, 215, 215), -1);
			}
		}
		return image;
	}

	static Mat blurred(Mat image) {
		Mat out = new Mat();
		// Size(0,0) lets sigma 8 set the kernel size; the smoothing is strong enough that the blur
		// test expects QABlur to fail on the result.
		Imgproc.GaussianBlur(image, out, new Size(0, 0), 8);
		return out;
	}

	static byte[] jpeg(Mat image) {
		MatOfByte out = new MatOfByte();
		// JPEG is lossy, so later tests compare against these exact bytes, not against the Mat.
		Imgcodecs.imencode(".jpg", image, out);
		return out.toArray();
	}

	@Before
	public void openTheCameraUnderThePreview() throws Exception {
		activity = start("12", "secret");
		device = activity.camera.mCamera;
		// The surface callback is called directly to start the preview, which the next line
		// confirms.
		activity.mPreview.surfaceCreated(activity.mPreview.getHolder());
		assertTrue(shadowOf(device).isPreviewing());
	}

	/** The touch, and the focus that it asks for, up to the picture that the device takes. */
	private void touchAndFocus() {
		long now = SystemClock.uptimeMillis();
		// A single down event at (100,100), with the same down time and event time.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(RalriBexOverlay.STATUS_FOCUS, activity.status);
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		// Completes the pending autofocus request as a success.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertEquals(RalriBexOverlay.STATUS_END_FOCUS, activity.status);
		// Stopping the preview here lets the blurred-photo test show that the preview was started
		// again.
		device.stopPreview();
	}

	@Test
	public void aSharpPhotoFromATouchIsSavedAndUploaded() throws Exception {
		touchAndFocus();
		byte[] photo = jpeg(texture());
		activity.camera.onPictureTaken(photo, device);
		// A passing photo is written byte for byte to photo.jpg in the app's files directory.
		assertArrayEquals(photo, Files.readAllBytes(new File(activity.getFilesDir(), "photo.jpg").toPath()));
		assertEquals(RalriBexOverlay.STATUS_UPLOADING, activity.status);
	}

	@Test
	public void aBlurredPhotoFailsAndThePreviewRestarts() {
		touchAndFocus();
		activity.camera.onPictureTaken(jpeg(blurred(texture())), device);
		assertFalse(new File(activity.getFilesDir(), "photo.jpg").exists());
		assertTrue(shadowOf(device).isPreviewing());
		assertEquals(RalriBexOverlay.STATUS_QA_FAIL, activity.status);
		// The overlay records each check separately: blur failed while lighting passed.
		assertFalse(activity.mOverlay.blurPassed);
		assertTrue(activity.mOverlay.lightPassed);
	}

	@Test
	public void lightingPassesStrictlyInsideItsBounds() {
		// The checks take the native address of a Mat rather than the Mat itself.
		long image = texture().getNativeObjAddr();
		// It passes with bounds -1 and 100 but fails once the lower bound is 60 or the upper is
		// 40, so the texture's measured value lies between 40 and 60.
		assertTrue(activity.camera.QALighting(image, -1, 100));
		assertFalse(activity.camera.QALighting(image, 60, 100));
		assertFalse(activity.camera.QALighting(image, -1, 40));
		assertFalse(activity.camera.QALighting(new Mat(10, 10, CvType.CV_8UC3, new Scalar(255, 255, 255)).getNativeObjAddr(), -1, 100));
	}

	@Test
	public void blurPassesASharpPhotoAndFailsItBlurred() {
		assertTrue(activity.camera.QABlur(texture().getNativeObjAddr(), 0.1));
		assertFalse(activity.camera.QABlur(blurred(texture()).getNativeObjAddr(), 0.1));
	}

	@Test
	public void edgeDetectorFindsASpotInTheMiddleAndNotInAPlainImage() {
		// A uniform image with no edges anywhere.
		Mat skin = new Mat(240, 320, CvType.CV_8UC3, new Scalar(170, 190, 210));
		assertFalse(activity.camera.EdgeDetector(skin.getNativeObjAddr()));
		// A filled dark disc of radius 30 at the image centre.
		Imgproc.circle(skin, new Point(160, 120), 30, new Scalar(40, 50, 70), -1);
		assertTrue(activity.camera.EdgeDetector(skin.getNativeObjAddr()));
	}

	@Test
	public void anEmptyImagePassesNoCheck() {
		// A Mat with no rows or columns; every check returns false for it.
		long empty = new Mat().getNativeObjAddr();
		assertFalse(activity.camera.QALighting(empty, -1, 100));
		assertFalse(activity.camera.QABlur(empty, 0.1));
		assertFalse(activity.camera.EdgeDetector(empty));
	}
}
