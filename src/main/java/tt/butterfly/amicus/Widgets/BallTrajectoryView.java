/*
 * Draws ball tracks side-on over a table line and a net. Each entry of paths is a polyline of
 * Vector3 points, with z placed across from the view's centre and y going up from the bottom edge.
 * The scale makes the content width span 2.74 units. Plain tracks are drawn first in black, then
 * the selected and the playing track on top with the highlight paint, so they stay visible where
 * tracks cross. Callers assign paths and indices directly, with -1 meaning none; assigning paths
 * does not redraw by itself.
 */
package tt.butterfly.amicus.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import tt.butterfly.amicus.R;
import tt.butterfly.amicus.Vector3;

public class BallTrajectoryView extends View {

    /**
     * One polyline per track; the array's index is the index used by setSelected and setPlaying.
     */
    public Vector3[][] paths = new Vector3[0][0];
    private double scale;
    private int contentHeight;
    private int contentWidth;
    private Paint trajectoryLine;
    private Paint selectedLine;
    private Paint boardPaint;
    private int mSelected = -1;
    private int mPlaying = -1;

    public BallTrajectoryView(Context context) {
        super(context);
        init(null, 0);
    }

    public BallTrajectoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BallTrajectoryView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(attributeSet, defStyle);
    }

    private void init(AttributeSet attrs, int def) {
        trajectoryLine = new Paint();
        selectedLine = new Paint();
        boardPaint = new Paint();

        boardPaint.setColor(ContextCompat.getColor(getContext(), R.color.buttonBlue));

        selectedLine.setColor(ContextCompat.getColor(getContext(), R.color.selectedBallColor));
        selectedLine.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.selectedTrajectoryPathWidth));
        selectedLine.setStyle(Paint.Style.STROKE);
        selectedLine.setAntiAlias(true);

        trajectoryLine.setColor(ContextCompat.getColor(getContext(), R.color.black));
        trajectoryLine.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.trajectoryPathWidth));
        trajectoryLine.setStyle(Paint.Style.STROKE);
        trajectoryLine.setAntiAlias(true);
    }

    /**
     * Passing false lets a caller change the selection without a redraw and redraw once later.
     */
    public void setSelected(int sel, boolean invalidate) {
        mSelected = sel;
        if (invalidate) invalidate();
    }

    public void setSelected(int sel) {
        setSelected(sel, true);
    }

    public void setPlaying(int play) {
        mPlaying = play;
        invalidate();
    }

    private float to_pointX(Vector3 p) {
        // z of 0 lands on the centre line where the net is drawn; with scale 200, z of -1.37 gives
        // -274 + 274 = 0, the left edge.
        return (float) (p.z * scale + contentWidth / 2.0f);
    }

    private float to_pointY(Vector3 p) {
        // Screen y grows downward, so height is subtracted from the bottom of the content.
        return (float) (contentHeight - p.y * scale);
    }

    private void drawPath(Canvas canvas, Vector3[] track, boolean selected) {
        // Null or empty tracks draw nothing, since moveTo needs a first point.
        if (track == null || track.length <= 0)
            return;


        Path path = new Path();

        path.moveTo(to_pointX(track[0]), to_pointY(track[0]));

        for (int i = 1; i < track.length; ++i)
            path.lineTo(to_pointX(track[i]), to_pointY(track[i]));

        canvas.drawPath(path, (selected) ? selectedLine : trajectoryLine);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        contentWidth = getWidth() - paddingLeft - paddingRight;
        contentHeight = getHeight() - paddingTop - paddingBottom;

        // A 548-pixel content width gives 200 pixels per unit, a 548-pixel table line and a net
        // 0.1525 * 200 = 30.5 pixels tall.
        scale = contentWidth / 2.74;

        // Draw the table and the net
        canvas.drawLine(0, contentHeight - 1, (float) (2.74 * scale), contentHeight - 1, boardPaint);
        // The net stands at half the table length, the same x where z equals 0.
        canvas.drawLine((float) (2.74 * scale / 2.0), contentHeight, (float) (2.74 * scale / 2.0), (float) (contentHeight - 0.1525 * scale), boardPaint);

        for (int i = 0; i < paths.length; ++i) {
            // Highlighted tracks are skipped here so the later passes can paint them last, on top
            // of the rest.
            boolean is_selected = i == mSelected || i == mPlaying;
            if (!is_selected)
                drawPath (canvas, paths[i], false);
        }

        // Bounds checks make -1, or an index left over after paths shrank, draw nothing.
        if (mSelected >= 0 && mSelected < paths.length) {
            drawPath (canvas, paths[mSelected], true);
        }

        if (mPlaying >= 0 && mPlaying < paths.length) {
            drawPath (canvas, paths[mPlaying], true);
        }
    }
}
