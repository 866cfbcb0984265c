package com.velriren.skinuploader.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.opencv.core.Mat;

public class Utils {
	private static final String TAG = "Utils";
	public static Bitmap cameraBitmap = null;
	public static Mat cameraMat = null;

	public class BundleFlags {
		public static final String FLAG_SITE_INDEX = "siteIndex";
		public static final String FLAG_AUTH_TOKEN = "authtoken";
	}
	
	public class IntentFlags {
		public static final int INTENT_CAMERA_CONFIRMATION = 2;
	}

	/**
	 * Rotates a bitmap about its centre by the given angle.
	 * 
	 * @param b - the bitmap
	 * @param degrees - the degrees to rotate
	 * @return the rotated bitmap, or the original one if there was not enough memory
	 */
	public static Bitmap rotateBitmap(Bitmap b, float degrees) {
		Bitmap finalb = b;
		Matrix m = new Matrix();
		if (degrees != 0) {
			m.postRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
		}

		try {
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			if (b != b2) {
				finalb = b2;
			}
		} catch (OutOfMemoryError ex) {}

		return finalb;
	}
}
