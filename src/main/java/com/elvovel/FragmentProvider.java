/*
 * Declares an indexed source of fragments and their titles, with getCount giving how many there
 * are.
 */
package com.elvovel;

import android.support.v4.app.Fragment;

public interface FragmentProvider
{
	public int getCount();
	public Fragment getFragment(int index);
	public String getTitle(int index);
}
