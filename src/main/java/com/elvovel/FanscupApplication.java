/*
 * Sets up process-wide state when the process starts: it keeps a static reference to itself for
 * getContext, clears the app's "checks" preferences on first launch, configures comScore
 * reporting, reads the analytics id from resources and selects the feed tab. getTracker builds a
 * Google Analytics tracker lazily, only after checkPlayServices confirms Play Services are
 * available, and returns that same tracker on later calls. It is synchronized, so two callers
 * cannot build two trackers.
 */
package com.elvovel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class FanscupApplication extends Application
{
	/**
	 * -1 until onCreate selects the feed tab.
	 */
	private int currentTabId;
	protected static String analyticsID;
	/**
	 * Null until onCreate runs.
	 */
	private static Context mContext;
    private Tracker tracker = null;
	
	public FanscupApplication()
	{
		super();
		currentTabId = -1;
	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();
 
        mContext = this;
        
        // Remove all preferences, just the first time
        removePreferences();
        
        // ComScore
        comScore.setAppContext(this.getApplicationContext());

        comScore.setCustomerC2("YOUR_COMSCORE_CUSTOMER_C2");
        comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");
        comScore.setAppName(getString(R.string.app_name));

        comScore.enableAutoUpdate(300, true);
		
		// GoogleAnalytics (Analytics Account)
		analyticsID = mContext.getResources().getString( R.string.analytics_id );
		
		setCurrentTabId(R.id.tab_feed);
    }
	
	@Override
	public void onLowMemory()
	{
		// Low memory puts the selected tab back to the feed tab.
		setCurrentTabId(R.id.tab_feed);
	}
	
	public void setCurrentTabId(int currentTabId)
	{
		this.currentTabId = currentTabId;
	}
    
    public static Context getContext()
    {
        return mContext;
    }
    
    private void removePreferences()
    {
    	String CHECKS = "checks";
    	final String FIRST_TIME = CHECKS + ".firstTimeNotifications";
    	// The flag is stored in the same file that gets cleared, so the clear happens only while
    	// the flag is missing or false, and writing it afterwards stops later launches from
    	// clearing again.
    	SharedPreferences pref = getSharedPreferences(CHECKS, Context.MODE_PRIVATE);
    	boolean firstTimeNotifications = pref.getBoolean(FIRST_TIME, false);
    	if(!firstTimeNotifications)
    	{
    		SharedPreferences.Editor e = pref.edit();
    		e.clear();
    		e.putBoolean(FIRST_TIME, true);
    		// commit writes synchronously, so the flag is stored before startup continues.
    		e.commit();
    	}
    }

    /**
     * Checks that Google Play Services is available on the device. If it is not
     * and the error is recoverable by the user, an error dialog is shown.
     */
    public boolean checkPlayServices(Context context) {
        // The check uses the application itself; the context argument is only used for the error
        // dialog, so it must be an Activity whenever the error is one the user can recover from.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 9000).show();
            } else {
                Log.i("FanscupApplication", "This device is not supported.");
            }
            // Returns false whether or not a dialog was shown.
            return false;
        }
        return true;
    }

    
    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized Tracker getTracker(Context context) 
    {
    	GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // While the tracker stays null, each call repeats the Play Services check and may show the
        // dialog again.
        if (tracker == null && checkPlayServices(context)) 
        {
          GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
          tracker = analytics.newTracker(analyticsID);
          // Sessions time out after 60 seconds without activity.
          tracker.setSessionTimeout(60);
        }
        return tracker;
      }
}
