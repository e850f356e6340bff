/*
 * Provides a base activity whose layout (activity_base by default) holds a title bar, a content
 * frame and an app frame. onCreate sets that layout through the superclass, and then initViews
 * looks up the views. After that, the setContentView overrides put subclass layouts inside the
 * content frame instead of replacing the window content, and addLayer stacks extra views in the
 * app frame. Once enableRightMenu supplies a content view, the title bar's right button opens a
 * popup menu. Two inner WebAsyncTask subclasses tie a task's lifecycle to the UI: one shows and
 * hides the loading progress bar, and the other spins the right title button.
 */
package com.sollerix.smartlight.android.base;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.utils.Interactor;
import com.sollerix.smartlight.utils.Utils;

/**
 * 基类Activity
 */
public class BaseSmartLightActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These title bar views are the buttons and title text. The right button starts hidden,
     * anchors the right menu popup and is the target of the rotation animation.
     */
    protected ImageView mLeftBtnInTitleBarImageView;
    protected ImageView mRightBtnInTitleBarImageView;
    protected TextView mTitleTextView;
    private RelativeLayout mTitleBarLayout;
    private ProgressBar mLoadingView;

    /**
     * Every setContentView override below adds the subclass's own views into this frame.
     */
    protected FrameLayout mContentFrameLayout;
    /**
     * This frame holds layers shown over the activity; addLayer, removeLayer and the clear methods
     * act only on it.
     */
    protected FrameLayout mAppFrameLayout;

    /**
     * Only enableRightMenu sets this flag to true, and nothing here sets it back. The stored
     * content view is reused for every popup built on click.
     */
    private boolean mRightMenuEnabled;
    private View mRightMenuPopupWindowContent;
    private PopupWindow mRightMenuPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This calls the superclass version because this class's setContentView override writes
        // into mContentFrameLayout, which stays null until initViews runs on the next line.
        super.setContentView(initContentViewRes());
        initViews();
    }

    /**
     * An overriding layout must still contain button_left, button_right and textView_title,
     * because initViews calls methods on them; if one is missing, findViewById returns null and
     * that call throws.
     */
    protected int initContentViewRes() {
        return R.layout.activity_base;
    }

    @SuppressWarnings("deprecation")
    protected void initViews() {
        mLeftBtnInTitleBarImageView = (ImageView) findViewById(R.id.button_left);
        mTitleBarLayout = (RelativeLayout) findViewById(R.id.relativeLayout_title_bar);

        mRightBtnInTitleBarImageView = (ImageView) findViewById(R.id.button_right);
        mTitleTextView = (TextView) findViewById(R.id.textView_title);

        mContentFrameLayout = (FrameLayout) findViewById(R.id.frameLayout_content);
        mAppFrameLayout = (FrameLayout) findViewById(R.id.frameLayout_app);

        mLeftBtnInTitleBarImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLeftBtnInTitleBarClicked();
            }

        });

        mRightBtnInTitleBarImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The right action runs only when Utils.isNormalClicked accepts the click on this
                // button; other clicks are dropped.
                if (Utils.isNormalClicked(mRightBtnInTitleBarImageView)) {
                    onRightBtnInTitleBarClicked();
                }
            }

        });

        // INVISIBLE rather than GONE keeps the button's space in the title bar layout.
        enableShowRightBtnInTitleBar(false);

        // The title starts as the activity's own title, such as its manifest label; later setTitle
        // calls reach this TextView through the overrides below.
        mTitleTextView.setText(super.getTitle());

        mLoadingView = (ProgressBar) findViewById(R.id.progressBar_loading);
    }

    /**
     * The title goes to the custom title bar instead of being passed to the superclass.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitleTextView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        mTitleTextView.setText(titleId);
    }

    @Override
    public void setTitleColor(int textColor) {
        mTitleTextView.setTextColor(textColor);
    }

    /**
     * 返回TextView，以便修改其样式
     */
    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    /**
     * 返回TitleBar，以便修改其样式
     */
    public RelativeLayout getTitleBar() {
        return mTitleBarLayout;
    }

    /**
     * 返回标题栏右侧按钮点击弹出的菜单
     */
    public PopupWindow getRightMenuPopupWindow() {
        return mRightMenuPopupWindow;
    }

    /**
     * This is an empty hook that initViews wires to the left title button; subclasses override it
     * to react to that button.
     */
    protected void onLeftBtnInTitleBarClicked() {
    }

    /**
     * 点击标题栏右侧按钮，若已通过enableRightMenu(View)启用菜单则弹出菜单
     */
    protected void onRightBtnInTitleBarClicked() {
        if (mRightMenuEnabled) {
            // Every click closes the previous popup and builds a fresh one, so only one menu shows
            // at a time. While the menu is disabled, the click does nothing.
            dismissPopwindow(mRightMenuPopupWindow);
            mRightMenuPopupWindow = createPopupWindow(mRightMenuPopupWindowContent);
            mRightMenuPopupWindow.showAsDropDown(mRightBtnInTitleBarImageView, 0, 0);
        }
    }

    protected void setLeftBtnInTitleBarImage(int resId) {
        mLeftBtnInTitleBarImageView.setImageResource(resId);
    }

    protected void setRightBtnInTitleBarImage(int resId) {
        mRightBtnInTitleBarImageView.setImageResource(resId);
    }

    /**
     * This hides with INVISIBLE, not GONE, so the button keeps its place.
     */
    protected void enableShowLeftBtnInTitleBar(boolean enable) {
        mLeftBtnInTitleBarImageView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    protected void enableShowRightBtnInTitleBar(boolean enable) {
        mRightBtnInTitleBarImageView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Unlike enableShowRightBtnInTitleBar, this accepts any visibility value, including GONE.
     */
    public void setRightBtnInTitleBarVisibility(int visibility) {
        mRightBtnInTitleBarImageView.setVisibility(visibility);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The two-argument inflate attaches the result to the content frame, so the layout stacks
        // with earlier content instead of replacing it. It needs initViews to have run first.
        mLayoutInflater.inflate(layoutResID, mContentFrameLayout);
    }

    @Override
    public void setContentView(View view) {
        mContentFrameLayout.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentFrameLayout.addView(view, params);
    }

    /**
     * Only the content frame is touched; layers added with addLayer stay.
     */
    public void removeContentView(View view) {
        mContentFrameLayout.removeView(view);
    }

    /**
     * @param layoutResID 在Activity之上显示的一层的View，不占Activity应用区
     */
    public void addLayer(int layoutResID) {
        // Each inflated layer is appended to the app frame, so it draws above the earlier
        // children.
        mLayoutInflater.inflate(layoutResID, mAppFrameLayout);
    }

    /**
     * @param view        在Activity之上显示的一层的View，不占Activity应用区
     */
    public void addLayer(View view) {
        mAppFrameLayout.addView(view);
    }

    public void addLayer(View view, ViewGroup.LayoutParams params) {
        mAppFrameLayout.addView(view, params);
    }

    protected void clearLayersExceptContentView() {
        // The child at index 0 is kept and the rest are removed. With 3 children, removeViews(1,
        // 2) drops indices 1 and 2; with 0 or 1 child, nothing changes.
        int count = mAppFrameLayout.getChildCount();
        if (count > 1) {
            mAppFrameLayout.removeViews(1, count - 1);
        }
    }

    /**
     * Unlike clearLayersExceptContentView, this also removes the child at index 0.
     */
    protected void clearAllLayers() {
        mAppFrameLayout.removeAllViews();
    }

    protected void removeLayer(View view) {
        mAppFrameLayout.removeView(view);
    }

    /**
     * 设置内容背景
     */
    @SuppressWarnings("deprecation")
    protected void setContentBackgroundResource(int resId) {
        mContentFrameLayout.setBackgroundResource(resId);
    }

    /**
     * 设置内容背景色，可以是透明颜色
     */
    protected void setContentBackgroundColor(int color) {
        mContentFrameLayout.setBackgroundColor(color);
    }

    protected void clearContentViews() {
        mContentFrameLayout.removeAllViews();
    }

    protected void clearContentBackground() {
        // Color 0 is fully transparent, so whatever lies behind the content frame shows through.
        setContentBackgroundColor(0);
    }

    @Override
    public void onClick(View v) {
        Interactor.play();
    }

    protected void enableRightMenu(View menuPopupWindowContentView) {
        // The three-dot icon is swapped in and the right button made visible. The content view is
        // only stored here; a new popup wraps it on each click.
        setRightBtnInTitleBarImage(R.drawable.btn_menu_3points);
        setRightBtnInTitleBarVisibility(View.VISIBLE);
        mRightMenuEnabled = true;
        mRightMenuPopupWindowContent = menuPopupWindowContentView;
    }

    public boolean isRightMenuEnabled() {
        return mRightMenuEnabled;
    }

    @SuppressWarnings("deprecation")
    protected PopupWindow createPopupWindow(View contentView) {
        // The popup is half the screen width, for example 540 px on a 1080 px wide display, and as
        // tall as the space_100 dimension.
        PopupWindow popupWindow = new PopupWindow(Utils.getDisplayMetrics(this).widthPixels
                / 2, getResources().getDimensionPixelSize(R.dimen.space_100));
        popupWindow.setContentView(contentView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // An empty ColorDrawable is transparent but gives the popup a background, which older
        // platform versions need before outside touches and the back key dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        return popupWindow;
    }

    /**
     * 关闭无用的PopupWindow
     */
    protected final void dismissPopwindow(PopupWindow popupWindow) {
        // This is null-safe and does nothing when the popup is not showing, so it can run before
        // the first popup exists.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 显示加载的View
     */
    public void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载的View
     */
    public void dismissLoadingView() {
        // GONE also frees the bar's layout space, unlike the INVISIBLE used for the title buttons.
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * WebAsyncTask加入加载View的显示与隐藏
     */
    public abstract class ModelessWebAsyncTask extends WebAsyncTask {

        /**
         * As an inner class, each task holds its enclosing activity and can reach the loading view
         * methods. It also passes that activity, with false, to WebAsyncTask.
         */
        public ModelessWebAsyncTask() {
            super(BaseSmartLightActivity.this, false);
        }

        @Override
        protected void onPreExecute() {
            // The bar is shown before the parent's pre-execute step and hidden after the parent's
            // post-execute or cancel step, so it spans WebAsyncTask's own work too.
            showLoadingView();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dismissLoadingView();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissLoadingView();
        }

    }

    /**
     * 标题栏右侧的图片将会随着异步进程开始和结束进行旋转与取消旋转
     */
    public abstract class RightBtnRotatingWebAsyncTask extends WebAsyncTask {

        /**
         * The animation is built in the constructor even when rotation is off, so both end paths
         * can always cancel it.
         */
        private Animation animation;

        private boolean enableAnimation;

        public RightBtnRotatingWebAsyncTask(boolean enableAnimation) {
            super(BaseSmartLightActivity.this, false);
            this.animation = Utils.rotateAnimation(getApplicationContext());
            this.enableAnimation = enableAnimation;
        }

        /**
         * By default the right title button rotates.
         */
        public RightBtnRotatingWebAsyncTask() {
            this(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (enableAnimation) {
                mRightBtnInTitleBarImageView.startAnimation(animation);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Both the cancel and the finish path cancel the animation, so the button stops
            // spinning either way.
            animation.cancel();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            animation.cancel();
        }
    }

}
