/*
 * Checks under Robolectric that Utils.rotateBitmap with 90 turns a 40 by 30 bitmap into one 30
 * wide and 40 high.
 */
package com.velriren.skinuploader.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void aQuarterTurnSwapsWidthAndHeight() {
		Bitmap turned = Utils.rotateBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 90);
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());
	}
}
