/*
 * A circular color picker view. Each measure pass rebuilds a scaled pointer bitmap and an
 * offscreen bitmap of a sweep-gradient ring, and the picker reads colors from that bitmap. Each
 * draw paints layered circles and rotates the pointer to mDegree. It also fills the center disc
 * with the ring color sampled at that angle. Touches on the ring set mDegree and invalidate the
 * view. The following draw reports start, changing (at most every 100 ms) or stop to the listener,
 * according to the bits in mFlag. positionColor queues a color that the next draw turns into the
 * closest ring angle.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.utils.Transformer;

public class RingColorPicker extends View {

    /**
     * Fraction of mRadius used as the filled core radius, and also the inner limit for accepted
     * touches.
     */
    private static final float INNER_GRAY_CIRCLE_RATE = 0.43f;

    /**
     * Fraction of mDiameter added to the left padding to give the pointer bitmap's unrotated x
     * position.
     */
    private static final float COLOR_POINTER_RATE = 0.315f;

    private static final float COLOR_INDOCATOR_CIRCLE_RATE = 0.25f;

    /**
     * Colors are sampled on a circle of this fraction of mRadius. With mRadius 200 that is 150 px
     * from the center.
     */
    private static final float COLOR_POINTER_SAMLL_POINT_RATE = 0.75f;

    /**
     * Fraction of mRadius added to the outer band's stroke width and to the inset before the
     * visible ring.
     */
    private static final float OUTER_BACKGROUND_GAP = 0.03f;

    private Bitmap mColorPickerOriginalBitmap;

    private int mColorPickerBitmapOriginalWidht;

    private int mColorPickerBitmapOriginalHeight;

    private float mColorPointerScale;

    private Bitmap mColorPointerBitmap;

    private float mColorPointerBitmapX;

    private float mColorPointerBitmapY;

    private boolean mEnabled = true;

    private Paint mGrayPaint;

    private Paint mPaint;

    private Paint mSweepGradientPaint;

    private int mBackgroudColor = Color.parseColor("#4c4847");

    private Shader mSweepGradient;

    /**
     * Angle in degrees, measured clockwise on screen from the positive x axis because screen y
     * grows downward.
     */
    private float mDegree;

    private int mCenterX;

    private int mCenterY;

    /**
     * 取色环的实际的像素大小
     */
    private int mDiameter;

    private int mRadius;

    private int mSize;

    /**
     * 取色圆环的半径
     */
    private int mColorPointerRadius;

    private int mColor;

    private OnColorChangedListener mOnColorChangedListener;

    /**
     * Offscreen copy of the ring, the same size as the view and with the same center. It is only
     * sampled with getPixel and is never drawn to the screen.
     */
    private Bitmap mColorRingBitmap;

    private static final int FLAG_COLOR_CHANGE_STARTED = 1;

    private static final int FLAG_COLOR_CHANGING = 4;

    private static final int FLAG_COLOR_CHANGE_STOPED = 8;

    private static final int FLAG_COLOR_CHANGE_STARTED_NOTIFIED = 16;

    /**
     * Integer.MIN_VALUE means no color is waiting. positionColor stores a color here and onDraw
     * consumes it.
     */
    private int mColorPosition = Integer.MIN_VALUE;

    /**
     * Holds FLAG_ bits. ACTION_DOWN replaces the whole value, MOVE and UP OR in their bits, and
     * onColorChange sets it back to 0 after reporting a stop.
     */
    private int mFlag;

    /**
     * Time of the last start or changing callback, used to space changing callbacks at least 100
     * ms apart.
     */
    private long mLastTouchTime;

    private long mCurrentTouchTime;

    public RingColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        prepare(context, attrs);
    }

    public static interface OnColorChangedListener {

        void onColorChangeStart(int color);

        void onColorChanging(int color);

        void onColorChangeStop(int color);

    }

    public void setOnColorChangedListener(
            OnColorChangedListener onColorChangedListener) {
        mOnColorChangedListener = onColorChangedListener;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Only records the color and schedules a draw. The angle is resolved in onDraw, where the ring
     * bitmap exists. Returns the argument unchanged.
     */
    public int positionColor(int color) {
        mColorPosition = color;
        invalidate();
        return color;
    }

    public float getDegree() {
        return mDegree;
    }

    /**
     * Does not invalidate, so the new angle appears only on the next draw.
     */
    public void setDegree(float degree) {
        mDegree = degree;
    }

    public RingColorPicker(Context context) {
        this(context, null);
    }

    public RingColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void prepare(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs,
                    R.styleable.RingColorPicker);

            mEnabled = array.getBoolean(R.styleable.RingColorPicker_android_enabled, true);

            mBackgroudColor = array.getColor(R.styleable.RingColorPicker_android_background, Color.parseColor("#4c4847"));

            array.recycle();
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without building a bitmap. init scales
        // these sizes by mColorPointerScale.
        opts.inJustDecodeBounds = true;

        BitmapFactory
                .decodeResource(getResources(), R.drawable.color_picker_ring_pointer, opts);

        mColorPickerBitmapOriginalWidht = opts.outWidth;
        mColorPickerBitmapOriginalHeight = opts.outHeight;

        mColorPickerOriginalBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.color_picker_ring_pointer);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mGrayPaint.setColor(mBackgroudColor);

        mSweepGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setLongClickable(true);
        setClickable(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The view is square, and its side is the smaller spec size regardless of mode. For
        // example, specs of 600 and 400 give 400 × 400.
        mSize = caculateBounds(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(mSize, mSize);

        // Rebuilds the bitmaps on every measure pass that leaves a positive size after padding,
        // because createScaledBitmap and createBitmap reject zero or negative dimensions.
        if (caculateDiameter(mSize) > 0) {
            init();
        }
    }

    private void init() {

        mDiameter = caculateDiameter(mSize);

        mRadius = mDiameter / 2;

        mColorPointerRadius = (int) (mRadius * COLOR_POINTER_SAMLL_POINT_RATE);

        mCenterX = getPaddingLeft() + mRadius;

        mCenterY = getPaddingTop() + mRadius;

        // Pointer art is sized for a 400 px ring. A 400 px diameter keeps the decoded size, and an
        // 800 px diameter doubles it.
        mColorPointerScale = mDiameter * 1.0f / 400;

        if (mColorPointerBitmap != null) {
            // init runs on every qualifying measure pass, so the previous bitmaps are recycled
            // before they are replaced.
            mColorPointerBitmap.recycle();
        }

        mColorPointerBitmap = Bitmap
                .createScaledBitmap(
                        mColorPickerOriginalBitmap,
                        (int) (mColorPickerBitmapOriginalWidht * mColorPointerScale),
                        (int) (mColorPickerBitmapOriginalHeight * mColorPointerScale),
                        true);

        // With null positions the stops are spaced evenly. The sweep starts at the positive x axis
        // and runs clockwise on screen, the same convention as caculatePosition, so angle i reads
        // gradient position i/360.
        mSweepGradient = new SweepGradient(mCenterX, mCenterY, new int[] {
                Color.parseColor("#ff0101"), Color.parseColor("#ff01f9"),
                Color.parseColor("#0303ff"), Color.parseColor("#01f1fe"),
                Color.parseColor("#2cfd01"), Color.parseColor("#fef303"),
                Color.parseColor("#ff0202") }, null);
        mSweepGradientPaint.setShader(mSweepGradient);

        // The stroke is 0.6 × mRadius, centered on 0.7 × mRadius, so the bitmap ring covers 0.4R
        // to 1.0R. The 0.75R sampling circle falls inside that band.
        mSweepGradientPaint.setStrokeWidth((int) (mRadius * 0.6));

        mSweepGradientPaint.setStyle(Paint.Style.STROKE);

        // At 0° the pointer's left edge sits 0.63 × mRadius from the left padding, which is 0.37 ×
        // mRadius left of center. It is centered vertically on mCenterY, and onDraw rotates it
        // about the center.
        mColorPointerBitmapX = getPaddingLeft() + mDiameter * COLOR_POINTER_RATE;
        mColorPointerBitmapY = getPaddingTop() + mRadius
                - mColorPickerBitmapOriginalHeight * mColorPointerScale * 0.5f;

        if (mColorRingBitmap != null) {
            mColorRingBitmap.recycle();
        }

        mColorRingBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mColorRingBitmap);
        canvas.drawCircle(mCenterX,
                mCenterY,
                mRadius - mSweepGradientPaint.getStrokeWidth() * 0.5f,
                mSweepGradientPaint);

    }

    private int caculateBounds(int widthMeasureSpec, int heightMeasureSpec) {

        int avaliableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int avaliableHeight = MeasureSpec.getSize(heightMeasureSpec);

        return Math.min(avaliableWidth, avaliableHeight);

    }

    /**
     * Example: a size of 400 with 20 px left and right padding and 10 px top and bottom padding
     * gives min(360, 380) = 360.
     */
    private int caculateDiameter(int boundLength) {
        // 取得剔除Padding之后的实际宽度
        return Math.min(boundLength - getPaddingLeft() - getPaddingRight(),
                boundLength - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a measure pass has left room for the ring.
        if (mColorRingBitmap == null) {
            return;
        }
        // 所有的绘制顺序按照由外到内一层层盖上去
        float gap = 0.0f;

        // A 10 px black outline, inset by half its width so its outer edge touches the ring's
        // bounds.
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(mCenterX, mCenterY,
                mRadius - mPaint.getStrokeWidth() * 0.5f, mPaint);
        gap += 3.0f;

        mPaint.setColor(mBackgroudColor);

        if (mColorPosition != Integer.MIN_VALUE) {
            // The color is resolved here because that needs the ring bitmap. Resetting the
            // sentinel makes the lookup run only once per positionColor call.
            mDegree = caculateDegree(mColorPosition);
            mColorPosition = Integer.MIN_VALUE;
        }

        if (mEnabled) {

            mPaint.setStrokeWidth(10 + mRadius * OUTER_BACKGROUND_GAP);

            // 画圆
            canvas.drawCircle(mCenterX, mCenterY, mRadius - gap - mPaint.getStrokeWidth() * 0.5f, mPaint);
            gap += mRadius * OUTER_BACKGROUND_GAP;
            canvas.drawCircle(mCenterX, mCenterY, mRadius - gap - mSweepGradientPaint.getStrokeWidth() * 0.5f, mSweepGradientPaint);

            // 画最中间的两个实心圆，一个为灰色圆用来挡住颜色环的颜色，另一个用于表示被选择的颜色
            // 画灰色圆
            mPaint.setStyle(Paint.Style.FILL);

            // Filled with the background color at 0.43R, covering the inner edge of the ring.
            // isValidTouch rejects touches inside this radius.
            canvas.drawCircle(mCenterX, mCenterY, mRadius * INNER_GRAY_CIRCLE_RATE, mPaint);

            // 再畫出中間被選中的顏色
            mColor = calculateColor((int) mDegree);
            mPaint.setColor(mColor);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * COLOR_INDOCATOR_CIRCLE_RATE, mPaint);
        } else {
            // When disabled, a filled background disc covers the ring area, and mColor keeps its
            // last value.
            mPaint.setStyle(Paint.Style.FILL);
            // 画圆
            canvas.drawCircle(mCenterX, mCenterY, mRadius - gap - mPaint.getStrokeWidth() * 0.5f, mPaint);
        }

        // save and restore confine the rotation to the pointer bitmap.
        canvas.save();

        canvas.rotate(mDegree, mCenterX, mCenterY);

        // 画颜色选择指针所在的Bitmap
        canvas.drawBitmap(mColorPointerBitmap, mColorPointerBitmapX,
                mColorPointerBitmapY, mPaint);

        canvas.restore();

        if (mEnabled) {
            // Listener callbacks come from drawing rather than from touch handling. They therefore
            // run after the invalidate a touch causes, with the freshly sampled color.
            onColorChange(mColor);
        }

    }

    private int calculateColor(int degree) {
        int[] position = caculatePosition(mCenterX, mCenterY,
                mColorPointerRadius, degree);
        return mColorRingBitmap.getPixel(position[0], position[1]);
    }

    /**
     * Example: center (200, 200), radius 150 and 90° give (200, 350), directly below the center
     * because y grows downward.
     */
    private int[] caculatePosition(int centerX, int centerY, float radius,
                                   int degree) {
        int[] positon = new int[2];
        positon[0] = (int) (centerX + radius
                * Math.cos(degree * Math.PI / 180));
        positon[1] = (int) (centerY + radius
                * Math.sin(degree * Math.PI / 180));
        return positon;
    }

    /**
     * Returns 0 to 360 by picking the quadrant and adding that quadrant's base angle. For example,
     * with center (200, 200), a touch at (300, 200) gives 0, and a touch at (200, 300) takes the
     * second branch, giving 90 + atan(0/100) = 90.
     */
    private float caculateDegree(float centerX, float centerY, float x, float y) {

        // 开始计算中心Pivot点和触摸点x,y之间的夹角，用以确定触摸点x,y和中心点形成的直线与跟水平夹角。
        // 第一象限
        if (x > centerX && y >= centerY) {
            return (float) Math.toDegrees(Math.atan((y - centerY)
                    / (x - centerX)));
        }
        // 第二象限
        else if (x <= centerX && y >= centerY) {
            return 90 + (float) Math.toDegrees(Math.atan((centerX - x)
                    / (y - centerY)));
        }
        // 第三象限
        else if (x <= centerX && y < centerY) {
            return 180 + (float) Math.toDegrees(Math.atan((centerY - y)
                    / (centerX - x)));
        }
        // 第四象限
        else {
            return 270 + (float) Math.toDegrees(Math.atan((x - centerX)
                    / (centerY - y)));
        }
    }

    /**
     * Checks all 360 whole-degree angles and keeps the sample closest to the target after both
     * pass through the same brightness scaling. Only a strictly smaller gap replaces the best
     * match, so ties keep the lowest angle.
     */
    private float caculateDegree(int color) {
        color = Transformer.scaleColorWithBrightness(color, 100);
        int degree = 0;
        double gap = Double.MAX_VALUE;
        for (int i = 0; i < 360; i++) {
            int[] position = caculatePosition(mCenterX, mCenterY,
                    mColorPointerRadius, i);
            int colorTemp = mColorRingBitmap.getPixel(position[0], position[1]);
            colorTemp = Transformer.scaleColorWithBrightness(colorTemp, 100);
            double gapTemp = caculateColorGap(colorTemp, color);
            if (gapTemp < gap) {
                degree = i;
                gap = gapTemp;
            }
        }
        return degree;
    }

    /**
     * Squared RGB distance with alpha ignored. The square root is left out because values are only
     * compared. Example: (255, 0, 0) against (250, 10, 0) gives 25 + 100 + 0 = 125.
     */
    private double caculateColorGap(int color1, int color2) {
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);
        return Math.pow(r1 - r2, 2) + Math.pow(g1 - g2, 2)
                + Math.pow(b1 - b2, 2);
    }

    private boolean isValidTouch(float x, float y) {
        double distance = Math.sqrt(Math.pow(x - mCenterX, 2)
                + Math.pow(y - mCenterY, 2));

        // 注意，同时也要确保被按到的点不是灰色区域
        distance /= mRadius;

        // Accepts distances from 0.43R to R, which means the ring and outer band but not the core.
        // With mRadius 200 that is 86 to 200 px.
        return (distance >= INNER_GRAY_CIRCLE_RATE && distance <= 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mEnabled) {

            if (isValidTouch(event.getX(), event.getY())) {
                // getAction is not masked, so secondary-pointer actions that carry index bits fall
                // to the default case.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // DOWN replaces the flags, clearing STARTED_NOTIFIED and any bits left
                        // from an earlier gesture.
                        mFlag = FLAG_COLOR_CHANGE_STARTED;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mFlag |= FLAG_COLOR_CHANGING;
                        break;
                    case MotionEvent.ACTION_UP:
                        mFlag |= FLAG_COLOR_CHANGE_STOPED;
                        break;
                    default:
                        break;
                }
                // The angle follows the finger only after a DOWN inside the ring. A MOVE after a
                // finished gesture only sets CHANGING and leaves mDegree unchanged.
                if ((mFlag & FLAG_COLOR_CHANGE_STARTED) == FLAG_COLOR_CHANGE_STARTED) {
                    mDegree = caculateDegree(mCenterX, mCenterY, event.getX(), event.getY());
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Releasing outside the ring still ends a started gesture. The pointer moves to
                // the release direction, and the next draw reports the stop.
                if ((mFlag & FLAG_COLOR_CHANGE_STARTED) == FLAG_COLOR_CHANGE_STARTED) {
                    mFlag |= FLAG_COLOR_CHANGE_STOPED;
                    mDegree = caculateDegree(mCenterX, mCenterY, event.getX(), event.getY());
                    invalidate();
                }
            }

        }

        // Always consumes the event, even when disabled, so the rest of the gesture keeps coming
        // to this view.
        return true;
    }

    private void onColorChange(int color) {

        // Typical sequence: DOWN sets flags to 1, and the first draw reports start and sets them
        // to 17. MOVE makes them 21, so later draws take the changing branch. UP adds 8, and the
        // next draw reports stop and clears the flags.
        if (((mFlag & FLAG_COLOR_CHANGE_STARTED) == FLAG_COLOR_CHANGE_STARTED)
                && ((mFlag & FLAG_COLOR_CHANGE_STARTED_NOTIFIED) == 0)) {

            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.onColorChangeStart(color);
                // 防止重复通知
                mFlag |= FLAG_COLOR_CHANGE_STARTED_NOTIFIED;
            }

            // Start resets the throttle clock, so the first changing callback comes at least 100
            // ms after the start.
            mLastTouchTime = System.currentTimeMillis();

        } else if ((mFlag & FLAG_COLOR_CHANGE_STOPED) == FLAG_COLOR_CHANGE_STOPED) {
            mFlag = 0;
            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.onColorChangeStop(color);
            }
        } else if ((mFlag & FLAG_COLOR_CHANGING) == FLAG_COLOR_CHANGING) {

            mCurrentTouchTime = System.currentTimeMillis();

            // Example: with the last callback at 1000 ms, draws at 1050 and 1120 produce one
            // callback, at 1120, which becomes the new reference time.
            if (mCurrentTouchTime >= mLastTouchTime + 100) {

                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChanging(color);
                    mLastTouchTime = mCurrentTouchTime;
                }
            }
        }

    }

    @Override
    public void setBackgroundResource(int resid) {
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only stores the color used for the background layers on later draws, and does not
        // invalidate.
        mBackgroudColor = color;
    }

    /**
     * Base View setBackground routes through setBackgroundDrawable, so an android:background
     * applied by the View constructor ends here. The attribute takes effect only as the color read
     * in prepare.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // mEnabled mirrors the enabled state for isEnabled, onDraw and onTouchEvent. When it is
        // false, touches change nothing.
        mEnabled = enabled;
        invalidate();
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

}
