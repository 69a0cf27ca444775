package com.elvovel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView measured to the full height of all its rows, so that it can sit inside a scrolling
 * parent without a scroll of its own.
 */
public class ExpandableHeightGridView extends GridView {

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest height a measure spec can carry, so every row is laid out.
		int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
