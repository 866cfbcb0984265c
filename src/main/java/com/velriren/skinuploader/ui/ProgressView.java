/*
 * Draws a thin bar whose blue part covers the latest progress percentage of its width over a white
 * background, and animates its own height open when a load starts and shut when it reaches 100.
 * setProgress keeps the stored value rising within one load, detects a restart or completion, and
 * calls expand or collapse to match. onDraw reads the stored value on each redraw.
 */
package com.velriren.skinuploader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.velriren.skinuploader.R;

public class ProgressView extends View {
	private static final String TAG = "ProgressView";
	private int mValue;
	private Paint blue = new Paint();
	private Paint white = new Paint();

	{
		blue.setColor(getResources().getColor(R.color.light_blue));
		white.setColor(getResources().getColor(R.color.white));
	}
	
	public ProgressView(Context context, AttributeSet as) {
		super(context, as);
	}
	
	public void setProgress(int p) {
		// A report below 100 after a load reached 100 starts the next load.
		boolean restart = p == 0 || (mValue == 100 && p < 100);
		// Outside a restart the value only grows, so a late lower report, say 40 after 60, leaves
		// 60 on screen.
		if (restart || p > mValue) {
			mValue = p;			
		}
		
		if (restart) {
			expand();
		}
		
		if (p == 100) {
			collapse();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom(); 
		// This scales from the right edge, so a width of 200 with no padding and a value of 40
		// puts the blue edge at 80.
		float progressWidth = (mValue * right)/100;
		
		Rect backgroundRect = new Rect(left, top, (int) right, (int) bottom);
		canvas.drawRect(backgroundRect, white);
		Rect foregroundRect = new Rect(left, top, (int) progressWidth, (int) bottom);
		canvas.drawRect(foregroundRect, blue);
		
	}
	
	public void expand() {
		final int targetHeight = getPixels(5);

		// Starting from zero height makes the bar grow from nothing, whatever height a collapse
		// left behind.
		getLayoutParams().height = 0;
		setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Setting the exact target on the last frame avoids ending a pixel short through
				// truncation.
				getLayoutParams().height = interpolatedTime == 1 ? targetHeight :(int)(targetHeight * interpolatedTime);
				requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// The duration in ms scales with size in dp: 5 dp is 10 px at density 2, giving 10 * 5 / 2
		// = 25 ms.
		a.setDuration((int) (targetHeight * 5 / getContext().getResources().getDisplayMetrics().density));
		startAnimation(a);
	}

	public void collapse() {
		final int initialHeight = getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					setVisibility(View.GONE);
				} else {
					getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// This rate is ten times the per-dp rate of expand, so the same 10 px bar at density 2
		// takes 250 ms to close.
		a.setDuration((int) (initialHeight * 50 / getContext().getResources().getDisplayMetrics().density));
		startAnimation(a);
	}
	
	private int getPixels(int dipValue) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dipValue, r.getDisplayMetrics());
	}

}
