/*
 * Toggle switch drawn on the canvas: a rounded track and a round knob that slides from left (off)
 * to right (on), with a grey layer that grows or shrinks over the coloured track. state holds one
 * of four constants; a tap on a settled switch sets a turning state and calls the listener, whose
 * default implementation animates to the final state. colorProgress and thumbProgress drive the
 * animation: onDraw lowers each by 0.1 per frame and keeps invalidating until both reach 0, about
 * ten frames. onSizeChanged must run before drawing, because it derives every path and coordinate
 * from the view size.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwitchView extends View {

    /**
     * Numbered 1 to 4 so that computeThumbOffset can choose a knob path from the difference state
     * minus previousState.
     */
    public static final int STATE_OFF = 1;
    public static final int STATE_TURNING_ON = 2;
    public static final int STATE_TURNING_OFF = 3;
    public static final int STATE_ON = 4;
    private final Paint paint = new Paint();
    private float trackWidth;
    private float trackHeight;
    private float centerX;
    private float centerY;
    private final Path trackPath = new Path();
    private float verticalOffset;
    private float knobRadius;
    private float knobDiameter;
    private float shadowOffset;
    private float strokeWidth;
    private float thumbStartX;
    private float thumbMidOnX;
    private float thumbMidOffX;
    private float thumbEndX;
    private final Path thumbPath = new Path();
    private RadialGradient shadowGradient;
    private final RectF thumbRect = new RectF();
    /**
     * previousState is the value replaced by the latest setCurrentState; together with state it
     * selects the knob path.
     */
    private int state = STATE_OFF;
    private int previousState = state;
    /**
     * colorProgress animates the grey overlay and thumbProgress the knob; each runs from 1 down to
     * 0.
     */
    private float colorProgress;
    private float thumbProgress;
    private OnStateChangedListener listener;
    private int viewWidth;
    private int viewHeight;
    private float knobMinX;
    private float knobMaxX;
    private float trackLeft;
    private float trackTop;
    private float trackRight;
    private float trackBottom;
    private float knobTop;
    private float knobBottom;
    /**
     * Largest scale of the grey overlay, so it stays inside the track border.
     */
    private float scaleFactor;

    public SwitchView(Context context) {
        this(context, null);
    }

    /**
     * The default listener moves straight on to the final state, so a tap completes even without a
     * custom listener. Drawing is forced onto a software layer.
     */
    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listener = new OnStateChangedListener() {
            public void onSwitchedOn() {
                animateToState(STATE_ON);
            }

            public void onSwitchedOff() {
                animateToState(STATE_OFF);
            }
        };
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches count only on a settled switch and when colorProgress times thumbProgress is 0,
        // which holds once either progress has reached 0.
        if ((state == STATE_ON || state == STATE_OFF) && colorProgress * thumbProgress == 0) {
            switch (event.getAction()) {
                // Returning true for the down event claims the gesture, so the up event comes to
                // this view.
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, e.g. taken over by a scrolling parent, toggles nothing.
                    break;
                case MotionEvent.ACTION_UP:
                    previousState = state;
                    if (state == STATE_OFF) {
                        setCurrentState(STATE_TURNING_ON);
                    } else if (state == STATE_ON) {
                        setCurrentState(STATE_TURNING_OFF);
                    }
                    // Restarts the knob animation in the turning state before the listener moves
                    // on to the final state.
                    thumbProgress = 1f;
                    invalidate();
                    if (listener != null) {
                        // The default listener turns the turning state into STATE_ON or STATE_OFF
                        // at once. A custom listener that does not call animateToState or setState
                        // leaves the switch turning, and later taps are then ignored.
                        if (state == STATE_TURNING_ON) {
                            listener.onSwitchedOn();
                        } else if (state == STATE_TURNING_OFF) {
                            listener.onSwitchedOff();
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * 0.65f);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        trackTop = 0;
        trackLeft = 0;
        trackRight = viewWidth;
        // The track fills the top 91% of the height, and the remainder, verticalOffset, leaves
        // room for the knob shadow drawn lower down. At 200x130, trackBottom is 118.3 and
        // verticalOffset is 11.7.
        trackBottom = viewHeight * 0.91f;
        trackWidth = trackRight - trackLeft;
        trackHeight = trackBottom - trackTop;
        centerX = (trackRight + trackLeft) / 2;
        centerY = (trackBottom + trackTop) / 2;
        verticalOffset = viewHeight - trackBottom;
        knobTop = 0;
        knobMinX = 0;
        knobBottom = trackBottom;
        // The knob occupies a square as wide as the track is tall, starting at x 0, so
        // knobDiameter is 118.3 in the example.
        knobMaxX = knobBottom;
        knobDiameter = knobMaxX - knobMinX;
        final float halfHeight = (trackBottom - trackTop) / 2;
        // With half height 59.15 the radius is 56.19, shadowOffset is 11.24 and strokeWidth is
        // twice the 2.96 gap, 5.92.
        knobRadius = halfHeight * 0.95f;
        shadowOffset = knobRadius * 0.2f;
        strokeWidth = (halfHeight - knobRadius) * 2;
        // thumbEndX is the furthest knob shift, 200 - 118.3 = 81.7, and thumbMidOffX is 81.7 -
        // 11.24 = 70.46; thumbStartX and thumbMidOnX are both 0.
        thumbEndX = trackWidth - knobDiameter;
        thumbMidOffX = thumbEndX - shadowOffset;
        thumbStartX = 0;
        thumbMidOnX = 0;
        // 1 - 5.92 / 118.3 gives about 0.95.
        scaleFactor = 1.0f - (strokeWidth / trackHeight);
        // The track outline is the left half of the left square's circle joined to the right half
        // of the right square's circle.
        final RectF rectF = new RectF(trackLeft, trackTop, trackBottom, trackBottom);
        trackPath.reset();
        trackPath.arcTo(rectF, 90, 180);
        rectF.left = trackRight - trackBottom;
        rectF.right = trackRight;
        trackPath.arcTo(rectF, 270, 180);
        trackPath.close();
        thumbRect.left = knobMinX;
        thumbRect.right = knobMaxX;
        thumbRect.top = knobTop + strokeWidth / 2;
        thumbRect.bottom = knobBottom - (strokeWidth / 2);
        // Black fading to transparent from the centre of the knob square to its edge; it fills the
        // knob path as a shadow in onDraw.
        shadowGradient = new RadialGradient(knobDiameter / 2, knobDiameter / 2, knobDiameter / 2, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);

        // The track is coloured while on or turning off, and grey otherwise.
        final boolean isOn = state == STATE_ON || state == STATE_TURNING_OFF;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isOn ? 0xFF78885B : 0xFFBAB9B9);
        canvas.drawPath(trackPath, paint);
        // Each frame lowers both progress values by 0.1 and clamps them at 0, so from 1 they reach
        // 0 after ten draws.
        colorProgress = colorProgress - 0.1f > 0 ? colorProgress - 0.1f : 0;
        thumbProgress = thumbProgress - 0.1f > 0 ? thumbProgress - 0.1f : 0;
        // When off, the scale is (1 - colorProgress) times 0.95, growing from 0 to full cover;
        // when on, it is colorProgress times 0.95, shrinking to nothing. Halfway through a
        // switch-off the scale is about 0.475.
        final float scale = (isOn ? colorProgress : 1 - colorProgress) * scaleFactor;
        // The overlay's scaling pivot moves right by up to halfRange, 81.7 + 56.19 - 100 = 37.89
        // in the example, toward the knob's on position.
        final float halfRange = (thumbEndX + knobRadius - centerX);
        final float translationX = halfRange * (isOn ? 1 - colorProgress : colorProgress);
        canvas.save();
        canvas.scale(scale, scale, centerX + translationX, centerY);
        paint.setColor(0xFFBAB9B9);
        canvas.drawPath(trackPath, paint);
        canvas.restore();

        canvas.save();
        // Shadow pass: the knob is shifted sideways by its animated offset and down by
        // verticalOffset; the shift down is undone before the white knob is drawn.
        final float thumbTranslationX = computeThumbOffset(thumbProgress);
        canvas.translate(thumbTranslationX, verticalOffset);
        final boolean shouldDrawAlt = state == STATE_TURNING_OFF || state == STATE_TURNING_ON;
        // While turning, the knob's right end stretches by shadowOffset times (1 - thumbProgress);
        // otherwise by shadowOffset times thumbProgress.
        buildThumbPath(shouldDrawAlt ? 1 - thumbProgress : thumbProgress);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF333333);
        paint.setShader(shadowGradient);
        canvas.drawPath(thumbPath, paint);
        paint.setShader(null);
        canvas.translate(0, -verticalOffset);
        // Shrinks the white knob to 98% around the knob square's centre so the shadow shows around
        // its edge.
        canvas.scale(0.98f, 0.98f, knobDiameter / 2, knobDiameter / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(thumbPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth * 0.5f);
        paint.setColor(isOn ? 0xFF78885B : 0xFFBFBFBF);
        canvas.drawPath(thumbPath, paint);
        canvas.restore();
        // Clears every paint setting so the next frame starts fresh; anti-aliasing is set again at
        // the top of onDraw.
        paint.reset();
        // keep redrawing while an animation is running
        if (colorProgress > 0 || thumbProgress > 0) {
            invalidate();
        }
    }

    /**
     * null throws IllegalArgumentException. A replacement listener takes over from the default
     * one, which is what completes the animation after a tap.
     */
    public void setOnStateChangedListener(final OnStateChangedListener listener) {
        if (listener != null) {
            this.listener = listener;
        } else {
            throw new IllegalArgumentException("empty listener");
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Changes state without restarting either progress value, so a settled switch redraws straight
     * in its new position.
     */
    public void setState(final boolean isOn) {
        setCurrentState(isOn ? STATE_ON : STATE_OFF);
    }

    /**
     * Animates to the target after 300 ms, posted through this view's message queue.
     */
    public void setStateDelayed(final boolean isOn) {
        final int target = isOn ? STATE_ON : STATE_OFF;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateToState(target);
            }
        }, 300);
    }

    /**
     * progress 1 is the start of a move and 0 its end. Difference 3 (off to on) gives thumbEndX
     * times (1 - progress), from 0 to 81.7; a tap to turn on goes through difference 2, from
     * thumbMidOnX to thumbEndX. Combinations with no matching branch give 0, the left position.
     */
    private float computeThumbOffset(final float progress) {
        float offset = 0;
        switch (state - previousState) {
            case -3:
                offset = thumbStartX + (thumbEndX - thumbStartX) * progress;
                break;
            case -2:
                if (state == STATE_OFF) {
                    offset = thumbStartX + (thumbMidOffX - thumbStartX) * progress;
                } else if (state == STATE_TURNING_ON) {
                    offset = thumbMidOnX + (thumbEndX - thumbMidOnX) * progress;
                }
                break;
            case -1:
                if (state == STATE_TURNING_OFF) {
                    offset = thumbMidOffX + (thumbEndX - thumbMidOffX) * progress;
                } else if (state == STATE_OFF) {
                    offset = thumbStartX + (thumbMidOnX - thumbStartX) * progress;
                }
                break;
            case 1:
                if (state == STATE_TURNING_ON) {
                    offset = thumbMidOnX - (thumbMidOnX - thumbStartX) * progress;
                } else if (state == STATE_ON) {
                    offset = thumbEndX - (thumbEndX - thumbMidOffX) * progress;
                }
                break;
            case 2:
                if (state == STATE_ON) {
                    offset = thumbEndX - (thumbEndX - thumbMidOnX) * progress;
                } else if (state == STATE_ON) {
                    offset = thumbMidOffX - (thumbMidOffX - thumbStartX) * progress;
                }
                break;
            case 3:
                offset = thumbEndX - (thumbEndX - thumbStartX) * progress;
                break;
            default:
                break;
        }
        return offset - thumbStartX;
    }

    /**
     * Left half-circle at the knob's home position, right half-circle shifted right by
     * shadowOffset times offsetFactor, stretching the knob by up to 11.24 px in the example.
     */
    private void buildThumbPath(final float offsetFactor) {
        thumbPath.reset();
        thumbRect.left = knobMinX + strokeWidth / 2;
        thumbRect.right = knobMaxX - strokeWidth / 2;
        thumbPath.arcTo(thumbRect, 90, 180);

        thumbRect.left = knobMinX + shadowOffset * offsetFactor + strokeWidth / 2;
        thumbRect.right = knobMaxX + shadowOffset * offsetFactor - strokeWidth / 2;
        thumbPath.arcTo(thumbRect, 270, 180);
        thumbPath.close();
    }

    /**
     * postInvalidate schedules a redraw and can be called from any thread.
     */
    private void setCurrentState(final int state) {
        previousState = this.state;
        this.state = state;
        postInvalidate();
    }

    /**
     * Only STATE_ON and STATE_OFF are accepted. thumbProgress always restarts, but colorProgress
     * restarts only when previousState is the opposite settled or turning state, so the overlay
     * animates once per switch.
     */
    private synchronized void animateToState(final int targetState) {
        if (targetState == STATE_ON || targetState == STATE_OFF) {
            if ((targetState == STATE_ON && (previousState == STATE_OFF || previousState == STATE_TURNING_ON)) || (targetState == STATE_OFF && (previousState == STATE_ON || previousState == STATE_TURNING_OFF))) {
                colorProgress = 1;
            }
            thumbProgress = 1;
            setCurrentState(targetState);
        }
    }

    public interface OnStateChangedListener {
        void onSwitchedOn();

        void onSwitchedOff();
    }
}
