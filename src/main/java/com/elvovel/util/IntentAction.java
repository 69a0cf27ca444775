package com.elvovel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvovel.R;

/**
 * Intents started from several screens.
 */
public final class IntentAction {

    private IntentAction() {
    }

    /**
     * Opens the share chooser with the link as plain text.
     */
    public static void shareLink(Context context, String link) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.share));
        // A context that is not an activity (e.g. an adapter's) can only start a new task.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
