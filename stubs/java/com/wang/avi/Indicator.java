// Stand-in for the AVLoadingIndicatorView library: the base of an animated indicator drawable.
// A subclass draws with the given paint and makes its animators; start/stop run them.
package com.wang.avi;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A Drawable over one shared Paint, with its animators made on the first start and run by start
 * and stop.
 */
public abstract class Indicator extends Drawable implements Animatable {

    private final Paint mPaint = new Paint();
    private ArrayList<ValueAnimator> mAnimators;

    public Indicator() {
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract ArrayList<ValueAnimator> onCreateAnimators();

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // The animators are made on the first start.
    @Override
    public void start() {
        if (mAnimators == null) {
            mAnimators = onCreateAnimators();
        }
        for (ValueAnimator animator : mAnimators) {
            if (!animator.isStarted()) {
                animator.start();
            }
        }
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (mAnimators == null) {
            return;
        }
        for (ValueAnimator animator : mAnimators) {
            // Stop here cancels the animators and keeps their update listeners, unlike the
            // library, which ends them and removes those listeners.
            animator.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        if (mAnimators == null) {
            return false;
        }
        for (ValueAnimator animator : mAnimators) {
            if (animator.isStarted()) {
                return true;
            }
        }
        return false;
    }

    public void addUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener updateListener) {
        // The listener is added to the animator at once, while the library keeps it aside and adds
        // it when the animators start.
        animator.addUpdateListener(updateListener);
    }

    public void postInvalidate() {
        invalidateSelf();
    }

    public int getWidth() {
        return getBounds().width();
    }

    public int getHeight() {
        return getBounds().height();
    }
}
