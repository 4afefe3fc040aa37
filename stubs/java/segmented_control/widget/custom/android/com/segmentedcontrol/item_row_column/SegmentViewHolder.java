// A stand-in for the segmented control library's segment holder.
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

public class SegmentViewHolder {
    private final int position;

    public SegmentViewHolder(int position) {
        this.position = position;
    }

    public int getSectionPosition() {
        return position;
    }
}
