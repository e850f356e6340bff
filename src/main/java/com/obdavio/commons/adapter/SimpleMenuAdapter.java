/*
 * List adapter that renders a fixed list of MenuItem rows into one row layout, filling an optional
 * icon, a summary text, an optional detail text and an optional right-side view. In the
 * constructors a view id of 0 means the layout has no such view, and the shorter constructors pass
 * 0 for the ids they omit. getView inflates a row once, caches the views it finds in a ViewHolder
 * stored as the row's tag, and on reuse only rebinds the data through ViewHolder.setup.
 */
package com.obdavio.commons.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SimpleMenuAdapter extends BaseAdapter {
    /**
     * The caller's items are copied into this list, so later changes to the caller's list do not
     * reach the adapter; a null list fails in addAll.
     */
    private List<MenuItem> mMenuItems = new ArrayList<MenuItem>();
    private int mLayoutResId;
    private int mIconImageViewId;
    private int mSumaryTextViewId;
    private int mDetailTextViewId;
    private int mRightViewId;

    private LayoutInflater mInflater;

    /**
     * sumaryTextViewId is the one required id: getView looks it up unconditionally and setup
     * writes to it, so it must name a TextView in the layout.
     */
    public SimpleMenuAdapter(Context context, List<MenuItem> menuItems, int layoutResId, int iconImageViewId, int sumaryTextViewId, int detailTextViewId, int rightViewId) {
        this.mMenuItems.addAll(menuItems);
        this.mLayoutResId = layoutResId;
        this.mIconImageViewId = iconImageViewId;
        this.mSumaryTextViewId = sumaryTextViewId;
        this.mDetailTextViewId = detailTextViewId;
        this.mRightViewId = rightViewId;

        this.mInflater = LayoutInflater.from(context);
    }

    public SimpleMenuAdapter(Context context, List<MenuItem> menuItems, int layoutResId, int iconImageViewId, int sumaryTextViewId, int rightViewId) {
        this(context, menuItems, layoutResId, iconImageViewId, sumaryTextViewId, 0, rightViewId);
    }

    public SimpleMenuAdapter(Context context, List<MenuItem> menuItems, int layoutResId, int iconImageViewId, int sumaryTextViewId) {
        this(context, menuItems, layoutResId, iconImageViewId, sumaryTextViewId, 0, 0);
    }

    public SimpleMenuAdapter(Context context, List<MenuItem> menuItems, int layoutResId, int sumaryTextViewId) {
        this(context, menuItems, layoutResId, 0, sumaryTextViewId, 0, 0);
    }

    @Override
    public int getCount() {
        return mMenuItems.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return mMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflating with a null parent means the row root's layout params are not resolved
            // against the ListView.
            convertView = mInflater.inflate(mLayoutResId, null);
            viewHolder = new ViewHolder();
            // A zero id skips the lookup and leaves the holder field null, so setup leaves that
            // part of the row alone.
            if (mIconImageViewId != 0) {
                viewHolder.iconImageView = (ImageView) convertView.findViewById(mIconImageViewId);
            }
            viewHolder.sumaryTextView = (TextView) convertView.findViewById(mSumaryTextViewId);
            if (mDetailTextViewId != 0) {
                viewHolder.detailView = (TextView) convertView.findViewById(mDetailTextViewId);
            }
            if (mRightViewId != 0) {
                viewHolder.rightView = convertView.findViewById(mRightViewId);
            }
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows keep the holder from their first inflation, which works because every
            // row uses the same layout and ids.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.setup(mMenuItems.get(position));
        return convertView;
    }

    /**
     * Mutable row model whose shorter constructors leave the other fields null or false, so an
     * item built from only a summary shows no icon, no detail and a hidden right view.
     */
    public static class MenuItem {
        private Drawable icon;
        private String sumary;
        private String detail;
        private boolean right;

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getSumary() {
            return sumary;
        }

        public void setSumary(String sumary) {
            this.sumary = sumary;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public boolean isRight() {
            return right;
        }

        public void setRight(boolean right) {
            this.right = right;
        }

        public MenuItem(Drawable icon, String sumary, String detail, boolean right) {
            this.icon = icon;
            this.sumary = sumary;
            this.detail = detail;
            this.right = right;
        }

        public MenuItem(String sumary, String detail, boolean right) {
            this.sumary = sumary;
            this.detail = detail;
            this.right = right;
        }

        public MenuItem(String sumary, String detail) {
            this.sumary = sumary;
            this.detail = detail;
        }

        public MenuItem(String sumary) {
            this.sumary = sumary;
        }

        public MenuItem() {
        }

        @Override
        public String toString() {
            return "MenuItem [icon=" + icon + ", sumary=" + sumary + ", detail=" + detail + ", right=" + right + "]";
        }
    }

    private class ViewHolder {
        private ImageView iconImageView;
        private TextView sumaryTextView;
        private TextView detailView;
        private View rightView;

        private void setup(MenuItem menuItem) {
            if (this.iconImageView != null) {
                this.iconImageView.setImageDrawable(menuItem.getIcon());
                // A null icon collapses the view with GONE, so the row reserves no space for it.
                this.iconImageView.setVisibility(menuItem.getIcon() == null ? View.GONE : View.VISIBLE);
            }
            this.sumaryTextView.setText(menuItem.getSumary());
            if (this.detailView != null) {
                this.detailView.setText(menuItem.getDetail());
                // TextUtils.isEmpty hides the detail line for both null and empty text.
                this.detailView.setVisibility(TextUtils.isEmpty(menuItem.getDetail()) ? View.GONE : View.VISIBLE);
            }
            if (this.rightView != null) {
                // INVISIBLE rather than GONE keeps the right view's space, so rows stay aligned
                // whether or not the flag is set.
                this.rightView.setVisibility(menuItem.isRight() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
