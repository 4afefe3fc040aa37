/*
 * Extends the FastAdapter swipe-and-drag callback so that rows swipe only to the left. Swiping is
 * allowed only while the list's adapter is selectable, or when it is not a FastAdapter at all.
 */
package tt.butterfly.amicus;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback;
import com.mikepenz.fastadapter_extensions.swipe.SimpleSwipeCallback;
import com.mikepenz.fastadapter_extensions.swipe.SimpleSwipeDragCallback;

public class AmicusSwipeDragCallback extends SimpleSwipeDragCallback {

    /**
     * The constructors hand their arguments to SimpleSwipeDragCallback. The allowed direction is
     * decided per row in getSwipeDirs.
     */
    public AmicusSwipeDragCallback(ItemTouchCallback itemTouchCallback, SimpleSwipeCallback.ItemSwipeCallback swipeCallback, Drawable rightBgDrawable) {
        super(itemTouchCallback, swipeCallback, rightBgDrawable);
    }

    public AmicusSwipeDragCallback(ItemTouchCallback itemTouchCallback, SimpleSwipeCallback.ItemSwipeCallback swipeCallback, Drawable rightBgDrawable, int swipeDirection) {
        super(itemTouchCallback, swipeCallback, rightBgDrawable, swipeDirection);
    }

    public AmicusSwipeDragCallback(ItemTouchCallback itemTouchCallback, SimpleSwipeCallback.ItemSwipeCallback swipeCallback, Drawable rightBgDrawable, int swipeDirection, @ColorInt int rightBgColor) {
        super(itemTouchCallback, swipeCallback, rightBgDrawable, 0, rightBgColor);

    }

    /**
     * Returning 0 disables swiping for the row. For example, a FastAdapter whose isSelectable() is
     * false gives 0, while any adapter that is not a FastAdapter gives LEFT.
     */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(recyclerView.getAdapter() instanceof FastAdapter) || ((FastAdapter) recyclerView.getAdapter()).isSelectable()) {
            return ItemTouchHelper.LEFT;
        } else {
            return 0;
        }
    }
}
