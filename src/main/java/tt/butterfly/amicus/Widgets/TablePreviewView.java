/*
 * Draws a top-down preview of a table as a custom Android view: a tinted rectangle with an edge, a
 * centre line and a half-width line, then a line from the physics start position to each target
 * point with a small circle at each end. Callers set the public points array and the selected and
 * playing indices, and each setter asks for a redraw. The onDraw pass converts each point with
 * to_pointX and to_pointY, so width follows the point's z and height follows its x. Sizes grow
 * with screen density through scale.
 */
package tt.butterfly.amicus.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import tt.butterfly.amicus.Physics;
import tt.butterfly.amicus.R;
import tt.butterfly.amicus.Vector3;

public class TablePreviewView extends View {

    /**
     * May be null or hold null entries; such entries are skipped, and an empty or null array dims
     * the background.
     */
    public Vector3[] points = new Vector3[0];
    /**
     * Index into points of the marker drawn as playing; -1, or any out-of-range index, highlights
     * nothing.
     */
    private int mPlaying = -1;
    private int mSelected = -1;
    float scale = 1.0f;

    private Paint table_lines = new Paint();
    private Paint ball_path = new Paint();
    private Paint table_background = new Paint();
    private Paint selected_ball = new Paint();
    private Paint table_edge = new Paint();

    public TablePreviewView(Context context) {
        super(context);
        init(null, 0);
    }

    public TablePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TablePreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Use a Paint object to specify stroke size and color.
        table_edge.setColor(ContextCompat.getColor(getContext(), R.color.tableEdgeColor));
        table_edge.setStyle(Paint.Style.STROKE);
        table_lines.setColor(ContextCompat.getColor(getContext(), R.color.tableLinesColor));
        ball_path.setColor(ContextCompat.getColor(getContext(), R.color.ballPathColor));
        ball_path.setStyle(Paint.Style.STROKE);
        table_background.setColor(ContextCompat.getColor(getContext(), R.color.tableColor));
        table_background.setStyle(Paint.Style.FILL);
        selected_ball.setStyle(Paint.Style.FILL);
        selected_ball.setColor(ContextCompat.getColor(getContext(), R.color.selectedBallColor));
        // The ratio is taken in floats, e.g. 420 / 160 gives 2.625.
        scale = (float) this.getResources().getDisplayMetrics().densityDpi / this.getResources().getInteger(R.integer.base_density);
    }

    // Maps a table position (2.74 by 1.525 units, centred on the origin) onto the view.
    private float to_pointX(Vector3 it, int off, int width) {
        // Example: width 274, z 0.5, off 0 gives 0.5 * 100 + 137 = 187. width / 2 is integer
        // division, so an odd width of 275 also adds 137.
        return (float)(off + it.z * (width / 2.74) + width / 2);
    }

    private float to_pointY(Vector3 it, int off, int height) {
        return (float)(off + it.x * (height / 1.525) + height / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        // Line width is capped before scaling. A 300-pixel content width gives 6, capped to 1.5,
        // then 1.5 * 2.625 = 3.9375. A 25-pixel width gives 0.5 * scale.
        float base_line_width = Math.min((float)contentWidth / 50, 1.5f) * scale;
        // Radius is clamped to 2..5 before scaling. A height of 90 gives 3, and a height of 300
        // gives 10, clamped to 5.
        float base_radius = Math.min(5f, Math.max(2.0f, (float)contentHeight / 30)) * scale;
        // The paint is shared, so alpha must be reset to 255 once points exist, or the dimmed fill
        // would persist.
        if (this.points == null || this.points.length == 0) {
            table_background.setAlpha(64);
        } else {
            table_background.setAlpha(255);
        }
        // The fill is drawn before the edge stroke on the same rectangle, so the edge stays
        // visible on top.
        canvas.drawRect(paddingLeft,paddingTop,
                paddingLeft + contentWidth, paddingTop + contentHeight,
                table_background);
        table_edge.setStrokeWidth(1.5f * base_line_width);
        canvas.drawRect(paddingLeft,paddingTop,
                paddingLeft + contentWidth, paddingTop + contentHeight,
                table_edge);
        table_lines.setStrokeWidth(1.5f * base_line_width);
        canvas.drawLine(contentWidth / 2 + paddingLeft, paddingTop,
                contentWidth / 2 + paddingLeft, paddingTop + contentHeight,table_lines);
        table_lines.setStrokeWidth(1.5f * base_line_width * 0.5f);
        // The line runs from 3% to 97% of the content width, leaving a gap at each end.
        canvas.drawLine(paddingLeft + contentWidth * 0.03f, contentHeight / 2 + paddingTop,
                (float)(paddingLeft + contentWidth * (1.0 - 0.03f)), contentHeight / 2 + paddingTop,table_lines);
        ball_path.setStrokeWidth(base_line_width);
        // Every path fans out from this one start position, computed once per draw.
        Vector3 start = Physics.start_position();
        float x1 = to_pointX(start,paddingLeft, contentWidth);
        float y1 = to_pointY(start, paddingTop, contentHeight);
        if (this.points != null) {
            // Paths are drawn before any circle, so the circles cover the line ends.
            for (int i = 0; i < this.points.length; i++) {
                if (this.points[i] != null) {
                    canvas.drawLine(x1, y1,
                        to_pointX(this.points[i], paddingLeft, contentWidth),
                        to_pointY(this.points[i], paddingTop, contentHeight),
                            ball_path);
                }
            }
            for (int i = 0; i < this.points.length; i++) {
                if (this.points[i] != null) {
                    // Selected and playing points are skipped here and drawn later, larger and on
                    // top.
                    if (mSelected != i && mPlaying != i) {
                        // The background fill under the outline hides the path line inside the
                        // circle, giving a hollow marker.
                        canvas.drawCircle(to_pointX(this.points[i], paddingLeft, contentWidth),
                                to_pointY(this.points[i], paddingTop, contentHeight), base_radius,
                                table_background);
                        canvas.drawCircle(to_pointX(this.points[i], paddingLeft, contentWidth),
                                to_pointY(this.points[i], paddingTop, contentHeight), base_radius,
                                ball_path);
                    }
                }
            }
            // An index that is out of range or points at a null entry is silently not highlighted.
            if (mSelected >= 0 && mSelected < this.points.length && this.points[mSelected] != null) {
                canvas.drawCircle(to_pointX(this.points[mSelected], paddingLeft, contentWidth),
                        to_pointY(this.points[mSelected], paddingTop, contentHeight), 1.2f * base_radius,
                        selected_ball);
                canvas.drawCircle(to_pointX(this.points[mSelected], paddingLeft, contentWidth),
                        to_pointY(this.points[mSelected], paddingTop, contentHeight), 1.2f * base_radius,
                        ball_path);
            }
            if (mPlaying >= 0 && mPlaying < this.points.length && this.points[mPlaying] != null) {
                // The floor applies after scaling. With scale 1 and a radius of 2, the radius
                // becomes 5 and the drawn circle is 6. The playing marker is drawn last, so it
                // covers the selected one when both indices match.
                if (base_radius < 5) {
                    base_radius = 5;
                }
                canvas.drawCircle(to_pointX(this.points[mPlaying], paddingLeft, contentWidth),
                        to_pointY(this.points[mPlaying], paddingTop, contentHeight), 1.2f * base_radius,
                        selected_ball);
                canvas.drawCircle(to_pointX(this.points[mPlaying], paddingLeft, contentWidth),
                        to_pointY(this.points[mPlaying], paddingTop, contentHeight), 1.2f * base_radius,
                        ball_path);
            }
        }
    }

    public int getPlaying() {
        return mPlaying;
    }

    public void setPlaying(int playing) {
        mPlaying = playing;
        invalidate();
    }

    public int getSelected() {
        return mSelected;
    }

    /**
     * Passing false changes the index without a redraw, so several updates can share one later
     * invalidate.
     */
    public void setSelected(int i, boolean invalidate) {
        mSelected = i;
        if (invalidate) {
            invalidate();
        }
    }

    public void setSelected(int i) {
        setSelected(i, true);
    }

}
