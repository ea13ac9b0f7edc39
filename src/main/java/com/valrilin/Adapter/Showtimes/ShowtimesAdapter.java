package com.valrilin.Adapter.Showtimes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of theater headers and movie cells; each entry draws its own row. The adapter keeps its own
 * copy of the rows, so the caller can refill its list and hand it to updateShowtimes.
 */
public class ShowtimesAdapter extends ArrayAdapter<ShowtimesAdapterEntry> {

    private LayoutInflater mInflater;

    public ShowtimesAdapter(Context context, int resource, List<ShowtimesAdapterEntry> objects) {
        super(context, resource, new ArrayList<ShowtimesAdapterEntry>(objects));
        mInflater = LayoutInflater.from(context);
    }

    public void updateShowtimes(List<ShowtimesAdapterEntry> showtimes) {
        setNotifyOnChange(false);
        clear();
        addAll(showtimes);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(mInflater, convertView, parent);
    }
}
