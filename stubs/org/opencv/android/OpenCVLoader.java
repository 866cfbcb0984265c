/*
 * Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader, which the desktop Java
 * binding doesn't hold: initDebug loads the binding's own native library.
 */
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {
	/** Loads Core.NATIVE_LIBRARY_NAME and answers whether it loaded. */
	public static boolean initDebug() {
		try {
			System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}
}
