/*
 * Draws a horizontal chain of balls from the balls array, each raised or lowered by its x field
 * and placed just right of the previous one. When editable and not full, a "+" slot follows them.
 * onMeasure and onDraw both recompute the ball radius from height, and findTappedBall replays the
 * same chain of centres with the radius and content height from the last pass to hit-test touches.
 * Touches go through a GestureDetector: onDown records the ball hit, a tap selects it, and a long
 * press also opens a menu. The menu's delete, duplicate and move actions reach the
 * SpinViewListener, which owns the ball list.
 */
package tt.butterfly.amicus.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import tt.butterfly.amicus.R;
import tt.butterfly.amicus.SpinData;


public class SpinView extends View implements PopupMenu.OnMenuItemClickListener {
    /**
     * Callbacks to the parent that owns the ball list; the view changes entries in balls itself
     * only when moving a ball.
     */
    public interface SpinViewListener
    {
        /** you need to return whether you added a ball or not. the parent is responsible for the ball list */
        boolean onAddBallClicked();
        void onDeleteBall(int which);
        void onBallExchanged(int i, int j);
        void onSelectionChanged(SpinData ball, int which, int maxBalls);
        void onDuplicateBall(int which);
    }

    public boolean editable;
    public boolean isTouchable;
    /**
     * Cap on balls drawn and on adds. It is 10 when attributes give no value, and stays 0 with the
     * one-argument constructor, which then draws no balls.
     */
    public int maxBalls;
    private SpinViewListener listener;
    private BallWithSpinDrawer drawer;
    /**
     * Index of the selected ball, -1 for none; the selected and playing balls are drawn enlarged
     * and on top.
     */
    public int ballSelected;
    public int ballPlaying;

    /**
     * Written by onMeasure and onDraw and read by findTappedBall, so hit tests use the size from
     * the last pass.
     */
    private float radius;
    private int contentHeight;
    private int contentWidth;

    /**
     * Replaced from outside; menu moves swap entries in place.
     */
    public SpinData[] balls;

    /**
     * Pixels beyond the radius that still count as a hit.
     */
    final float tap_tolerance = 3.0f;

    /**
     * Multiplies ball radius and path width after their clamping.
     */
    double scale = 1.0;

    public SpinView(Context context) {
        super(context);
        editable = false;
        isTouchable = false;
        maxBalls = 0;
        ballSelected = -1;
        ballPlaying = -1;
        contentHeight = 0;
        contentWidth = 0;
        balls = new SpinData[0];
        init(null, 0);
    }

    public SpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editable = false;
        isTouchable = false;
        maxBalls = 0;
        ballSelected = -1;
        ballPlaying = -1;
        contentHeight = 0;
        contentWidth = 0;
        balls = new SpinData[0];
        init(attrs, 0);
    }

    public SpinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        editable = false;
        isTouchable = false;
        maxBalls = 0;
        ballSelected = -1;
        ballPlaying = -1;
        contentHeight = 0;
        contentWidth = 0;
        balls = new SpinData[0];
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.SpinView);

            editable = a.getBoolean(R.styleable.SpinView_editable, false);
            maxBalls = a.getInt(R.styleable.SpinView_maxBalls, 10);
            isTouchable = a.getBoolean(R.styleable.SpinView_isTouchable, false);

            a.recycle();
        }



        scale = 1.0;
        drawer = new BallWithSpinDrawer(this.getContext(), (float) scale);
    }



    /**
     * Does nothing if which is already selected. The listener hears only about indices inside
     * balls, so -1 clears the selection without a callback.
     */
    public void setSelected(int which, boolean update) {
        if (ballSelected != which) {
            ballSelected = which;
            if (listener != null && ballSelected >= 0 && ballSelected < balls.length)
                listener.onSelectionChanged(balls[ballSelected], ballSelected, balls.length);
            if (update) invalidate();
        }
    }
    
    public void setSelected(int which)
    {
        setSelected(which, true);
    }

    public void setPlaying(int which) {
        ballPlaying = which;
        this.invalidate();
    }
    static final float MinBallSize = 8;
    static final float MaxBallSize = 36;
    static final float PathWidth = 3;
    static final float MinPathWidth = 2;
    static final float MaxPathWidth = 4;

    /**
     * Radius is a fifth of the height, clamped to 8..36 and then scaled: height 100 gives 20, 300
     * gives 36, 30 gives 8. Both bounds equal height / 5, so the first min leaves it unchanged.
     */
    private float calcBallRadius(int contentHeight) {
        double r = 0;

        final double max = contentHeight / 5.0;
        final double min = max;
        r = Math.min( min, max);
        r = Math.min( r, MaxBallSize);
        r = Math.max( r, MinBallSize );
        r = r * scale;

        return (float) r;
    }

    /**
     * Ring width is radius / 6 clamped to 2..4, then scaled: radius 20 gives about 3.33, radius 36
     * gives 4.
     */
    private float circlePathWidth(float radius) {
        double w = radius / 6.0;
        w = Math.min(w, MaxPathWidth);
        w = Math.max(w, MinPathWidth);
        w = w * scale;

        return (float) w;
    }

    /**
     * The first ball sits one path width plus a radius from the left. Each later one sits 2 radii
     * past the previous centre, pulled back when the two differ in height. The offset is the
     * height gap beyond radius / 1.5, capped at radius, and offset * offset * 0.8 / radius is
     * subtracted. With radius 20 and a gap of 30, offset is about 16.7 and the step shrinks from
     * 40 to about 28.9.
     */
    private float calcCenterX(
            int which, float radius, int contentHeight, int y_center, PointF last
            )
    {
        float x_center;
        // now calculate the offset to the port so that the ball top and bottom reach the edges
        if (last != null) {

            // calc the x based on the last ball
            float dy = Math.abs(y_center - last.y);
            float abs_offset = radius/1.5f;
            float offset = Math.min(Math.max(dy - abs_offset , 0.0f), radius);
            x_center = last.x + radius * 1.9f + radius / 10f - offset*offset*0.8f/radius;
        } else {
            x_center = circlePathWidth(radius) + radius;
        }

        return x_center;
    }

    /**
     * The "+" slot uses spin 0, so it sits at mid height after the given centre.
     */
    private PointF calcPlusCenter(
            int which, int contentHeight, float radius, PointF last
    ) {
        return calcCenter(0.0, which, contentHeight, radius, last);
    }

    /**
     * Vertical position comes from spin at height / 20 pixels per unit, both divisions on ints,
     * and positive spin moves up. With height 100 and spin 2, y = 50 - 2 * 5 = 40.
     */
    private PointF calcCenter(double spin, int which, int contentHeight, float radius, PointF last) {
        float x_center;
        int y_center;
        double height_offset = contentHeight / 20;
        y_center = (int) Math.round(contentHeight / 2 + -spin * height_offset);
        x_center = calcCenterX(which, radius, contentHeight, y_center, last);
        return new PointF(x_center, y_center);
    }

    private float distance(float x1, float y1, float x2, float y2) {
        return (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    private float distance(float x1, float y1, PointF other) {
        return distance(x1, y1, other.x, other.y);
    }

    private float distance(PointF start, PointF stop) {
        return distance(start.x, start.y, stop.x, stop.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // TODO: consider storing these as member variables to reduce
        // allocations per draw cycle.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Content size and radius are refreshed every draw, and findTappedBall reuses them.
        contentWidth = getWidth() - paddingLeft - paddingRight;
        contentHeight = getHeight() - paddingTop - paddingBottom;

        radius = calcBallRadius(contentHeight);

        PointF center = null;
        PointF lastCenter = null;
        PointF selectedCenter = null;
        PointF playingCenter = null;

        drawer.setCanvas(canvas);
        drawer.do_draw_text = true;

        // Only the first maxBalls entries are drawn. Each centre depends on the previous one, so
        // the loop walks every drawn index in order even for deferred balls. The selected and the
        // playing ball are drawn after the rest so they lie on top, and an index that is both is
        // drawn once, as selected.
        for (int which = 0; which < Math.min(balls.length, maxBalls); which++) {
            SpinData ball = balls[which];
            lastCenter = center;
            center = calcCenter(ball.x, which, contentHeight, radius, lastCenter);

            if (which == ballSelected)
            {
                selectedCenter = center;
            } else if (which == ballPlaying) {
                playingCenter = center;
            } else {
                drawer.draw(
                        ball.spin,
                        ball.speed,
                        center,
                        radius,
                        false,
                        circlePathWidth(radius),
                        ball.serve
                );
            }
        }

        // Selected and playing balls are drawn at 1.1 times the radius, with a ring width matched
        // to that size.
        if (selectedCenter != null)
        {
            drawer.draw(
                    balls[ballSelected].spin,
                    balls[ballSelected].speed,
                    selectedCenter, radius * 1.1f,
                    true,
                    circlePathWidth(radius * 1.1f)
            );
        }

        if (playingCenter != null) {
            drawer.draw(
                    balls[ballPlaying].spin,
                    balls[ballPlaying].speed,
                    playingCenter, radius * 1.1f,
                    true,
                    circlePathWidth(radius * 1.1f)
            );
        }

        // The plus follows the last drawn centre, or takes the first slot when center is still
        // null.
        if (editable && balls.length < maxBalls) {
            // try to draw the add symbol
            center = calcPlusCenter(balls.length, contentHeight, radius, center);
            drawer.draw_plus(center, radius);
        }
    }

    /**
     * Replays the centre chain of onDraw over every entry in balls. Returns the first ball whose
     * centre lies within radius plus tap_tolerance of the point, or -1 when nothing is hit. With
     * plus set, the "+" slot is tested after all balls.
     */
    private int findTappedBall(float rawX, float rawY, boolean plus) {

        // get coordinates
        PointF center = null;
        for (int which = 0; which < balls.length; which++) {
            SpinData ball = balls[which];
            center = calcCenter(ball.x, which, contentHeight, radius, center);
            if (distance(rawX, rawY, center) <= radius + tap_tolerance) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return which;
            }
        }

        if (editable && plus && balls.length < maxBalls) {
            // The "+" slot, drawn only while the list is not full, counts as a hit only if the
            // listener reports it added a ball. The new ball is then assumed to be last.
            if (distance(rawX, rawY, calcPlusCenter(balls.length, contentHeight, radius, center)) <= radius + tap_tolerance) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (listener != null && listener.onAddBallClicked())
                    return balls.length-1;
            }
        }



        return -1;
    }


    public void setSpinViewListener(SpinViewListener spinViewListener) {
        this.listener = spinViewListener;
    }

    /**
     * Turns raw touches into down, tap and long-press callbacks; ballTapped, set on each down,
     * carries the hit into the later callbacks.
     */
    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){

        @Override
        public void onLongPress(MotionEvent event) {
            // Ignored unless editable. The tap handler runs first so the pressed ball becomes
            // selected, and the menu actions then act on ballSelected. Duplicate is hidden once
            // the list is full.
            if (!editable || balls.length > maxBalls) return ;
            onSingleTapUp(event);

            // context menu
            if (ballTapped >= 0) {
                PopupMenu popup = new PopupMenu(getContext(), SpinView.this);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.spinview, popup.getMenu());
                popup.setOnMenuItemClickListener(SpinView.this);
                popup.show();
                popup.getMenu().findItem(R.id.spinDuplicateBall).setVisible(balls.length < maxBalls);
            }

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Without a listener nothing is selected. Unlike setSelected, this notifies even when
            // the same ball is tapped again.
            if (listener == null) return true;
            if (ballTapped >= 0) {
                listener.onSelectionChanged(balls[ballTapped], ballTapped, balls.length);
                ballSelected = ballTapped;
                SpinView.this.invalidate();
            }
            return true;
        }

        // capture the ball to tap onDown because moving your finger does not push it away otherwise

        private int ballTapped = 0;
        @Override
        public boolean onDown(MotionEvent event) {
            // A hit on "+" adds the ball during the down event itself. Returning false on empty
            // space leaves the gesture unclaimed, so this view gets no further events of it.
            ballTapped = findTappedBall(event.getX(), event.getY(), true);
            if (ballTapped >= 0) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return true;
            }
            return false;
        }
    } );

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first for every event; the detector only sees events when isTouchable is set.
        super.onTouchEvent(event);

        if (!isTouchable) return false;

        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Slots to fit are the drawn balls plus one for "+" when editable and not full. Width is
        // path width plus 2.2 radii per slot: height 100 gives radius 20, and 3 slots give about
        // 135 pixels before the spec modes may override it. The radius here uses the full spec
        // height without padding; onDraw recomputes it.
        int s = Math.min(balls.length, maxBalls);
        if (editable && s < maxBalls) s++;

        int desiredWidth = 0;
        int desiredHeight = 0;

        //Measure Height
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        radius = calcBallRadius(measuredHeight);
        desiredHeight = measuredHeight;
        desiredWidth = Math.round(circlePathWidth(radius) + s * radius * 22.0f / 10.0f);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            desiredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            desiredWidth = Math.min(desiredWidth, widthSize);
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            desiredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            desiredHeight = Math.min(desiredHeight, heightSize);
        }

        //MUST CALL THIS
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The delete callback is expected to shrink balls. Afterwards a selection past the end
        // moves to the last ball and is reported, or becomes -1 without a callback when none
        // remain. Duplicate is refused once the list is full. Moves swap the entries in balls,
        // report both indices and keep the moved ball selected.
        switch (item.getItemId()) {
            case R.id.spinDeleteBall:
                if (listener != null) listener.onDeleteBall(ballSelected);
                // update the selected ball
                if (ballSelected >= balls.length) {
                    ballSelected = balls.length-1;
                    if (listener != null && ballSelected >= 0) listener.onSelectionChanged(balls[ballSelected], ballSelected, balls.length);
                }
                break;
            case R.id.spinDuplicateBall:
                if (listener != null && balls.length < maxBalls) listener.onDuplicateBall(ballSelected);
                break;
            case R.id.spinMoveLeft:
                if (ballSelected > 0) {
                    SpinData ball = balls[ballSelected];
                    balls[ballSelected] = balls[ballSelected-1];
                    balls[ballSelected-1] = ball;
                    if (listener != null) listener.onBallExchanged(ballSelected, ballSelected-1);

                    ballSelected--;
                }
                break;
            case R.id.spinMoveRight:
                if (ballSelected < balls.length-1) {
                    SpinData ball = balls[ballSelected];
                    balls[ballSelected] = balls[ballSelected+1];
                    balls[ballSelected+1] = ball;
                    if (listener != null) listener.onBallExchanged(ballSelected, ballSelected+1);
                    ballSelected++;
                }
        }
        return false;
    }

}
