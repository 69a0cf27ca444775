package com.elvovel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn through a round crop: whatever image it holds (a resource, a bitmap or one
 * loaded by Picasso) shows inside the largest circle that fits the view.
 */
public class RoundedImageView extends ImageView {

	private final Path clipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The circle is centred in the view and as wide as its shorter side.
		clipPath.reset();
		clipPath.addCircle(w / 2.0f, h / 2.0f, Math.min(w, h) / 2.0f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
