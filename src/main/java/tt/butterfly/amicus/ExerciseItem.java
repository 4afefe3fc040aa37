/*
 * Shows one game as a list row: the item holds a Game, and its ViewHolder fills either a
 * single-exercise layout (name, spin view and one table preview) or a sequence layout (name and up
 * to ten small previews). Preview sizes are worked out once from the screen width and kept in
 * static fields for every holder. The static isSelectable flag switches the checkbox and drag
 * handle on or off for all rows together, and CheckBoxClickEvent turns a checkbox tap into an
 * adapter selection toggle.
 */
package tt.butterfly.amicus;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter_extensions.drag.IDraggable;

import java.util.List;

import tt.butterfly.amicus.Widgets.SpinView;
import tt.butterfly.amicus.Widgets.TablePreviewView;

/**
 * Acts as both the adapter row and a drag-and-drop item, so the adapter's drag support can ask
 * each row whether it may be moved.
 */
public class ExerciseItem extends AbstractItem<ExerciseItem, ExerciseItem.ViewHolder> implements IDraggable<ExerciseItem, ExerciseItem> {

    /**
     * Stored by reference, not copied, so edits made to this Game show up on the next bind.
     */
    public Game game;

    /**
     * The drag callback records a drop only for draggable items; the handle shows, and the
     * fragment moves games, only in edit mode.
     */
    private boolean draggable = true;

    /**
     * Static, so one flag covers every row; bindView reads it, so a change shows only after the
     * rows are rebound.
     */
    public static Boolean isSelectable = false;

    /**
     * Returns this so a row can be built and filled in one expression.
     */
    public ExerciseItem setGame(final Game game) {
        this.game = game;
        return this;
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public ExerciseItem withIsDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    @Override
    public ViewHolder getViewHolder(@NonNull View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        holder.chkSelected.setVisibility(isSelectable? View.VISIBLE: View.GONE);
        // The checkbox mirrors the adapter's selection state, so a selection toggled through the
        // click hook shows after the rebind.
        holder.chkSelected.setChecked(isSelected());
        holder.imgDragHandle.setVisibility(isSelectable? View.VISIBLE: View.GONE);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_exercise;
    }

    @Override
    public int getType() {
        // Used as the view type, so it must differ from any other item type in the same adapter.
        return R.id.exercise_list_item_id;
    }

    public static class CheckBoxClickEvent extends ClickEventHook<ExerciseItem> {

        @Nullable
        @Override
        public View onBind(@NonNull RecyclerView.ViewHolder viewHolder) {
            // The hook is attached only to this item's checkbox; any other holder returns null and
            // gets no hook.
            if(viewHolder instanceof ViewHolder){
                return ((ViewHolder) viewHolder).chkSelected;
            }

            return null;
        }

        @Override
        public void onClick(View v, int position, FastAdapter<ExerciseItem> fastAdapter, ExerciseItem item) {
            fastAdapter.toggleSelection(position);
        }
    }

    protected static class ViewHolder extends FastAdapter.ViewHolder<ExerciseItem> {

        /**
         * Shared by all holders; 0 means not yet measured, and the first holder built sets all
         * three.
         */
        private static int tableWidth = 0;
        private static int tableHeight=0;
        private static int labelWidth=0;

        ConstraintLayout exerciseLayout;
        TextView exerciseLabel;
        TablePreviewView exerciseTablePreview;
        SpinView exerciseSpin;

        ConstraintLayout sequenceLayout;
        TextView sequenceLabel;
        TablePreviewView[] sequenceLabelTable = new TablePreviewView[10];

        CheckBox chkSelected;
        ImageView imgDragHandle;

        public ViewHolder(View view) {
            super(view);

            if(tableWidth == 0) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // Example: a 1080 px wide screen gives a 324 px wide table (30%), a 180 px high
                // table (179.7 rounded) and a 270 px label.
                tableWidth = (int)Math.round(displayMetrics.widthPixels * 0.3);
                tableHeight = (int)Math.round(displayMetrics.widthPixels * 0.1664);
                labelWidth = (int)Math.round(displayMetrics.widthPixels * 0.25);
            }

            // resize every label so that the tables can be placed right next to them
            exerciseLayout = itemView.findViewById(R.id.exerciseLayout);
            exerciseLabel = itemView.findViewById(R.id.exerciseLabel);
            ViewGroup.LayoutParams lp = exerciseLabel.getLayoutParams();
            lp.width = labelWidth;
            exerciseLabel.setLayoutParams(lp);

            // resize every table preview view to be smaller
            exerciseTablePreview = itemView.findViewById(R.id.exerciseTablePreview);
            ViewGroup.LayoutParams lp2 = exerciseTablePreview.getLayoutParams();
            lp2.width = tableWidth;
            lp2.height = tableHeight;
            exerciseTablePreview.setLayoutParams(lp2);

            exerciseSpin = itemView.findViewById(R.id.exerciseSpin);

            sequenceLayout = itemView.findViewById(R.id.sequenceLayout);
            sequenceLabel = itemView.findViewById(R.id.sequenceLabel);
            // the ten sequence previews are looked up by their resource names
            for(int i = 1; i <= 10; i++) {
                // Ids sequenceTablePreview1 to sequenceTablePreview10 fill array slots 0 to 9.
                int id = view.getResources().getIdentifier("sequenceTablePreview" + i, "id", view.getContext().getPackageName());
                sequenceLabelTable[i-1] = itemView.findViewById(id);

                ViewGroup.LayoutParams lpCurrent = sequenceLabelTable[i-1].getLayoutParams();

                // sequence previews are half the size of the exercise preview
                    lpCurrent.width = tableWidth/2;
                    // Integer division: with the 324×180 example each sequence preview is 162×90.
                    lpCurrent.height = tableHeight/2;
                    sequenceLabelTable[i-1].setLayoutParams(lpCurrent);
            }
            chkSelected = itemView.findViewById(R.id.chkSelected);
            imgDragHandle = itemView.findViewById(R.id.imgDragHandle);
        }

        @Override
        public void bindView(ExerciseItem item, List<Object> payloads) {

            // With no game the recycled view keeps whatever it showed before.
            if (item.game == null) {
                return;
            }

            if(!item.game.isSequence()) {
                sequenceLayout.setVisibility(View.GONE);
                exerciseLayout.setVisibility(View.VISIBLE);

                exerciseLabel.setText(item.game.name);

                // Only the first exercise's balls are drawn; an out-of-range index is swallowed,
                // so the row still shows its name.
                try {
                    MemorySlotData balls = item.game.ballsData(0);
                    // The arrays are replaced only when there is at least one ball; otherwise the
                    // values cleared by unbindView stay.
                    if ((balls != null) && (balls.balls != null) && (balls.balls.size() > 0)) {
                        exerciseSpin.balls = new SpinData[balls.balls.size()];
                        exerciseTablePreview.points = new Vector3[balls.balls.size()];

                        for (int i = 0; i < balls.balls.size(); i++) {
                            BallData b = balls.balls.get(i);
                            exerciseSpin.balls[i] = b.toSpinData();
                            // Each ball's start velocity goes through the simulator, and the end
                            // point it returns is drawn on the table preview.
                            exerciseTablePreview.points[i] = Simulator.calculate_end_point(Physics.start_velocity(b));
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ignored
                }
            } else {
                exerciseLayout.setVisibility(View.GONE);
                sequenceLayout.setVisibility(View.VISIBLE);

                sequenceLabel.setText(item.game.name);

                // There are exactly ten slots, so a sequence with more exercises shows only the
                // first ten; an empty or missing slot gets null points, which also clears what a
                // recycled view showed.
                for(int i = 0; i < 10; i++) {
                    if((i < item.game.exerciseCount()) &&  (item.game.ballsData(i) != null) &&
                            (item.game.ballsData(i).balls != null) && (item.game.ballsData(i).balls.size() > 0)) {

                        sequenceLabelTable[i].points = new Vector3[item.game.ballsData(i).balls.size()];
                        for (int j = 0; j < item.game.ballsData(i).balls.size(); j++) {
                            BallData b = item.game.ballsData(i).balls.get(j);
                            sequenceLabelTable[i].points[j] = Simulator.calculate_end_point(Physics.start_velocity(b));
                        }
                    } else {
                        sequenceLabelTable[i].points = null;
                    }
                }
            }
        }

        @Override
        public void unbindView(ExerciseItem item) {
            // Only the single-exercise fields are cleared here; the sequence previews are reset on
            // every sequence bind instead.
            exerciseLabel.setText(null);
            exerciseSpin.balls = null;
            exerciseTablePreview.points = null;
        }
    }

}
