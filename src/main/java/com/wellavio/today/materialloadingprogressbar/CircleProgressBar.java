/*
 * Draws a 270-degree arc that turns 8 degrees every 16 ms while the view is shown, stepping to the
 * next colour in mColors after each full turn. The Runnable mSpin advances the angle, redraws the
 * view and posts itself again. Attaching the view and making it visible start the loop; detaching
 * and hiding stop it. Each post is preceded by removeCallbacks, so only one copy of mSpin is ever
 * queued.
 */
package com.wellavio.today.materialloadingprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The loading circle: an arc that spins while the view is shown, changing colour each turn
 * through the colours of setColorSchemeResources.
 */
public class CircleProgressBar extends View {
    /**
     * About 60 frames a second; at 8 degrees a frame, one turn takes 45 frames, roughly 720 ms.
     */
    private static final int FRAME_DELAY_MS = 16;
    private static final int DEGREES_PER_FRAME = 8;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int[] mColors = {0xff33b5e5};
    private int mAngle;
    /**
     * Counts full turns and picks the colour: with three colours, turn 4 uses mColors[4 % 3],
     * which is mColors[1].
     */
    private int mTurn;

    private final Runnable mSpin = new Runnable() {
        @Override
        public void run() {
            mAngle += DEGREES_PER_FRAME;
            // Keeps the angle in 0..359; the wrap is the moment the colour changes.
            if (mAngle >= 360) {
                mAngle -= 360;
                mTurn++;
            }
            invalidate();
            // isShown also checks the ancestors, so the loop ends by itself once the view or any
            // parent is hidden, and no frames are posted for an unseen view.
            if (isShown()) {
                postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = getResources().getColor(colorResIds[i]);
        }
        mColors = colors;
        invalidate();
    }

    private int getCurrentColor() {
        return mColors[mTurn % mColors.length];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(mSpin);
        post(mSpin);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSpin);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        removeCallbacks(mSpin);
        // A visible view inside a hidden parent fails isShown and stays still until a later
        // visibility change.
        if (visibility == VISIBLE && isShown()) {
            post(mSpin);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, but at least 2 px; a 48x48 view gets 4.8 px.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(getCurrentColor());
        // Insetting the oval by a full stroke width on each side keeps the stroke, which is drawn
        // centred on the oval's edge, inside the view's bounds.
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(mOval, mAngle, 270, false, mPaint);
    }
}
