// Small replacement for the old view pager indicator library: a pager adapter that names its pages.
// Part of stubs/.
package com.jakewharton.android.viewpagerindicator;

public interface TitleProvider {
	String getTitle(int position);
}
