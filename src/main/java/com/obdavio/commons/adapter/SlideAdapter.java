/*
 * Pager adapter that inflates all of its pages up front in the constructor and afterwards only
 * adds and removes those same views as the pager asks. Each page whose start button is wired
 * forwards its own index to whichever listener is set at the moment of the click.
 */
package com.obdavio.commons.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages built from a layout per entry: the key is the slide image resource,
 * the value the start button image resource (0 or less hides the button).
 */
public class SlideAdapter extends PagerAdapter {

    private View[] mViews;
    private OnStartButtonClickedListener mOnStartButtonClickedListener;

    public void setOnStartButtonClickedListener(OnStartButtonClickedListener onStartButtonClickedListener) {
        this.mOnStartButtonClickedListener = onStartButtonClickedListener;
    }

    public SlideAdapter(Context context, SparseIntArray imageResourceIds, int layoutId, int slideImageViewIdRes, int buttonImageViewIdRes) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // SparseIntArray iterates keys in ascending order, so the pages follow the numeric order
        // of the slide image ids rather than insertion order. Keys are unique, so one slide image
        // cannot appear twice.
        mViews = new View[imageResourceIds.size()];
        for (int i = 0; i < imageResourceIds.size(); i++) {
            View view = inflater.inflate(layoutId, null);
            ((ImageView) view.findViewById(slideImageViewIdRes)).setImageResource(imageResourceIds.keyAt(i));
            ImageView startImageView = (ImageView) view.findViewById(buttonImageViewIdRes);
            int startImageRes = imageResourceIds.valueAt(i);
            if (startImageRes > 0) {
                startImageView.setImageResource(startImageRes);
                // A final copy of the loop index is needed because the anonymous listener can only
                // capture final locals.
                final int position = i;
                startImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so setting it after construction
                        // still works, and with no listener set a click does nothing.
                        if (mOnStartButtonClickedListener != null) {
                            mOnStartButtonClickedListener.onClicked(position);
                        }
                    }
                });
            } else {
                startImageView.setVisibility(View.INVISIBLE);
            }
            mViews[i] = view;
        }
    }

    @Override
    public int getCount() {
        return mViews.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mViews[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mViews[position]);
        return mViews[position];
    }

    public interface OnStartButtonClickedListener {
        void onClicked(int position);
    }
}
