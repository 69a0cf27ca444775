/*
 * Base fragment that reports lifecycle steps and screen events to the hosting activity as integer
 * action ids through OnFragmentActionDelegate, which onAttach requires the activity to implement.
 * The start, resume, pause and stop hooks each report their own action after calling super.
 * Subclasses report other events with the ACTION_ constants through performAction, and the
 * delegate's boolean answer is handed back to them.
 */
package com.elvovel;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class FanscupFragment extends Fragment
{
	/**
	 * Null until onAttach, so actions reported before then return false.
	 */
	private OnFragmentActionDelegate onFragmentActionDelegate;
	
	public static final int ACTION_FRAGMENT_START = 1;
	public static final int ACTION_FRAGMENT_RESUME = 2;
	public static final int ACTION_FRAGMENT_PAUSE = 3;
	public static final int ACTION_FRAGMENT_STOP = 4;
	
	public static final int ACTION_COMMENT_INSERTING = 10;
	public static final int ACTION_COMMENT_INSERTED = 11;
	
	public static final int ACTION_SCROLL = 31;
	
	public static final int ACTION_LOGIN = 21;
	
	public interface OnFragmentActionDelegate
	{
		public boolean onFragmentAction(FanscupFragment fragment, int actionId);
	}

	public FanscupFragment()
	{
		super();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);		
		try 
		{
			this.onFragmentActionDelegate = (OnFragmentActionDelegate) activity;
		}
		catch (ClassCastException e) 
		{
			// The cast failure is thrown again with a message naming the activity.
			throw new ClassCastException(activity.toString() + " must implement OnFragmentActionDelegate");
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		performAction(ACTION_FRAGMENT_START);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		performAction(ACTION_FRAGMENT_RESUME);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		performAction(ACTION_FRAGMENT_PAUSE);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		performAction(ACTION_FRAGMENT_STOP);
	}
	
	/**
	 * Forwards an action to the delegate.
	 * 
	 * @return false if there is no delegate
	 */
	protected boolean performAction(int actionId)
	{
		return onFragmentActionDelegate == null ? false : onFragmentActionDelegate.onFragmentAction(this, actionId);
	}
}
