/*
 * Provides a drawer row with a text label and an optional icon, inflated from row_drawer_text.
 * getView inflates the layout only when no row is given to reuse, keeps the label and icon views
 * in a NavDrawerListItem.ViewHolder on the row's tag, and then refills both from name and imgRes
 * every time the row is shown.
 */
package com.valrilin.Adapter.NavigationDrawer;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrilin.R;

/**
 * Drawer text entry
 */
public class NavDrawerTextEntry implements NavDrawerListItem {

    private String name = "";
    private String TAG = "NavDrawerTextEntry";
    private Drawable imgRes;
    private boolean selected = false;

    public NavDrawerTextEntry(String name) {
        this.name = name;
    }

    /**
     * Returned as this entry's view type, so a recycled convertView should come from the same
     * layout, because getView reads its tag as this ViewHolder.
     */
    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup viewGroup) {

        View row = convertView;

        if (convertView == null) {

            row = inflater.inflate(R.layout.row_drawer_text, viewGroup, false);
            ViewHolder holder = new ViewHolder();

            holder.text = (TextView) row.findViewById(R.id.textViewDrawer);
            holder.image = (ImageView) row.findViewById(R.id.icon);

            row.setTag(holder);

        }

        ViewHolder holder = (ViewHolder) row.getTag();
        holder.text.setText(getName());
        holder.image.setImageDrawable(imgRes);

        return row;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this so the call can be chained after the constructor; a null drawable leaves the
     * icon empty.
     */
    public NavDrawerTextEntry setImageRes(Drawable res) {
        this.imgRes = res;
        return this;
    }

}
