/*
 * Combines a Slider with a value label and decrement and increment buttons. Slider progress maps
 * to a value as (progress + min) * step, with min and max held in whole steps. Each constructor
 * inflates a layout and then calls loadViews, which finds the child views and registers this
 * object as listener for the buttons and the slider. A button tap moves progress by one. A long
 * press posts a RepeatUpdater that keeps stepping until onTouch sees the finger lift. Progress
 * changes refresh the label and reach the single OnSliderChangeListener unless the silent flag is
 * set.
 */
package tt.butterfly.amicus.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tt.butterfly.amicus.R;

public class SliderWithNumbers extends ConstraintLayout
        implements View.OnClickListener,
                   Slider.OnSliderChangeListener,
                   View.OnLongClickListener,
                   View.OnTouchListener
{
    private boolean vertical = false;
    private boolean centerTick = false;
    private boolean leftRight = false;
    private int centerTickValue = 0;
    /**
     * True only while setValueSilent runs; changeValue and onProgressChanged skip the listener
     * while it is set.
     */
    private boolean silent = false;

    private TextView mLabel;
    private Button mButtonDec;
    private Button mButtonInc;
    private Slider mSeekBar;
    ConstraintLayout mLayout;

    /**
     * Value units per slider tick; min and max below hold whole steps, so the slider runs from 0
     * to max - min.
     */
    private int step;
    private int min;
    private int max;

    /** the value that is shown as 0 */
    private int fakeZero;

    //region long clicks
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Repeat direction for long presses: -1 or 1 while a button is held, 0 once released, which
     * ends the RepeatUpdater chain.
     */
    private int mAutoValue = 0;
    /**
     * Each run posts itself again, so the 0.9 shrink of mAutoSpeed builds up from 500. The repeat
     * stops only when onTouch clears mAutoValue on finger up or cancel.
     */
    class RepeatUpdater implements Runnable{
        /**
         * Delay in milliseconds before the next repeat, going 500, 450, 405, 365 and so on,
         * shrinking only while above 50.
         */
        private int mAutoSpeed = 500;

        public RepeatUpdater(){ }
        public void run() {
            if( mAutoValue != 0){
                changeValue(mAutoValue);
                repeatUpdateHandler.postDelayed(this, mAutoSpeed);
                if (mAutoSpeed > 50) {
                    mAutoSpeed = (int) Math.round(mAutoSpeed * .9);
                }
            }
        }
    }
    //endregion

    public SliderWithNumbers(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.sliderwithnumbers, this);
        // No attributes here, so min, fakeZero and label stay 0 and getValue returns the raw
        // progress.
        step = 1;
        loadViews();
    }
    /**
     * String resource id used as a format for the label text; 0 means the bare number is shown.
     */
    private int label;

    public SliderWithNumbers(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderWithNumbers);
        vertical = a.getBoolean(R.styleable.SliderWithNumbers_swn_vertical, false);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The vertical flag takes precedence, and the tick attribute is read only for horizontal
        // layouts.
        if ( !vertical )
        {
            boolean tick = a.getBoolean(R.styleable.SliderWithNumbers_swn_tick, false);
            if (tick) {
                inflater.inflate(R.layout.sliderwithnumbers_tick, this);
            } else {
                inflater.inflate(R.layout.sliderwithnumbers, this);
            }
        }
        else
        {
            inflater.inflate(R.layout.sliderwithnumbers_vertical, this);
        }
        // Must run before the slider is configured below, since it assigns mSeekBar.
        loadViews();
        label = a.getResourceId(R.styleable.SliderWithNumbers_swn_label, 0);
        step = a.getInt(R.styleable.SliderWithNumbers_swn_step, 1);
        min = a.getInt(R.styleable.SliderWithNumbers_swn_min, 0);
        // Rounded to whole steps: min 8 with step 5 gives 2. A step of 0 throws
        // ArithmeticException.
        min = Math.round((float) min/step);
        max = a.getInt(R.styleable.SliderWithNumbers_swn_max, 0);
        max = Math.round((float) max/step);
        fakeZero = a.getInt(R.styleable.SliderWithNumbers_swn_fake_zero, 0);
        centerTick = a.getBoolean(R.styleable.SliderWithNumbers_swn_center, false);
        centerTickValue = a.getInt(R.styleable.SliderWithNumbers_swn_center_value, 0);
        leftRight = a.getBoolean(R.styleable.SliderWithNumbers_swn_leftright, false);
        int value = a.getInt(R.styleable.SliderWithNumbers_swn_value, 0);
        // Converted to progress the same way: value 20 with step 5 and min 2 gives 4 - 2 = 2.
        value = Math.round((float) value/step) - min;

        mSeekBar.setProgress(value);
        mSeekBar.setMax(max-min);
        mSeekBar.setBaseTick(centerTick);
        mSeekBar.setBaseTickValue(centerTickValue-min, min);

        // Shows the initial value once the slider holds its progress and range.
        setLabel(context);
        if (leftRight) {
            mButtonDec.setText("<");
            mButtonInc.setText(">");
        }
        // release the TypedArray so that it can be reused.
        a.recycle();
    }

    /**
     * Formats getValue() into the label, showing 0 when it equals fakeZero; with progress 3, min 2
     * and step 5 the value is 25.
     */
    private void setLabel(Context context) {
        int value = getValue();
        if (value == fakeZero) {
            value = 0;
        }

        if (label != 0) {
            mLabel.setText(context.getString(label, value));
        } else {
            mLabel.setText(value + "");
        }
    }

    /**
     * Returns 0 until loadViews has set the slider.
     */
    private int getValue() {
        if (mSeekBar == null) {
            return 0;
        } else {
            return (mSeekBar.getProgress() + min) * step;
        }
    }

    /**
     * Snaps to the nearest step: 23 with step 5 and min 2 gives progress round(4.6) - 2 = 3, which
     * reads back as 25.
     */
    public void setValue(int value) {
        if (mSeekBar != null) {
            // Divides by step before subtracting min, as the constructor does.
            mSeekBar.setProgress(Math.round((float) value / step) - min);
        }
    }

    /**
     * set progress without notifying the listener.
     * @param value
     */
    public void setValueSilent(int value) {
        // Set before changing progress so any progress callback raised meanwhile skips the
        // listener; the label is then refreshed directly.
        silent = true;
        if (mSeekBar != null) {
            mSeekBar.setProgress(Math.round((float) value / step) - min);
        }
        setLabel(getContext());
        silent = false;
    }

    /**
     * Replaces the slider's touch listener. On finger down the scroll view is asked not to
     * intercept, so dragging the slider does not scroll; on finger up interception is allowed
     * again. Every event is still passed to the slider's own onTouchEvent and reported as
     * consumed.
     */
    public void fixScrollView(final ScrollView scrollView) {
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });
    }


    /**
     * The ids must exist in whichever layout was inflated. The one-argument constructor inflates
     * the plain horizontal layout.
     */
    private void loadViews() {
        mLabel =  findViewById(R.id.label);
        mButtonDec =  findViewById(R.id.buttonDec);
        mButtonInc =  findViewById(R.id.buttonInc);
        mSeekBar =  findViewById(R.id.seekBar);
        mLayout = findViewById(R.id.sliderLayout);

        // Besides click and long-click listeners, each button gets a touch listener. onTouch only
        // watches for release and returns false, so normal click and long-click detection still
        // runs.
        mButtonInc.setOnClickListener(this);
        mButtonDec.setOnClickListener(this);
        mButtonInc.setOnLongClickListener(this);
        mButtonDec.setOnLongClickListener(this);

        mButtonInc.setOnTouchListener(this);
        mButtonDec.setOnTouchListener(this);

        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Moves progress by delta ticks and ignores moves that would leave 0..getMax(), so at progress
     * equal to max a +1 does nothing. The listener is told the change came from the user.
     */
    private void changeValue(int delta) {
        if ((mSeekBar.getProgress() + delta >= 0) &&
            (mSeekBar.getProgress() + delta <= mSeekBar.getMax()))
        {
            mSeekBar.setProgress(mSeekBar.getProgress() + delta);
            if (listener != null && ! silent) {
                listener.onSliderChanged(this, mSeekBar.getProgress(), getValue(), true);
            }
        }

    }

    @Override
    public void onProgressChanged(Slider seekBar, int progress, boolean fromUser) {
        // The label follows every progress change, silent or not; only the listener is suppressed.
        setLabel(getContext());
        if (listener != null && ! silent) {
            listener.onSliderChanged(this, progress, getValue(), fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(Slider seekBar) {
        // Start and stop of tracking are forwarded even while silent is set.
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }    }

    @Override
    public void onStopTrackingTouch(Slider seekBar) {
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Release or cancel stops the auto-repeat; returning false leaves the event to the button.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            mAutoValue = 0;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // Each long press posts a fresh RepeatUpdater, so its first step runs right away and the
        // delay restarts at 500 ms. Returning true consumes the long click, so onClick does not
        // fire as well.
        if (view == mButtonDec){
            mAutoValue = -1;
            repeatUpdateHandler.post(new RepeatUpdater());
        } else if( view == mButtonInc) {
            mAutoValue = 1;
            repeatUpdateHandler.post(new RepeatUpdater());
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // One tick either way, which changes the value by step.
        if (view == mButtonDec) {
            changeValue(-1);
        } else if (view == mButtonInc) {
            changeValue(1);
        }
    }

    /**
     * Holds one listener; a later call replaces it and null turns notifications off.
     */
    public void setOnChangeListener(OnSliderChangeListener listener) {
        this.listener = listener;
    }
    private OnSliderChangeListener listener = null;

    public interface OnSliderChangeListener {
        /**
         * progess is the raw slider position; value is the scaled (progress + min) * step.
         */
        void onSliderChanged(SliderWithNumbers slider, int progess, int value, boolean fromuser);
        void onStartTrackingTouch(SliderWithNumbers seekBar);
        void onStopTrackingTouch(SliderWithNumbers seekBar);
    }

    /**
     * Takes raw slider progress, bypassing the step and min conversion used by setValue.
     */
    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

}
