/*
 * Feeds a ViewPager from a FragmentProvider: the page count, each page's fragment and each page's
 * title all come from the provider. The same title is returned through the indicator library's
 * TitleProvider and through FragmentPagerAdapter's getPageTitle.
 */
package com.elvovel.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jakewharton.android.viewpagerindicator.TitleProvider;
import com.elvovel.FragmentProvider;

/**
 * A {@link FragmentPagerAdapter} that makes use of a FragmentProvider
 * to decide which Fragment to return to the pager.
 */
public class SectionsFragmentPagerAdapter extends FragmentPagerAdapter implements TitleProvider{

	FragmentProvider fragmentFactory;

	public SectionsFragmentPagerAdapter(FragmentManager fm,FragmentProvider _fragmentFactory) {
		super(fm);
		// Rejecting a null provider here lets every other method call it without checking.
		if(_fragmentFactory==null)
			throw new IllegalArgumentException();
		fragmentFactory = _fragmentFactory;
	}

	@Override
	public int getCount() {
		return fragmentFactory.getCount();
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentFactory.getFragment(position);
	}

	@Override
	public String getTitle(int position) {
		return fragmentFactory.getTitle(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return fragmentFactory.getTitle(position);
	}
	


}
