/*
 * Draws ball markers onto the canvas given to setCanvas, which must be set before any draw call. A
 * ball is an optional filled disc, for selected or serve, then a spin ring, then its number
 * centred on top. Zero spin draws a gray circle. Other spin draws a black 270-degree arc, then a
 * coloured arc whose length grows with the size of the spin, and a small triangular arrow. The
 * paints are built once, and draw_spin and draw_text change stroke width, colour or text size on
 * each call.
 */
package tt.butterfly.amicus.Widgets;

import static java.lang.Math.PI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import tt.butterfly.amicus.R;

class BallWithSpinDrawer {

    /**
     * Static scratch rectangle reused by every draw_text call to measure text.
     */
    private static final Rect textBounds = new Rect();
    private Context context;
    private Canvas canvas;

    private Paint noSpinPaint = new Paint();
    private Paint spinPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint selectedPaint = new Paint();
    private Paint plusPaint = new Paint();
    private Paint servePaint = new Paint();

    boolean do_draw_text = false;

    public BallWithSpinDrawer(Context context, float strokeWidthForCircle) {
        this.context = context;

        noSpinPaint.setColor(Color.GRAY);
        noSpinPaint.setStyle(Paint.Style.STROKE);
        // 1.5 times the given width; draw_spin overwrites this for the spin paints on each call,
        // while plusPaint keeps it.
        noSpinPaint.setStrokeWidth(3.0f * strokeWidthForCircle / 2);
        noSpinPaint.setAntiAlias(true);

        spinPaint.setColor(Color.BLACK);
        spinPaint.setStyle(Paint.Style.STROKE);
        spinPaint.setStrokeWidth(3.0f * strokeWidthForCircle / 2);

        textPaint.setColor(ContextCompat.getColor(this.context, R.color.buttonBlue));
        textPaint.setTextAlign(Paint.Align.LEFT);

        selectedPaint.setColor(ContextCompat.getColor ((this.context), R.color.selectedBallColor));
        selectedPaint.setStyle(Paint.Style.FILL);

        servePaint.setColor(ContextCompat.getColor ((this.context), R.color.serveColor));
        servePaint.setStyle(Paint.Style.FILL);

        plusPaint.setColor(ContextCompat.getColor ((this.context), R.color.buttonBlue));
        plusPaint.setStyle(Paint.Style.STROKE);
        plusPaint.setStrokeWidth(3.0f * strokeWidthForCircle / 2);
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    private void arrow(float x, float y, double angle, float width, float height, Paint paint) {
        // The angle becomes the unit direction (sin, cos), which sets where the arrow's tip
        // points.
        arrow(x, y, (float) Math.sin(angle), (float) Math.cos(angle),
                width, height,
                paint);
    }

    /**
     * Draws a triangle with its base of the given width centred on (x, y) across the direction,
     * and its tip height pixels along (vx, vy).
     */
    private void arrow(float x, float y, float vx, float vy, float width, float height, Paint paint) {
        final float HALF_WIDTH = width / 2.0f;
        // direction perpendicular to (vx, vy)
        final float RIGHTX = vy;
        final float RIGHTY = -vx;

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(x - HALF_WIDTH * RIGHTX, y - HALF_WIDTH * RIGHTY);
        path.lineTo(x + HALF_WIDTH * RIGHTX, y + HALF_WIDTH * RIGHTY);
        path.lineTo(x + vx * height, y + vy * height);
        path.lineTo(x - HALF_WIDTH * RIGHTX, y - HALF_WIDTH * RIGHTY);
        path.close();

        Paint.Style s = paint.getStyle();

        // Fills the triangle whatever style the caller's paint has, then puts the original style
        // back.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(s);
    }

    private @ColorInt
    int color_of_spin (int spin) {
        // Only called for non-zero spin, so positive spin is green and negative spin red.
        if (spin > 0)
            return Color.argb(255, 0, 255, 0);
        else
            return Color.argb(255, 255, 0, 0);
    }


    public void draw_circle (PointF position, float size, Paint paint) {
        canvas.drawCircle(position.x, position.y, size, paint);
    }

    /**
     * Angles arrive in radians and the third is an end angle. The sweep is start minus end: with
     * start π/4 and end 7π/4, the sweep is -270 degrees.
     */
    private void draw_arc(PointF position, float radius, float start_angle, float angle, Paint paint) {
        canvas.drawArc(new RectF(position.x - radius, position.y - radius,
                        position.x + radius, position.y + radius),
                (float) (start_angle * 180.0f / PI),
                (float) ((start_angle - angle) * 180.0f / PI), false, paint);
    }

    public void draw_spin(PointF position, float size, int spin, float strokeWidth) {
        if (spin == 0) {
            noSpinPaint.setStrokeWidth(strokeWidth);
            draw_circle(position, size, noSpinPaint);
        } else {
            spinPaint.setStrokeWidth(strokeWidth);
            spinPaint.setColor(Color.BLACK);

            // A sets where the black arc starts, and B lies 270 degrees further on; the sign of
            // spin flips which end is used.
            float A = (float) ((spin < 0) ? PI / 4 : -3 * PI / 4);
            float B = A + (float) (3 * PI / 2);

            draw_arc(position, size, A, B, spinPaint);


            // Spin is on a scale where ±6 covers the whole ring: spin 3 gives 0.5 * 3π/2 = 3π/4,
            // so 135 degrees, half the black arc.
            final float ANGLE = ((float) spin / 6) * (float) (3 * PI / 2);

            spinPaint.setColor(color_of_spin(spin));

            if (spin < 0) {
                // With negative spin, ANGLE is negative, so the coloured arc gets a positive sweep
                // of |ANGLE|.
                draw_arc(position, size, B + (float) PI, B + (float) PI + ANGLE, spinPaint);
                // Puts a 7-by-8-pixel arrow on the circle at radius size, pointing along angle A.
                arrow((float) (position.x - size * Math.cos(A - PI / 2)),
                        (float) (position.y - size * Math.sin(A - PI / 2 )), A, 7.0f, 8.0f, spinPaint);

            } else {
                draw_arc(position, size, A, A + ANGLE, spinPaint);
                arrow((float) (position.x - size * Math.cos(B - PI / 2)),
                        (float) (position.y - size * Math.sin(B - PI / 2)), B, 7.0f, 8.0f, spinPaint);

            }
        }
    }

    public void draw_text(PointF position, float size, String text) {

        textPaint.setTextSize(size * 1.3f);

        // Measures the text so that subtracting the centre of its bounds centres the glyphs on
        // position, both across and up and down.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        canvas.drawText(text,
                position.x - textBounds.exactCenterX(),
                position.y - textBounds.exactCenterY(),
                textPaint);
    }

    public void draw_text (PointF position, float size, int value) {
        draw_text(position, size, "" + value);
    }

    public void draw(int spin, int number, PointF position, float radius, boolean selected, float strokeWidthBase) {
        draw(spin, number, position, radius, selected, strokeWidthBase, false);
    }

    public void draw(int spin, int number, PointF position, float radius, boolean selected, float strokeWidthBase, boolean serve) {
        // The selected disc is drawn 10% larger and takes precedence; the serve disc is used only
        // when not selected.
        if (selected)
            canvas.drawCircle(position.x, position.y, radius * 1.1f, selectedPaint);
        else if (serve)
            canvas.drawCircle(position.x, position.y, radius, servePaint);
        // The ring and the number are drawn after the disc so they stay on top of it.
        draw_spin(position, radius, spin, strokeWidthBase);
        draw_text(position, radius, number);
    }

    public void draw_plus(PointF position, float radius) {
        draw_circle(position, radius, plusPaint);
        draw_text(position, radius, "+");
    }

}
