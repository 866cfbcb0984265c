/*
 * Stand-in for OpenCV 2.4's Android class org.opencv.highgui.Highgui, which OpenCV 4.6's Java
 * binding no longer holds: the call the app makes hands on to org.opencv.imgcodecs.Imgcodecs.
 */
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {
	public static Mat imdecode(Mat buf, int flags) {
		return Imgcodecs.imdecode(buf, flags);
	}
}
