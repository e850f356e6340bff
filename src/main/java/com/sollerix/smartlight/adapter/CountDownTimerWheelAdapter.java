/*
 * Supplies the text rows of a wheel picker from a fixed list of strings. The row at the selected
 * position is drawn in white at the larger size, and every other row in the not-selected colour at
 * the smaller size. setSelect only records the position, and rows built afterwards pick it up.
 */
package com.sollerix.smartlight.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Welrerio.smartlight.R;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class CountDownTimerWheelAdapter extends AbstractWheelTextAdapter {
    private Context mContext;

    private List<String> mItems;

    private Resources mResources;

    /**
     * Starts at 0, so the first item is drawn as selected until setSelect is called.
     */
    private int mSelectedPosition;

    public CountDownTimerWheelAdapter(Context context, List<String> items) {
        super(context, R.layout.item_set_count_down_timer, R.id.textView_1);

        // The items are copied, so later changes to the caller's list do not change the wheel.
        mItems = new ArrayList<String>();

        mContext = context;
        mItems.addAll(items);

        mResources = mContext.getResources();
    }

    @Override
    public int getItemsCount() {
        return mItems.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return mItems.get(index);
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = super.getItem(index, convertView, parent);

        TextView textView = (TextView) view.findViewById(R.id.textView_1);

        // The selected item is drawn larger and in white
        if (mSelectedPosition == index) {
            textView.setTextColor(android.graphics.Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mResources.getDimension(R.dimen.font_35));
        } else {
            textView.setTextColor(mResources
                    .getColor(R.color.wheel_set_count_down_timer_not_selected));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mResources.getDimension(R.dimen.font_28));
        }

        return view;
    }

    /**
     * Redraws nothing; only views built by later getItem calls reflect the new position.
     */
    public void setSelect(int position) {
        mSelectedPosition = position;
    }
}
