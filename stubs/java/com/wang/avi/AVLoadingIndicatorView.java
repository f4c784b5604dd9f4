// Stand-in for the AVLoadingIndicatorView library: a view that makes the Indicator named in its
// indicatorName attribute, sizes it to itself, runs it while shown and draws it.
package com.wang.avi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Reads indicatorName and indicatorColor once, insets the indicator by the padding, and runs it
 * only while isShown.
 */
public class AVLoadingIndicatorView extends View {

    private Indicator mIndicator;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AVLoadingIndicatorView);
        String indicatorName = a.getString(R.styleable.AVLoadingIndicatorView_indicatorName);
        int indicatorColor = a.getColor(R.styleable.AVLoadingIndicatorView_indicatorColor, Color.WHITE);
        a.recycle();
        // With no indicatorName this stub has no indicator and draws nothing, unlike the library,
        // which falls back to a default ball-pulse indicator.
        if (indicatorName != null) {
            try {
                mIndicator = (Indicator) Class.forName(indicatorName).newInstance();
            } catch (Exception e) {
                // A name that cannot be loaded throws here, where the library logs the error
                // instead; the name must also be a full class name.
                throw new IllegalArgumentException("indicatorName: " + indicatorName, e);
            }
            mIndicator.setColor(indicatorColor);
            mIndicator.setCallback(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mIndicator != null) {
            mIndicator.setBounds(0, 0, w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIndicator != null) {
            int saveCount = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            mIndicator.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable == mIndicator) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIndicator != null) {
            mIndicator.stop();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    // Runs while this view and its parents are visible and attached (isShown); the super
    // constructor may call in here before mIndicator is set.
    private void updateAnimation() {
        if (mIndicator == null) {
            return;
        }
        if (isShown()) {
            mIndicator.start();
        } else {
            mIndicator.stop();
        }
    }
}
