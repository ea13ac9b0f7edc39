/*
 * Backs the navigation drawer list with NavDrawerListItem objects, each of which builds its own
 * row view and reports its view type and enabled state. The adapter tracks one selected position.
 * getView styles that row bold with primary colors and passes every other row to
 * BaseActivity.setItemUnselected, so the context given to the constructor must be a BaseActivity.
 */
package com.valrilin.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrilin.Adapter.NavigationDrawer.NavDrawerListItem;
import com.valrilin.R;
import com.valrilin.UI.Activities.BaseActivity;

import java.util.List;

public class NavDrawerAdapter extends BaseAdapter {
    private static String TAG = "NavDrawerAdapter";
    private List<NavDrawerListItem> items;
    /**
     * Starts at 0, so the first row shows as selected until setSelected is called.
     */
    private int mSelectedPos;
    private LayoutInflater mInflater;
    private FragmentManager mFragManager;
    private Context ctx;


    public NavDrawerAdapter(Context context, List<NavDrawerListItem> _items, FragmentManager fragmentManager) {
        items = _items;
        mInflater = LayoutInflater.from(context);
        mFragManager = fragmentManager;
        ctx = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Each item's view type must lie between 0 and 2 to fit the count reported by
        // getViewTypeCount.
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = items.get(position).getView(mInflater, convertView, parent);
        // The selected row is restyled, and any other row, which may be a recycled selected one,
        // gets the plain style back.
        if (position == mSelectedPos) {
            setItemSelected(v);
        } else {
            // Only BaseActivity makes this adapter, for its own drawer.
            ((BaseActivity) ctx).setItemUnselected(v);
        }
        return v;
    }

    @Override
    public long getItemId(int pos) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list yields null; an out-of-range position on a real list throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // A null list makes every position disabled.
        return (items != null) && items.get(position).isEnabled();
    }

    @Override
    public int getViewTypeCount() {
        // This is the number of recycling pools; item view types outside 0..2 would break view
        // recycling.
        return 3;
    }

    public void setSelected(int pos) {
        // Only stores the position; rows pick up the new styling the next time getView runs for
        // them.
        mSelectedPos = pos;
    }

    public void setItemSelected(View selected) {
        TextView selectedView = (TextView) selected.findViewById(R.id.textViewDrawer);
        ImageView selectedImage = (ImageView) selected.findViewById(R.id.icon);
        // Rows without both the text and icon views, such as other view types, are left unstyled.
        if (selectedView != null && selectedImage != null && selected != null) {
            selectedView.setTypeface(null, Typeface.BOLD);
            selectedView.setTextColor(ctx.getResources().getColor(R.color.color_primary));
            selectedImage.setColorFilter(ctx.getResources().getColor(R.color.color_primary_dark));
        }
    }
}
