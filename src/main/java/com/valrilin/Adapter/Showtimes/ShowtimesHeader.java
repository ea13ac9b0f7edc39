/*
 * Renders a showtimes list header that shows a theater name, inflated from header_showtimes.
 * getView reuses a given row's cached ViewHolder and fills only theaterName; getViewType returns 0
 * for header rows.
 */
package com.valrilin.Adapter.Showtimes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrilin.R;

/**
 * Header of ShowTimes list
 */
public class ShowtimesHeader implements ShowtimesAdapterEntry {

    private String theaterName;
    private String theaterAddress;

    /**
     * The address comes first and the name second; only the name is displayed.
     */
    public ShowtimesHeader(String theaterAddress, String theaterName){
        this.theaterAddress = theaterAddress;
        this.theaterName = theaterName;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

        View row = convertView;

        if(row == null){
            // Only theaterName is set in this holder, so the cell fields stay null on header rows.
            ViewHolder holder = new ViewHolder();
            row = inflater.inflate(R.layout.header_showtimes, parent, false);
            holder.theaterName = (TextView) row.findViewById(R.id.theaterName);
            row.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) row.getTag();
        holder.theaterName.setText(getTheaterName());

        return row;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    public String getTheaterName(){
        return theaterName;
    }

}
