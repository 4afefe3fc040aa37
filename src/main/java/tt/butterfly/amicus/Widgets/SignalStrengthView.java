/*
 * Draws a signal-strength indicator: a light grey right triangle, with a dark grey triangle on top
 * whose size grows with the current strength, and a text label to its right. setSignalStrength
 * turns an int into a fraction from 0 upward and into a label, and onDraw reads both fields.
 * setSignalStrength does not request a redraw itself, so the new value appears only at the next
 * draw.
 */
package tt.butterfly.amicus.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class SignalStrengthView extends View {

    /**
     * Fraction of the triangle to fill. Negative inputs map to one of six steps from 0 to 1.
     * Non-negative inputs are divided by 100 and not clamped, so 150 gives 1.5.
     */
    private float signalStrength = 0;
    /**
     * Text drawn beside the triangle: the raw negative number, or the value with a percent sign.
     */
    private String signalStr = "0";
    SignalStrengthListener listener = null;


    Paint background;
    Paint signal;


    public SignalStrengthView(Context context) {
        super(context);
        init();
    }

    public SignalStrengthView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalStrengthView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SignalStrengthView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        background = new Paint();
        background.setColor(Color.LTGRAY);
        background.setStyle(Paint.Style.FILL_AND_STROKE);

        signal = new Paint();
        signal.setColor(Color.DKGRAY);
        signal.setStyle(Paint.Style.FILL);

        // Converts 14 density-independent pixels to pixels, so a density of 2 gives 28. The cast
        // below drops any fraction.
        float scaledSizeInPixels = 14 * getContext().getResources().getDisplayMetrics().density;
        signal.setTextSize((int)scaledSizeInPixels);
        signal.setAntiAlias(true);
        signal.setFakeBoldText(true);
    }

    /**
     * Negative values fall into thresholds. For example, -78 is above -80 but at or below -75, so
     * the fraction is 0.4 and the label is "-78". A value of 0 or more is read as a percentage: 50
     * gives 0.5 and "50%".
     */
    public void setSignalStrength(int signalStrength) {
        if(signalStrength < 0) {
            if (signalStrength <= -90)
                this.signalStrength = 0;
            else if (signalStrength <= -80)
                this.signalStrength = 0.2f;
            else if (signalStrength <= -75)
                this.signalStrength = 0.4f;
            else if (signalStrength <= -70)
                this.signalStrength = 0.6f;
            else if (signalStrength <= -67)
                this.signalStrength = 0.8f;
            else
                this.signalStrength = 1;
            signalStr = "" + signalStrength;
        } else {
            this.signalStrength = signalStrength / 100f;
            signalStr = signalStrength + "%";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft(),
            paddingTop = getPaddingTop(),
            paddingRight = getPaddingRight(),
            paddingBottom = getPaddingBottom(),
            width = getWidth(),
            height = getHeight();

        // The padded height sets both legs of the triangle. The view's width and right padding do
        // not affect its size.
        int size = height - paddingTop - paddingBottom;
        canvas.translate(paddingLeft, paddingTop);

        Path path = new Path();

        path.moveTo(0, size);
        path.lineTo(size, size);
        path.lineTo(size, 0);
        path.close();
        canvas.drawPath(path, background);
        path.rewind();

        // The inner triangle is the outer one scaled from the bottom-left corner, so its slope
        // lies along the outer hypotenuse. With size 100 and fraction 0.4, its corners are
        // (0,100), (40,100) and (40,60).
        path.moveTo(0, size);
        path.lineTo(signalStrength*size, size);
        path.lineTo(signalStrength*size, (1-signalStrength)*size);
        path.close();
        canvas.drawPath(path, signal);

        // The label starts 8 px right of the triangle. Raising the baseline by the font descent
        // keeps descenders level with the triangle's bottom edge.
        canvas.drawText("" + signalStr, size + 8, size - signal.getFontMetrics().descent, signal);


    }
}
