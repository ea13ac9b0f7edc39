/*
 * Supplies SourceEntity items to a spinner with two row styles. The closed spinner uses a header
 * layout with a transparent background and white count text, and the drop-down list uses a
 * separate layout. Both show the source name and its unread count, leaving the count blank when it
 * is zero or less. getCount and getItem read the list passed to the constructor, so that list, not
 * ArrayAdapter's own storage, is what the spinner shows.
 */
package com.valrilin.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.R;

import java.util.List;

public class SpinnerReviewsAdapter extends ArrayAdapter<SourceEntity> {
    private List<SourceEntity> mItems;
    private LayoutInflater mInflater;
    private Context mCtx;

    public SpinnerReviewsAdapter(Context context, int textViewResourceId, List<SourceEntity> objects) {
        // Only the resource id is handed to ArrayAdapter, so its internal array starts empty and
        // the overrides below serve the items from mItems.
        super(context, textViewResourceId);
        this.mItems = objects;
        mInflater = LayoutInflater.from(context);
        mCtx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = mInflater.inflate(R.layout.row_spinner_reviews_header, parent, false);
            holder = new ViewHolder();
            // The background and white text color are set only when the row is created, because
            // recycled rows keep them.
            row.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            holder.text = (TextView) row.findViewById(R.id.sourceName);
            holder.unreadNr = (TextView) row.findViewById(R.id.unreadNr);
            holder.unreadNr.setTextColor(getContext().getResources().getColor(R.color.white));
            row.setTag(holder);
        }
        // The tag is read for both new and recycled rows, so the binding below runs the same way
        // in either case.
        holder = (ViewHolder) row.getTag();
        holder.text.setText(getItem(position).getName());
        // Zero and negative counts both leave the count text empty.
        if (getItem(position).getUnreadNr() > 0) {
            holder.unreadNr.setText(String.valueOf(getItem(position).getUnreadNr()));
        } else {
            // The text is cleared so a recycled row does not keep another source's count.
            holder.unreadNr.setText("");
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // Drop-down rows use a different layout and keep its default background and text
            // color.
            row = mInflater.inflate(R.layout.row_spinner_reviews, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) row.findViewById(R.id.sourceName);
            holder.unreadNr = (TextView) row.findViewById(R.id.unreadNr);
            row.setTag(holder);
        }
        holder = (ViewHolder) row.getTag();
        holder.text.setText(getItem(position).getName());
        if (getItem(position).getUnreadNr() > 0) {
            holder.unreadNr.setText(String.valueOf(getItem(position).getUnreadNr()));
        } else {
            holder.unreadNr.setText("");
        }
        return row;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;

    }

    @Override
    public SourceEntity getItem(int position) {
        // A null list yields null; an out-of-range position throws from List.get.
        return mItems != null ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The entity's own id is used, so each source keeps the same id wherever it sits; a null
        // list gives 0.
        return getItem(position) != null ? getItem(position).getId() : 0;

    }

    static class ViewHolder {
        TextView text;
        TextView unreadNr;
    }

}
