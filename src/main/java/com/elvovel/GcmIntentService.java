package com.elvovel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

/**
 * Shows a notification for each incoming GCM data message, opening InitActivity with the news or
 * match target when the payload carries one.
 */
public class GcmIntentService extends IntentService {
	
	/**
	 * Notification slots rotate from 1 to 5, so a sixth message replaces the first still shown.
	 * The counter is static and shared by every instance.
	 */
	public static int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	/**
	 * messages is cleared from GCMManager.resetMessages.
	 */
	public static String stackedMessage = "";
	
	public static ArrayList<String> messages = new ArrayList<String>();
	
	public GcmIntentService() {
	    super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    // The getMessageType() intent parameter must be the intent you received
	    // in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);
	
	    // Intents without extras are skipped, but the wake lock is still released below.
	    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
	        /*
	         * Filter messages based on message type. Since it is likely that GCM
	         * will be extended in the future with new message types, just ignore
	         * any message types you're not interested in, or that you don't
	         * recognize.
	         * */
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	        	
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	        	
	        // If it's a regular GCM message, do some work.
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	            Log.i("GCM Demo", "Completed work @ " + SystemClock.elapsedRealtime());
	            // Post notification of received message.
	            sendNotification(extras);
	            Log.i("GCM Demo", "Received: " + extras.toString());
	        }
	    }
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(Bundle gcmBundle) {
	    mNotificationManager = (NotificationManager)
	            this.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    Intent resultIntent = new Intent(this, InitActivity.class);
	    
	    String msg="";
	    if(gcmBundle != null)
	    {
	    	// msg may be null when "message" is absent; the builder then gets null text.
	    	msg = gcmBundle.getString("message");		    	
	    	String sectionActivity = gcmBundle.getString("section");
	    	String Page_Fanscup_ID = gcmBundle.getString("page_fanscup_id");
	    	
	    	// The target extras are added only when page id, section and the section's own id are
	    	// all present; otherwise the notification just opens InitActivity.
	    	if(Page_Fanscup_ID != null && sectionActivity != null)
	    	{
	    		if(sectionActivity.equalsIgnoreCase("noticia"))
	    		{
	    			String NewsID = gcmBundle.getString("new_id");
	    			if(NewsID != null)
	    			{
	    				resultIntent.putExtra("Section extra", sectionActivity);
	    				resultIntent.putExtra("ID extra", NewsID);
	    				resultIntent.putExtra("Page Fanscup ID extra", Page_Fanscup_ID);
	    			}
	    		}
	    		else if(sectionActivity.equalsIgnoreCase("partido"))
	    		{
	    			String MatchID = gcmBundle.getString("match_id");
	    			if(MatchID != null)
	    			{
	    				resultIntent.putExtra("Section extra", sectionActivity);
	    				resultIntent.putExtra("ID extra", MatchID);
	    				resultIntent.putExtra("Page Fanscup ID extra", Page_Fanscup_ID);
	    				// Only matches carry a second page id, which may be null.
	    				resultIntent.putExtra("Page Fanscup ID extra 2", gcmBundle.getString("page_fanscup_id2"));
	    			}
	    		}
	    	}
    	}
	    
	    // Setting the action gives each app name its own intent identity for the PendingIntent
	    // below.
	    resultIntent.setAction(Session.getInstance().getAppname());
	    
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	    stackBuilder.addParentStack(HomeActivity.class);
	    stackBuilder.addNextIntent(resultIntent);
	    // The notification id is the request code, so each shown notification keeps its own
	    // PendingIntent and extras; FLAG_UPDATE_CURRENT only refreshes the one it replaces.
	    PendingIntent resultPendingIntent =   stackBuilder.getPendingIntent(
	            NOTIFICATION_ID,
	            PendingIntent.FLAG_UPDATE_CURRENT
	    );
	    
	    int smallIcon = R.drawable.ic_launcher;
	    // Before Honeycomb the full launcher icon is used; later versions use the menu variant.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
	    	smallIcon = R.drawable.ic_launcher;
	    }else{
	    	smallIcon = R.drawable.ic_menu_launcher;
		}
	    
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(smallIcon)
	            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
	            .setContentTitle(getString(R.string.app_name))
	            .setTicker(msg)
	            .setContentText(msg)
	            .setAutoCancel(true)
	            .setContentIntent(resultPendingIntent)
	            .setDefaults(Notification.DEFAULT_ALL)
	            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    NOTIFICATION_ID++;
	    
	    if(NOTIFICATION_ID > 5)
	    	NOTIFICATION_ID = 1;

	}
}
