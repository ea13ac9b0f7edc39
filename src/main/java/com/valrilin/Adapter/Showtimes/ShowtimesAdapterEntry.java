/*
 * Contract for showtimes list entries: each one inflates or reuses its row and reports a view-type
 * number, and ViewHolder holds the header and cell text views.
 */
package com.valrilin.Adapter.Showtimes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public interface ShowtimesAdapterEntry {


    class ViewHolder {

        //HEADER
        public TextView theaterName;

        //Cell
        public TextView movieTitle;
        public TextView movieDuration;
        public TextView movieSessions;


    }

    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

    int getViewType();
}
