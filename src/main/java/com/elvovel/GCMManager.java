package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.RegisterTokenAppDevice;
import com.elvovel.util.AsyncTaskHelper;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Obtains and caches the GCM registration id and a device id, registering in the background when
 * either stored value is missing or stale, and sends both to the backend.
 */
public class GCMManager {
	private Context activityContext;
	private Context applicationContext;
	
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private GoogleCloudMessaging gcm;
	private String regid;
	private String udid;
	

	/**
	 * The argument must be an Activity: checkPlayServices casts it to one to show the error
	 * dialog.
	 */
	public GCMManager(Context activity) {
		activityContext = activity;
		applicationContext = activity.getApplicationContext();
	}
	
	public void initialize(){
		
		//Verificamos si están disponibles los servicios de play. 
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(activityContext);
            regid = getRegistrationId(applicationContext);
            udid = getUdid(applicationContext);
            // The cached regid is published to the session even when it is empty, before any
            // background registration runs.
            Session.getInstance().setDeviceToken(regid);
            
            Log.i("GCMManager", "GCM regid: "+regid);
            
            // Registration is repeated when either value is missing, so a language change (empty
            // udid) or an app update (empty regid) both trigger a new register call.
            if (udid.isEmpty() || regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i("GCMManager", "No valid Google Play Services APK found.");
        }
	}
	
	/**
	 * Checkea si existen los servicios para realizar el registro y enviar información.
	 */
	public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activityContext);
        // Returns false in both failure branches; a recoverable error only adds a dialog for the
        // user, it does not retry.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The request code 9000 comes back through the activity's result callback once the
                // user finishes with the dialog.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) activityContext,
                        9000).show();
            } else {
            	Log.i("GCMManager", "This device is not supported.");
            	
            	return false;
            }
            return false;
        }
        return true;
    }
	
	public void resetMessages() {
		// Clears the list shared statically with GcmIntentService; it is not synchronized, so
		// calls from different threads need outside coordination.
		GcmIntentService.messages.clear();
	}
	
	/**
	 * Gets the stored device UDID.
	 * <p>
	 * The UDID is discarded if it was registered under a different language.
	 *
	 * @return UDID, or empty string if there is no valid stored UDID.
	 */
	private String getUdid(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String udid = prefs.getString("udid", "");
	    if (udid.isEmpty()) {
	        Log.i("GCMManager", "Udid not found.");
	        return "";
	    }else{
	    	String language = prefs.getString("registration_lang", "");
	    	
	    	// A udid stored under another default language counts as missing, which makes
	    	// initialize register again with the current language.
	    	if(language.isEmpty() || !language.equalsIgnoreCase(Locale.getDefault().getLanguage())){
	    		return "";
	    	}
	    }
	    return udid;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString("registration_id", "");
	    if (registrationId.isEmpty()) {
	        Log.i("GCMManager", "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
	    // A stored regid saved before "appVersion" existed reads as Integer.MIN_VALUE, so it never
	    // matches a real version code and is discarded.
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i("GCMManager", "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
	    // The argument is ignored: reads and writes always share the activity's file named after
	    // InitActivity.
	    return activityContext.getSharedPreferences(InitActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		
		// The result string is only built for logging; onPostExecute broadcasts
		// "device-token-ready" whether registration succeeded or failed.
		AsyncTaskHelper.startMyTaskString(new AsyncTask<Void, Void, String>() {
			
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(applicationContext);
	                }
	                // Blocking network call; it must stay inside doInBackground.
	                regid = gcm.register(SENDER_ID);
	                
	                Session.getInstance().setDeviceToken(regid);
	                msg = "Device registered, registration ID=" + regid;
	                
	                TelephonyManager mTelephonyMgr = (TelephonyManager) activityContext.getSystemService(Context.TELEPHONY_SERVICE); 
	                // The udid is resolved before sending so the backend request and the stored
	                // prefs carry the same value.
	                udid = mTelephonyMgr.getDeviceId();
	                
	                // The order of preference is telephony id, then Android ID, then the fixed
	                // "dummyToken", so udid is never null or empty here.
	                if(udid == null || udid.isEmpty())
	                {
	                	// Fall back to the Android ID when there is no telephony device ID
	                	String androidID = Settings.Secure.getString(applicationContext.getContentResolver(),Settings.Secure.ANDROID_ID);  
	                	if(androidID == null)
	                		udid = "dummyToken";
	                	else
	                		udid = androidID;
	                }
	                

	                // The send is queued asynchronously, so storing locally does not wait for the
	                // backend to accept the token.
	                sendRegistrationIdToBackend();
	                storeRegistrationId(applicationContext, regid);
	                
	            } catch (IOException ex) {
	                // On IOException nothing is stored, so the next initialize tries again.
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }
	        
			/**
			 * Terminó, ahora puedo avisar que el registro esta listo
			 */
			@Override
			protected void onPostExecute(String msg) {
				LocalBroadcastManager.getInstance(activityContext).sendBroadcast(new Intent("device-token-ready"));
			}
	        
			
	    }); // Fin clase AsyncTask

		
	}	
	/**
	 * Sends the device registration token to our server, so it can send
	 *  notifications to custom handsets using GCM.
	 */
	private void sendRegistrationIdToBackend() 
	{				
		if(regid == null)
			Log.d("GCMManager", "Sending regid to backend: null");
		else
			Log.d("GCMManager", "Sending regid to backend: "+regid);
		
		String deviceToken = regid;
		String udidToken = udid;
		String appName = FanscupApplication.getContext().getString(R.string.config_siteId);
		
		// A site id of "-1" is sent to the backend under the app name "fanscup".
		if(appName.equalsIgnoreCase("-1"))
			appName = "fanscup";

		String os = "android";
		
		Log.d("GCMManager", "UDID token: "+udidToken);
		Log.d("GCMManager", "Site ID: "+Session.getInstance().getCurrentSiteId());
		
		try{
			// The language sent here matches the one storeRegistrationId saves, which getUdid
			// later compares against the current locale.
			RegisterTokenAppDevice registerTokenAppDevice = new RegisterTokenAppDevice(new RegisterTokenAppDeviceListener(), Session.getInstance().getToken(activityContext), deviceToken, udidToken, appName, os, Locale.getDefault().getLanguage());
			AsyncTaskHelper.startMyTask(registerTokenAppDevice);
		}catch(IllegalArgumentException e){
	    	Log.e("GCMManager", "IllegalArgumentException registering device for notificaitons. Some of parameters was null");
	    	// Clearing the fields affects only this instance; storeRegistrationId still runs
	    	// afterwards and saves these empty values.
	    	regid = "";
	        udid = "";
		}
	}
	
	private class RegisterTokenAppDeviceListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A rejected or failed send clears the stored regid, so the next initialize registers
			// and sends it again.
			if (ResponseParser.getStatusCode(response) != 200)
				getGCMPreferences(applicationContext).edit().remove("registration_id").apply();
		}
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i("GCMManager", "Saving regId: "+regId+" on app version "+appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("udid", udid);
	    editor.putString("registration_lang", Locale.getDefault().getLanguage());
	    editor.putString("registration_id", regId);
	    editor.putInt("appVersion", appVersion);
	    // commit() writes synchronously and is acceptable here because the caller is a background
	    // thread.
	    editor.commit();
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // Used as the cache key for the regid; any change of versionCode invalidates the
	        // stored registration.
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
   }
}
