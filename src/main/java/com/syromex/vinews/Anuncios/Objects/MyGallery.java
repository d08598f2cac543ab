/*
 * A Gallery that turns every fling into a single arrow-key step, so one swipe moves exactly one
 * item.
 */
package com.syromex.vinews.Anuncios.Objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// cada deslize passa apenas uma foto
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocity (a swipe to the right) maps to DPAD_LEFT, the previous item.
		int tecla = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(tecla, new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
		return true;
	}
}
