// A stand-in for the segmented control library's widget: a row of segments, one selected at a time.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener;
import tt.butterfly.amicus.R;

public class SegmentedControl extends LinearLayout {
    private final ArrayList<OnSegmentSelectedListener> listeners = new ArrayList<>();
    private int selected = -1;

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
        CharSequence[] segments = a.getTextArray(R.styleable.SegmentedControl_segments);
        a.recycle();
        for (int i = 0; segments != null && i < segments.length; i++) {
            final int position = i;
            TextView segment = new TextView(context);
            segment.setText(segments[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(0, 24, 0, 24);
            segment.setAlpha(0.5f);
            segment.setOnClickListener(v -> setSelectedSegment(position));
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setSelectedSegment(int position) {
        boolean reselected = position == selected;
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
        for (OnSegmentSelectedListener l : new ArrayList<>(listeners)) {
            l.onSegmentSelected(new SegmentViewHolder(position), true, reselected);
        }
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener listener) {
        listeners.add(listener);
    }
}
