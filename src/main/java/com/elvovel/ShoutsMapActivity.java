/*
 * Shows the shouts map inside the navigation-drawer layout by adding a ShoutsMapFragment at
 * creation and offers an update menu item that redraws it. onOptionsItemSelected works through the
 * shoutsMapFragment field that onCreate sets.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ShoutsMapActivity extends FanscupActivity {

    protected ShoutsMapFragment shoutsMapFragment;

    // lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // layout avec navigation drawer
        this.setContentViewWithNavigationDrawer(R.layout.shouts_map, false);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the retained fragment is back in the container already.
        shoutsMapFragment = (ShoutsMapFragment) fm.findFragmentById(R.id.fragment_container);
        if (shoutsMapFragment != null) return;
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        shoutsMapFragment = new ShoutsMapFragment();
        // l'écran de publication de shout s'ouvre au démarrage selon l'extra optionnel de l'intent
        boolean showPublishShout=getIntent().getBooleanExtra("extraShowPublishShout", false);
        // Set before the transaction commits, so the fragment knows at start whether to open the
        // shout publishing screen; the extra defaults to false.
        shoutsMapFragment.showSendShoutWhenStarted(showPublishShout);

        fragmentTransaction.add(R.id.fragment_container, shoutsMapFragment);
        // The fragment instance is retained across configuration changes instead of being rebuilt
        // with the activity.
        shoutsMapFragment.setRetainInstance(true);
        fragmentTransaction.commit();
    }

    /**********************************************************************************************************
     * Options Menu
     ***********************************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shouts_map_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        int itemId = item.getItemId();
        // Without a fragment or its map no item is handled here, not even the ones the superclass
        // would handle.
        if (shoutsMapFragment == null || shoutsMapFragment.googleMap == null)
            retVal = false;
        else if (itemId == R.id.update) {
            // Removes everything drawn on the map before fetchShouts runs again, so the update
            // starts from an empty map.
            shoutsMapFragment.googleMap.clear();
            shoutsMapFragment.fetchShouts();
            retVal = true;
        } else
            retVal = super.onOptionsItemSelected(item);
        return retVal;
    }
}
