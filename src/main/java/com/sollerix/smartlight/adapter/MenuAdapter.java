/*
 * Wraps a SimpleMenuAdapter: each MenuItem is converted into a SimpleMenuAdapter.MenuItem for
 * drawing, while this class keeps its own copy of the original items to answer count and item
 * lookups. Both lists are built from the same input in the same order, so a position means the
 * same row in each.
 */
package com.sollerix.smartlight.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.adapter.SimpleMenuAdapter;
import com.sollerix.smartlight.dto.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu rows of an icon and a text (ids imageView_icon and textView_name in the row layout). The
 * rows are drawn by a SimpleMenuAdapter; items given as resource ids are resolved here. A null
 * icon hides the icon view.
 */
public class MenuAdapter extends BaseAdapter {

    /**
     * A copy, so adding to or removing from the caller's list later does not change the count.
     */
    private List<MenuItem> mMenuItems = new ArrayList<MenuItem>();

    private SimpleMenuAdapter mSimpleMenuAdapter;

    public MenuAdapter(Context context, List<MenuItem> menuItems) {
        this(context, menuItems, R.layout.list_item_menu);
    }

    public MenuAdapter(Context context, List<MenuItem> menuItems, int layoutResId) {
        mMenuItems.addAll(menuItems);
        List<SimpleMenuAdapter.MenuItem> simpleMenuItems = new ArrayList<SimpleMenuAdapter.MenuItem>();
        for (MenuItem menuItem : menuItems) {
            SimpleMenuAdapter.MenuItem simpleMenuItem = new SimpleMenuAdapter.MenuItem(menuItem.getText());
            simpleMenuItem.setIcon(menuItem.getIcon());
            // A non-zero resource id replaces any icon set just above.
            if (menuItem.getIconResId() != 0) {
                simpleMenuItem.setIcon(context.getResources().getDrawable(menuItem.getIconResId()));
            }
            if (menuItem.getTextResId() != 0) {
                // The resolved text resource goes to the summary, not to the text given to the
                // item's constructor.
                simpleMenuItem.setSumary(context.getString(menuItem.getTextResId()));
            }
            simpleMenuItems.add(simpleMenuItem);
        }
        mSimpleMenuAdapter = new SimpleMenuAdapter(context, simpleMenuItems, layoutResId,
                R.id.imageView_icon, R.id.textView_name);
    }

    @Override
    public int getCount() {
        return mMenuItems.size();
    }

    @Override
    public MenuItem getItem(int position) {
        // Returns the caller's MenuItem, not the converted one that draws the row.
        return mMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mSimpleMenuAdapter.getView(position, convertView, parent);
    }
}
