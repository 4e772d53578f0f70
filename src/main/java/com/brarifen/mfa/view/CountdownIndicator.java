package com.brarifen.mfa.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brarifen.mfa.R;

/**
 * Circular countdown of the current TOTP time step: a pie of the part still remaining, starting at
 * twelve o'clock, inside a thin ring.
 */
public class CountdownIndicator extends View {
    /** Ring width as a fraction of the diameter. */
    private static final float RING_WIDTH_FRACTION = 0.06f;

    private final Paint mRemainingPaint;
    private final Paint mRingPaint;
    private final RectF mBounds = new RectF();
    /** Fraction of the time step remaining, in [0, 1]. */
    private double mPhase;

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = ContextCompat.getColor(context, R.color.promfa_blue);

        mRemainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRemainingPaint.setStyle(Paint.Style.FILL);
        mRemainingPaint.setColor(color);

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(color);
    }

    /**
     * Sets the part of the time step still remaining and redraws.
     *
     * @param phase 1 for the full step remaining, 0 for none; values outside are clamped
     */
    public void setPhase(double phase) {
        if (Double.isNaN(phase)) {
            phase = 0;
        }
        mPhase = Math.max(0, Math.min(1, phase));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }
        float ringWidth = Math.max(1f, diameter * RING_WIDTH_FRACTION);
        float left = getPaddingLeft() + (width - diameter) / 2 + ringWidth / 2;
        float top = getPaddingTop() + (height - diameter) / 2 + ringWidth / 2;
        mBounds.set(left, top, left + diameter - ringWidth, top + diameter - ringWidth);

        mRingPaint.setStrokeWidth(ringWidth);
        canvas.drawOval(mBounds, mRingPaint);
        // The remaining part runs clockwise from twelve o'clock and shrinks as time passes.
        canvas.drawArc(mBounds, -90, (float) (360 * mPhase), true, mRemainingPaint);
    }
}
