// Small replacement for the old view pager indicator library: a text view showing the title of
// its pager's current page (from an adapter that is a TitleProvider), kept up to date on page and
// data changes, and passing the pager's page events on. Part of stubs/.
package com.jakewharton.android.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TitlePageIndicator extends TextView implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateTitle();
		}
	};

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	/** The pager must have its adapter already. */
	public void setViewPager(ViewPager pager) {
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		pager.addOnPageChangeListener(this);
		if (pager.getAdapter() != null) {
			pager.getAdapter().registerDataSetObserver(adapterObserver);
		}
		updateTitle();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	private void updateTitle() {
		PagerAdapter adapter = viewPager.getAdapter();
		int position = viewPager.getCurrentItem();
		if (adapter instanceof TitleProvider && position < adapter.getCount()) {
			setText(((TitleProvider) adapter).getTitle(position));
		} else {
			setText(null);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		updateTitle();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
