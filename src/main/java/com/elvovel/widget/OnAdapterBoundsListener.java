/*
 * Callbacks an adapter fires when its first or last row is drawn.
 */
package com.elvovel.widget;

import android.widget.BaseAdapter;

public interface OnAdapterBoundsListener {
    void onFirstItemView(BaseAdapter adapter);
    void onLastItemView(BaseAdapter adapter);
}
