// Small replacement for the maker's own widget library: an image view fitted to its size, zoomed
// by pinch or double tap and panned by dragging; a single tap is reported to a listener. While it
// can pan no further, drags are left to the parent (a pager swipes on). Part of stubs/.
package es.projectfarm.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	public interface OnSingleTapListener {
		void onSingleTap(TouchImageView view);
	}

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private final Matrix matrix = new Matrix();
	/** The scale that fits the whole image in the view; zoom 1. */
	private float fitScale = 1f;
	private OnSingleTapListener onSingleTapListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onSingleTapListener != null) {
					onSingleTapListener.onSingleTap(TouchImageView.this);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getZoom() > 1.01f) {
					fit();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}
		});
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		onSingleTapListener = listener;
	}

	/** Shows the bitmap fitted to the view when reset is true, else with the current zoom and pan. */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		Matrix current = new Matrix(matrix);
		setImageBitmap(bitmap);
		if (!reset) {
			matrix.set(current);
			keepInView();
		}
	}

	/** A new image starts fitted to the view. */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (matrix != null) {
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** True while the image reaches past the view's edge on that side (direction < 0: left). */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF bounds = imageBounds();
		if (bounds == null) {
			return false;
		}
		return direction < 0 ? bounds.left < -0.5f : bounds.right > viewWidth() + 0.5f;
	}

	private void fit() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| viewWidth() <= 0 || viewHeight() <= 0) {
			return;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		fitScale = Math.min(viewWidth() / width, viewHeight() / height);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((viewWidth() - width * fitScale) / 2, (viewHeight() - height * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private float getZoom() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X] / fitScale;
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float zoom = getZoom();
		float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		matrix.postScale(target / zoom, target / zoom, focusX, focusY);
		keepInView();
	}

	/** Centres the image along a side where it is smaller than the view, else closes any gap at its edges. */
	private void keepInView() {
		RectF bounds = imageBounds();
		if (bounds == null) {
			return;
		}
		matrix.postTranslate(correction(bounds.left, bounds.right, viewWidth()),
				correction(bounds.top, bounds.bottom, viewHeight()));
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	private RectF imageBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(bounds);
		return bounds;
	}

	private float viewWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private float viewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}
}
