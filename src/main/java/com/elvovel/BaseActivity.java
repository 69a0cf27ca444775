/*
 * Base class for the app's activities: it keeps at most one blocking progress dialog open and
 * reports screen views to the tracker held by FanscupApplication. The show, hide and query methods
 * share one dialog field, so show and hide are meant to be paired, and a second show while a
 * dialog is open does nothing. On each resume the options menu is rebuilt.
 */
package com.elvovel;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class BaseActivity extends ActionBarActivity {
    /**
     * Set by show and cleared by hide; its null state also serves as the is-shown flag.
     */
    private ProgressDialog actionProgessDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showActionProgressDialog(String message) {
        showActionProgressDialog(null, message);
    }

    public void showActionProgressDialog(String title, String message) {
        if (isFinishing() || actionProgessDialog != null)
            return;
        if (!isFinishing()) {
            // The dialog is indeterminate and cannot be canceled by the user; a null message falls
            // back to the please-wait string.
            actionProgessDialog = ProgressDialog.show(this, null,
                    (message != null) ? message : getString(R.string.please_wait_ellipsis), true, false);
        }
    }

    public void hideActionProgressDialog() {
        // If the activity is finishing, the reference is kept and isActionProgressDialog stays
        // true.
        if (isFinishing() || actionProgessDialog == null)
            return;
        // Errors from dismiss are swallowed so the field is still cleared afterwards.
        try {
            actionProgessDialog.dismiss();
        } catch (Exception ex) {
        }
        actionProgessDialog = null;
    }

    public boolean isActionProgressDialog() {
        return actionProgessDialog != null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu on each resume lets its items follow any state changed while the
        // activity was away.
        supportInvalidateOptionsMenu();
    }

    protected void trackActivityAsGoogleAnalyticsScreen(String page) {
        // A null page sends nothing.
        if (page == null)
            return;
        try {
            Tracker t = ((FanscupApplication) getApplication()).getTracker(this);
            if (t != null) {
                t.setScreenName(page);
                t.send((new HitBuilders.AppViewBuilder()).build());
            }
        } catch (Exception ex) {
            // Log.d throws on a null message, and getMessage can return null, so it is logged as
            // text.
            Log.d("FANSCUP", String.valueOf(ex.getMessage()));
        }
    }

}
