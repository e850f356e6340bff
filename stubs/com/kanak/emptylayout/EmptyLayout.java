package com.kanak.emptylayout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Replacement of the EmptyLayout library (com.kanak.emptylayout, not served by any registry): the
 * list's empty view, showing either a message or a loading circle. It is added beside the list in
 * the list's parent and shows only while the list's adapter is empty.
 */
public class EmptyLayout {

	private AbsListView mListView;

	private FrameLayout mEmptyView;

	private TextView mMessageView;

	private ProgressBar mLoadingView;

	public EmptyLayout(Context context, AbsListView listView) {
		mListView = listView;
		mEmptyView = new FrameLayout(context);
		mMessageView = new TextView(context);
		mMessageView.setGravity(Gravity.CENTER);
		mLoadingView = new ProgressBar(context);
		FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		mEmptyView.addView(mMessageView, center);
		mEmptyView.addView(mLoadingView, new FrameLayout.LayoutParams(center));
	}

	public void setEmptyMessage(String message) {
		mMessageView.setText(message);
	}

	public void showEmpty() {
		show(mMessageView, mLoadingView);
	}

	public void showLoading() {
		show(mLoadingView, mMessageView);
	}

	private void show(View shown, View hidden) {
		shown.setVisibility(View.VISIBLE);
		hidden.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) mListView.getParent();
		if (mEmptyView.getParent() == null && parent != null) {
			parent.addView(mEmptyView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mListView.setEmptyView(mEmptyView);
	}

}
