// Stand-in for buuuk's TouchActivity (stubs/, not the original library): an Activity that pans and pinch-zooms an ImageView through its image matrix, written from what Frontpage and FullPictureView call.
package com.buuuk.android.ui.touch;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

public abstract class TouchActivity extends Activity {

	protected Matrix matrix = new Matrix();
	protected float actualScale = 1f;

	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float oldDist = 1f;
	private float savedScale = 1f;
	private boolean zooming = false;

	public abstract void resetImage(ImageView iv, Drawable draw, Boolean doubleTap);

	public abstract float getMinZoomScale();

	public void onTouchEvented(ImageView iv, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			zooming = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				savedScale = actualScale;
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				zooming = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			zooming = false;
			break;
		case MotionEvent.ACTION_MOVE:
			matrix.set(savedMatrix);
			if (zooming && event.getPointerCount() > 1) {
				float scale = spacing(event) / oldDist;
				if (savedScale * scale < getMinZoomScale())
					scale = getMinZoomScale() / savedScale;
				actualScale = savedScale * scale;
				matrix.postScale(scale, scale, mid.x, mid.y);
			} else if (!zooming) {
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			}
			break;
		}
		iv.setImageMatrix(matrix);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
