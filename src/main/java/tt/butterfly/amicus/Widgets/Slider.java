/*
 * Implements a slider that runs vertically when the view is taller than wide and horizontally
 * otherwise. Touches are mapped to an integer progress from 0 to max, and onDraw renders a bar,
 * optional dots, an optional full-opacity progress track, a labelled base tick and a thumb
 * drawable. onSizeChanged caches the size and padding that isVertical, the hit tests, the touch
 * mapping and the drawing all read, so these rely on it having run. A listener hears about
 * progress changes, with a flag for user origin, and about the start and end of tracking.
 */
package tt.butterfly.amicus.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import tt.butterfly.amicus.R;

public class Slider extends View {

    private int mWidth;
    private int mHeight;
    private int mContentWidth, mContentHeight;
    /**
     * Ratio of the screen's densityDpi to a base density from resources. It scales the bar's
     * stroke width.
     */
    private float mScale = 1;
    private Paint mBackPaint;
    private Paint mTextPaint;
    private Paint mTickPaint;
    private Drawable mThumb;
    /**
     * Half the thumb's intrinsic width. The integer division happens before widening to float, so
     * a width of 25 gives 12.
     */
    private float mThumbRadius;
    private boolean mTicks = true;
    private boolean mBaseTick = true;
    /**
     * Position of the base tick on the 0..max scale.
     */
    private int mBaseTickValue = 50;
    /**
     * Added only to the base tick's label text, never to its position.
     */
    private int mBaseTickOffset = 0;
    private boolean mProgressTrack = false;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private float mDownMotionX;
    private float mDownMotionY;
    /**
     * How far a finger must move across the bar, from a touch that started off it, before a drag
     * begins.
     */
    private int mScaledTouchSlop;
    private boolean mIsDragging;
    /**
     * Assigning this field directly skips the redraw and the listener call that setProgress
     * performs.
     */
    public int progress = 0;
    public int max = 100;

    private OnSliderChangeListener changeListener = null;

    /**
     * fromUser is true when the change comes from touch tracking and false when it comes from
     * setProgress.
     */
    interface OnSliderChangeListener {
        void onProgressChanged(Slider seakBar, int progress, boolean fromUser);

        void onStartTrackingTouch(Slider seakBar);

        void onStopTrackingTouch(Slider seakBar);
    }

    public Slider(Context context) {
        super(context);
        init(context, null);
    }

    public Slider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Slider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public Slider(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Slider);
        LayoutInflater.from(context);

        mTicks = a.getBoolean(R.styleable.Slider_ticks, mTicks);
        mBaseTick = a.getBoolean(R.styleable.Slider_baseTick, mBaseTick);
        mBaseTickValue = a.getInt(R.styleable.Slider_baseTickValue, mBaseTickValue);
        max = a.getInt(R.styleable.Slider_max, max);
        progress = a.getInt(R.styleable.Slider_progress, progress);
        mProgressTrack = a.getBoolean(R.styleable.Slider_progressTrack, false);

        // If densityDpi is twice the base value, mScale is 2 and the stroke below is 8 px.
        mScale = (float) getResources().getDisplayMetrics().densityDpi / getResources().getInteger(R.integer.base_density);
        mBackPaint = new Paint();
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(4 * mScale);
        mBackPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        // The bar is faint at alpha 50. onDraw raises the alpha to 255 for the progress track and
        // then sets it back to this value.
        mBackPaint.setAlpha(50);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(24);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTickPaint = new Paint();
        mTickPaint.setStyle(Paint.Style.FILL);
        mTickPaint.setColor(Color.BLACK);
        mThumb = ContextCompat.getDrawable(getContext(), R.drawable.seekbar_thumb);
        mThumbRadius = mThumb.getIntrinsicWidth() / 2;

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Platform touch slop in pixels for this display.
        mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        a.recycle();
    }

    /**
     * Before the first onSizeChanged both sizes are 0, so the slider reports horizontal.
     */
    public boolean isVertical() {
        return mWidth < mHeight;
    }

    /**
     * Stops parent views, such as scrolling containers, from taking over the rest of this gesture.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Not clamped to 0..max. The listener is called with fromUser false even when the value is
     * unchanged.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        if (changeListener != null) {
            changeListener.onProgressChanged(this, this.progress, false);
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Drawing and touch mapping divide by max, so it must stay positive. Progress is not adjusted
     * to fit the new range.
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setBaseTick(boolean baseTick) {
        this.mBaseTick = baseTick;
    }

    /**
     * Clearing the offset makes the label show the tick's own value.
     */
    public void setBaseTickValue(int baseTickValue) {
        this.mBaseTickValue = baseTickValue;
        this.mBaseTickOffset = 0;
    }

    /**
     * With value 50 and offset -50 at max 100, the tick sits at the middle of the bar and its
     * label reads "0".
     */
    public void setBaseTickValue(int baseTickValue, int baseTickOffset) {
        this.mBaseTickValue = baseTickValue;
        this.mBaseTickOffset = baseTickOffset;
    }

    public void setOnSeekBarChangeListener(OnSliderChangeListener listener) {
        changeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Content sizes below exclude padding and are the lengths along which progress is mapped.
        mWidth = w;
        mHeight = h;

        mPaddingLeft = getPaddingLeft();
        mPaddingTop = getPaddingTop();
        mPaddingRight = getPaddingRight();
        mPaddingBottom = getPaddingBottom();

        mContentWidth = mWidth - mPaddingLeft - mPaddingRight;
        mContentHeight = mHeight - mPaddingTop - mPaddingBottom;
    }

    void onStartTrackingTouch() {
        mIsDragging = true;

        if (changeListener != null) {
            changeListener.onStartTrackingTouch(this);
        }
    }

    void onStopTrackingTouch() {
        mIsDragging = false;

        if (changeListener != null) {
            changeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Compares the touch position along the bar with the thumb centre, using integer arithmetic.
     * For a vertical slider with max 100, progress 30 and content height 200, the thumb sits at
     * y=140 and a hit needs a distance under 2×radius. The horizontal test also accepts a distance
     * exactly equal to it.
     */
    private boolean isOnThumb(MotionEvent event) {
        if (isVertical()) {
            float y = event.getY() - mPaddingTop;
            if (Math.abs(y - (max - progress) * mContentHeight / max) < 2 * mThumbRadius) {
                return true;
            }
        } else if (Math.abs(event.getX() - mPaddingLeft - progress * mContentWidth / max) <= 2 * mThumbRadius) {
            return true;
        }
        return false;
    }

    /**
     * Accepts touches within a band of 2×radius on either side of the bar's centre line, and
     * inside the content length along the bar.
     */
    private boolean isOnBar(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (isVertical()) {
            if (Math.abs(x - mPaddingLeft - mContentWidth / 2) < 2 * mThumbRadius &&
                    y > mPaddingTop && y < mPaddingTop + mContentHeight) {
                return true;
            }
        } else {
            if (x >= mPaddingLeft && x <= mPaddingLeft + mContentWidth &&
                    Math.abs(y - mPaddingTop - mContentHeight / 2) < 2 * mThumbRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the touch coordinate linearly to progress. Horizontally, a content width of 300 with
     * max 100 and x-padding of 150 gives 50. Vertically the scale is inverted, so the top is max.
     * Out-of-range results are clamped, and the listener is told only when the value actually
     * changes.
     */
    private void trackTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        int progress;
        if (isVertical()) {
            progress = max - Math.round((y - mPaddingTop) * max / mContentHeight);
        } else {
            progress = Math.round((x - mPaddingLeft) * max / mContentWidth);
        }

        if (progress < 0) {
            progress = 0;
        } else if (progress > max) {
            progress = max;
        }

        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
            if (changeListener != null) {
                changeListener.onProgressChanged(this, this.progress, true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // Masking drops the pointer index bits, so secondary-pointer actions match none of these
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = event.getX();
                mDownMotionY = event.getY();

                // A down touch off the bar only records its start point. The method still returns
                // true, so later events of the gesture still arrive here.
                if (isOnBar(event)) {
                    setPressed(true);

                    onStartTrackingTouch();
                    trackTouchEvent(event);

                    attemptClaimDrag();

                    // The default View touch handling runs only for presses on the bar away from
                    // the thumb.
                    if (!isOnThumb(event)) {
                        super.onTouchEvent(event);
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    trackTouchEvent(event);
                } else {
                    // A vertical slider starts dragging on sideways movement, and a horizontal one
                    // on vertical movement, once the distance from the down point exceeds the
                    // slop.
                    if ((isVertical() && Math.abs(event.getX() - mDownMotionX) > mScaledTouchSlop) ||
                            (!isVertical() && Math.abs(event.getY() - mDownMotionY) > mScaledTouchSlop)) {
                        setPressed(true);
                        invalidate();

                        onStartTrackingTouch();
                        trackTouchEvent(event);

                        attemptClaimDrag();
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // A release without a drag still reports a full start, track and stop sequence,
                // moving progress to the release point even if the touch began off the bar.
                if (mIsDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }

                invalidate();
                break;

            // A cancel leaves progress at its last tracked value.
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }

                invalidate();
                break;
        }

        return true;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The bar, dots and track are drawn in content coordinates. The canvas is restored before
        // the base tick, which adds padding itself.
        canvas.save();

        canvas.translate(mPaddingLeft, mPaddingTop);

        // draw bar
        if (isVertical()) {
            canvas.drawLine(mContentWidth / 2f, 0, mContentWidth / 2f, mContentHeight, mBackPaint);
        } else {
            canvas.drawLine(0, mContentHeight / 2f, mContentWidth, mContentHeight / 2f, mBackPaint);
        }

        // draw ticks on the bar
        if (mTicks) {
            // Draws max + 1 dots, one per integer step, so max 10 gives 11 dots. Positions use
            // integer division.
            for (int i = 0; i <= max; i++) {
                if (isVertical()) {
                    canvas.drawCircle(mContentWidth / 2f, mContentHeight * i / max, 2, mTickPaint);
                } else {
                    canvas.drawCircle(mContentWidth * i / max, mContentHeight / 2f, 2, mTickPaint);
                }
            }
        }

        // draw progress track at full opacity
        if (mProgressTrack) {
            mBackPaint.setAlpha(255);
            if (isVertical()) {
                canvas.drawLine(mContentWidth / 2f, (max - progress) * mContentHeight / max,
                        mContentWidth / 2f, mContentHeight, mBackPaint);
            } else {
                canvas.drawLine(0, mContentHeight / 2f, progress * mContentWidth / max,
                        mContentHeight / 2f, mBackPaint);
            }
            mBackPaint.setAlpha(50);

        }

        canvas.restore();


        // draw base tick and its value
        if (mBaseTick) {
            // Vertically, the tick is a line across the bar as long as the thumb's height, with a
            // right-aligned label just left of it. The descent nudges the label's baseline below
            // the line.
            if (isVertical()) {
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawLine(
                        mPaddingLeft + (mContentWidth - mThumb.getIntrinsicHeight()) / 2f,
                        mPaddingTop + (max - mBaseTickValue) * mContentHeight / max,
                        mPaddingLeft + (mContentWidth + mThumb.getIntrinsicHeight()) / 2f,
                        mPaddingTop + (max - mBaseTickValue) * mContentHeight / max, mBackPaint);
                canvas.drawText("" + (mBaseTickValue + mBaseTickOffset),
                        mPaddingLeft + (mContentWidth - mThumb.getIntrinsicHeight()) / 2f - 4f,
                        mPaddingTop + (max - mBaseTickValue) * mContentHeight / max +
                                mTextPaint.descent(), mTextPaint);
            } else {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawLine(
                        mPaddingLeft + mBaseTickValue * mContentWidth / max,
                        mPaddingTop + (mContentHeight - mThumb.getIntrinsicHeight()) / 2f,
                        mPaddingLeft + mBaseTickValue * mContentWidth / max,
                        mPaddingTop + (mContentHeight + mThumb.getIntrinsicHeight()) / 2f,
                        mBackPaint);
                // Horizontally, the label is centred over the tick, with its top at the top of the
                // view and ignoring padding.
                canvas.drawText("" + (mBaseTickValue + mBaseTickOffset),
                        mPaddingLeft + mBaseTickValue * mContentWidth / max,
                        -mTextPaint.ascent(), mTextPaint);
            }
        }

        // draw thumb
        canvas.save();
        if (mThumb != null) {
            if (isVertical()) {
                // The translation centres the thumb on the bar and shifts it back by half its
                // height. The bounds then offset it along the bar by the progress position, so its
                // centre lands on that position.
                canvas.translate(mPaddingLeft + (mContentWidth - mThumb.getIntrinsicWidth()) / 2f,
                        mPaddingTop - mThumb.getIntrinsicHeight() / 2f);
                mThumb.setBounds(0, (max - progress) * mContentHeight / max, 0 + mThumb.getIntrinsicWidth(), (max - progress) * mContentHeight / max + mThumb.getIntrinsicHeight());
            } else {
                // The vertical offset here plus the bounds' top of mPaddingTop centres the thumb
                // across the content height.
                canvas.translate(mPaddingLeft - mThumb.getIntrinsicWidth() / 2f,
                        (mContentHeight - mThumb.getIntrinsicHeight()) / 2f);
                mThumb.setBounds(progress * mContentWidth / max, mPaddingTop, progress * mContentWidth / max + mThumb.getIntrinsicWidth(), mPaddingTop + mThumb.getIntrinsicHeight());
            }

            mThumb.draw(canvas);
        }
        canvas.restore();

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both defaults start at the thumb's minimum height. The longer side of the incoming specs
        // gets five times that, so a 40 px thumb in a taller spec defaults to 40 wide and 200
        // high.
        int defaultSize = mThumb.getMinimumHeight();
        int defaultSizeElong = mThumb.getMinimumHeight();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSize < heightSize)
            defaultSize *= 5;
        else
            defaultSizeElong *= 5;

        int width;
        int height;
        // Standard spec handling: take EXACTLY sizes, cap the default by AT_MOST sizes, and use
        // the default when UNSPECIFIED.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(defaultSizeElong, widthSize);
        } else {
            width = defaultSizeElong;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(defaultSize, heightSize);
        } else {
            height = defaultSize;
        }

        setMeasuredDimension(width, height);
    }
}
