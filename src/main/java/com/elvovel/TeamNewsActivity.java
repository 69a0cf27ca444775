/*
 * Shows one news item from a collection handed over through a static field, inside a navigation
 * drawer layout with an ad banner. onCreate hands that collection to a NewsDetailFragment
 * positioned at the requested index. It tags the fragment so the share
 * action can find it later. Share sends the current item's news_url, home closes the activity, and
 * request 1 returning result 1 refreshes the shown item.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvovel.util.IntentAction;

public class TeamNewsActivity extends FanscupActivity
{
	/**
	 * Must be set before this activity starts. It is not cleared here.
	 */
	public static CollectionInfo collectionParameter = null;
	
	protected int likePosition = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set main content with navigation drawer
		setContentViewWithNavigationDrawer(R.layout.news, true);

	    showActionBarHomeAsBack();

		Bundle bundle = getIntent().getExtras();
		String pageFanscupId = bundle.getString("pageFanscupId New From Feed");
		// Missing extras fall back to -1 for the like position and 0 for the item position.
		likePosition = bundle.getInt("Num like", -1);
		int position = bundle.getInt("extra position", 0);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// Pop the detail if we are there
		fragmentManager.popBackStack();

		NewsDetailFragment newsFragment = new NewsDetailFragment();
		newsFragment.setRetainInstance(true);
		// With no collection, a toast is shown and the activity finishes without ever adding the
		// fragment.
		if (collectionParameter == null)
		{
	    	Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();
	    	finish();
		}
		else
		{
			// The list's own CollectionInfo is shared, records and last page included, so "next"
			// can load the pages after the ones the list holds.
			newsFragment.setCollectionInfo(collectionParameter);
			newsFragment.showItem(position);
			
			newsFragment.setPageFanscupId(pageFanscupId);
			
		    FragmentTransaction transaction = fragmentManager.beginTransaction();
		    // The tag set here is what onOptionsItemSelected uses to find the fragment.
		    transaction.replace(R.id.container, newsFragment, "NewsDetailFragment");
		    transaction.commit();
		    
		    initAdBanner("New Team Ad", R.id.adViewNews);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.news_options, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		int id = item.getItemId();
		if (id == R.id.news_share)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			NewsDetailFragment newsFragment = (NewsDetailFragment)fragmentManager.findFragmentByTag("NewsDetailFragment");
			if (newsFragment != null)
			{
				String newsUrl = null;
				try
				{
					// If news_url is missing or there is no current item, the exception is caught,
					// newsUrl stays null, and nothing is shared.
					newsUrl = newsFragment.getCurrentItem().getString("news_url");
				}
				catch (Exception e)
				{
				}
				if (newsUrl != null)
				{
	        		IntentAction.shareLink(this, newsUrl);
				}
			}
			else
			{
				Toast.makeText(this, "Select an item", Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == android.R.id.home)
		{
			finish();
		}
		else
		{
			ret = false;
		}

		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1:
			{
				FragmentManager fragmentManager = getSupportFragmentManager();
				NewsDetailFragment newsDetailFragment = (NewsDetailFragment)fragmentManager.findFragmentById(R.id.container);
				if (newsDetailFragment != null)
				{
					// Result 1 is the code NewsCommentsActivity sets after a comment or a reply is inserted.
					if (resultCode == 1)
					{
						newsDetailFragment.updateCurrentItem();
					}
				}
				break;
			}
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
}
