// native_skin: the photo quality checks that ralribex.RalriBex declares. Each one gets the address
// of a cv::Mat of OpenCV's Java binding (getNativeObjAddr) and answers whether the image passes;
// an empty image, or any OpenCV error, gives false.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <vector>

// The grey image of the input, or false when the input is empty.
static bool toGrey(jlong input, cv::Mat &grey) {
	cv::Mat &image = *(cv::Mat *) input;
	if (image.empty()) {
		return false;
	}
	if (image.channels() == 1) {
		grey = image;
	} else {
		cv::cvtColor(image, grey, cv::COLOR_BGR2GRAY);
	}
	return true;
}

// Brightness: the mean grey level as a percentage of white, strictly between the bounds.
extern "C" JNIEXPORT jboolean JNICALL
Java_ralribex_RalriBex_QALighting(JNIEnv *, jobject, jlong input, jdouble minLight, jdouble maxLight) {
	try {
		cv::Mat grey;
		if (!toGrey(input, grey)) {
			return JNI_FALSE;
		}
		double light = cv::mean(grey)[0] * 100.0 / 255.0;
		return light > minLight && light < maxLight;
	} catch (...) {
		return JNI_FALSE;
	}
}

// Sharpness: the standard deviation of the Laplacian of the grey image over 255, at least
// focusTresh.
extern "C" JNIEXPORT jboolean JNICALL
Java_ralribex_RalriBex_QABlur(JNIEnv *, jobject, jlong input, jdouble focusTresh) {
	try {
		cv::Mat grey, laplacian;
		if (!toGrey(input, grey)) {
			return JNI_FALSE;
		}
		cv::Laplacian(grey, laplacian, CV_64F);
		cv::Scalar mean, deviation;
		cv::meanStdDev(laplacian, mean, deviation);
		return deviation[0] / 255.0 >= focusTresh;
	} catch (...) {
		return JNI_FALSE;
	}
}

// A mole: an outline found from the image's Canny edges whose bounding box holds the centre.
extern "C" JNIEXPORT jboolean JNICALL
Java_ralribex_RalriBex_EdgeDetector(JNIEnv *, jobject, jlong input) {
	try {
		cv::Mat grey, edges;
		if (!toGrey(input, grey)) {
			return JNI_FALSE;
		}
		cv::GaussianBlur(grey, edges, cv::Size(5, 5), 0);
		cv::Canny(edges, edges, 50, 150);
		std::vector<std::vector<cv::Point> > contours;
		cv::findContours(edges, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
		cv::Point centre(grey.cols / 2, grey.rows / 2);
		for (const std::vector<cv::Point> &contour : contours) {
			if (cv::boundingRect(contour).contains(centre)) {
				return JNI_TRUE;
			}
		}
		return JNI_FALSE;
	} catch (...) {
		return JNI_FALSE;
	}
}
