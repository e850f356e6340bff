/*
 * Replacement of the Android-Wheel library (kankan.wheel), which no registry serves: only the
 * members this app calls, written from its callers. The wheel shows the current item in the
 * middle with its neighbours above and below; a vertical drag moves it by whole items.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private AbstractWheelTextAdapter mViewAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private Drawable mCenterDrawable;
	private int[] mShadowColors;
	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private float mTouchStartY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		invalidateWheel(true);
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return mViewAdapter;
	}

	public void setCyclic(boolean isCyclic) {
		mCyclic = isCyclic;
		invalidateWheel(false);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is ignored otherwise. The
	 * changing listeners are told only when the current item really changes.
	 */
	public void setCurrentItem(int index) {
		if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mViewAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
				listener.onChanged(this, old, index);
			}
			invalidateWheel(false);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	public void setWheelForeground(int resource) {
		mCenterDrawable = getContext().getResources().getDrawable(resource);
		invalidate();
	}

	public void setShadowColor(int start, int middle, int end) {
		mShadowColors = new int[] { start, middle, end };
		invalidate();
	}

	/**
	 * Asks the adapter again for the visible items; clearCaches drops the old item views instead
	 * of handing them back to the adapter.
	 */
	public void invalidateWheel(boolean clearCaches) {
		List<View> cached = new ArrayList<View>();
		if (!clearCaches) {
			for (int i = 0; i < getChildCount(); i++) {
				cached.add(getChildAt(i));
			}
		}
		removeAllViews();
		if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mViewAdapter.getItemsCount();
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			int index = mCurrentItem - VISIBLE_ITEMS / 2 + i;
			boolean empty = false;
			if (index < 0 || index >= count) {
				if (mCyclic) {
					index = (index % count + count) % count;
				} else {
					// an invisible item keeps the current one in the middle
					index = mCurrentItem;
					empty = true;
				}
			}
			View convertView = i < cached.size() ? cached.get(i) : null;
			View item = mViewAdapter.getItem(index, convertView, this);
			item.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mViewAdapter == null || getChildCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchStartY = event.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_UP:
				int itemHeight = getHeight() / getChildCount();
				if (itemHeight > 0) {
					int items = Math.round((mTouchStartY - event.getY()) / itemHeight);
					if (items == 0) {
						// a tap on an item above or below the middle one selects it
						items = (int) (event.getY() / itemHeight) - VISIBLE_ITEMS / 2;
					}
					setCurrentItem(mCyclic ? mCurrentItem + items : Math.max(0,
							Math.min(mViewAdapter.getItemsCount() - 1, mCurrentItem + items)));
				}
				return true;
			default:
				return true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int itemHeight = getChildCount() == 0 ? 0 : getHeight() / getChildCount();
		if (mShadowColors != null) {
			GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mShadowColors);
			top.setBounds(0, 0, getWidth(), itemHeight);
			top.draw(canvas);
			GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, mShadowColors);
			bottom.setBounds(0, getHeight() - itemHeight, getWidth(), getHeight());
			bottom.draw(canvas);
		}
		if (mCenterDrawable != null) {
			int center = getHeight() / 2;
			mCenterDrawable.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
			mCenterDrawable.draw(canvas);
		}
	}
}
