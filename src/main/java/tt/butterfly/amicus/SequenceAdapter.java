/*
 * Binds a list of Game objects to rows showing the game's name and one table preview per exercise,
 * up to ten. Each preview holds the end point of each ball, computed from the ball's start
 * velocity by the simulator. A click marks the row grey and reports the view and game to the
 * OnClickListener.
 */
package tt.butterfly.amicus;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tt.butterfly.amicus.Widgets.TablePreviewView;

class SequenceAdapter extends RecyclerView.Adapter<SequenceAdapter.ViewHolder> {
    private OnClickListener mListener;

    /**
     * The ViewHolder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Ten fixed slots, so a game with more than ten exercises would index past the end in
         * onBindViewHolder.
         */
        public TablePreviewView[] tableViews = new TablePreviewView[10];

        public TextView sequenceLabel;

        public ViewHolder(View view) {
            super(view);

            sequenceLabel = view.findViewById(R.id.sequenceLabel);
            for (int i = 0; i < 10; i++) {
                // Looks up the ids sequenceTablePreview1 to sequenceTablePreview10 by name, so the
                // row layout must define all ten.
                tableViews[i] = view.findViewById(view.getResources().getIdentifier("sequenceTablePreview" + (i + 1), "id", view.getContext().getPackageName()));
            }
        }
    }

    private ArrayList<Game> games;

    public SequenceAdapter(ArrayList<Game> items) {
        // The list is kept as given, so the caller's later changes show after a notify.
        games = items;
    }

    public void setOnClickListener(OnClickListener clickListener) {
        mListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_sequence, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Game game = games.get(position);
        // Rows are recycled, so a grey mark from an earlier click is cleared on each bind.
        viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The row is marked grey when clicked; each bind resets it.
                    v.setBackgroundColor(Color.LTGRAY);
                    v.invalidate();
                    mListener.onClick(v, game);
                }
            }
        });
        // Set the sequence label
        viewHolder.sequenceLabel.setText(game.name);

        for (int i = 0; i < game.exerciseCount(); i++) {
            // One point per ball; an exercise with 3 balls gets an array of 3 end points.
            viewHolder.tableViews[i].points = new Vector3[game.ballsData(i).balls.size()];
            for (int j = 0; j < game.ballsData(i).balls.size(); j++) {
                BallData ball = game.ballsData(i).balls.get(j);
                viewHolder.tableViews[i].points[j] = Simulator.calculate_end_point(Physics.start_velocity(ball));
            }
        }
        // Slots past this game's exercises are emptied, so a recycled row shows no earlier points.
        for (int i = game.exerciseCount(); i < viewHolder.tableViews.length; i++) {
            viewHolder.tableViews[i].points = new Vector3[0];
        }

    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    public interface OnClickListener {
        void onClick(View view, Game game);
    }

}
