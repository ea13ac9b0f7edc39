/*
 * Contract for navigation drawer rows: each item builds or recycles its own row view, and reports
 * a view-type number and whether it can be clicked.
 */
package com.valrilin.Adapter.NavigationDrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public interface NavDrawerListItem {

    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

    int getViewType();

    boolean isEnabled();

    class ViewHolder {
        public ImageView image;
        public TextView text;
    }
}
