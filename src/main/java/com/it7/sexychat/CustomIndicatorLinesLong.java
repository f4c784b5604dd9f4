/*
 * Draws an animated row of 50 rounded bars for a com.wang.avi loading indicator. onCreateAnimators
 * gives each bar its own looping animator with a random duration and start delay. Each animator
 * writes its bar's scale into scaleFloats and requests a redraw. draw then scales every bar about
 * its own centre by that value, so the bars pulse out of step.
 */
package com.it7.sexychat;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wang.avi.Indicator;

import java.util.ArrayList;

public class CustomIndicatorLinesLong extends Indicator {
    public static final float SCALE = 1f;

    /**
     * Sets the bar count, which sizes the scale, delay and duration arrays and bounds every loop.
     */
    final int lines = 50;
    float[] scaleFloats = new float[lines];

    @Override
    public void draw(Canvas canvas, Paint paint) {

        // All the bars fit the width. With a 1010-px width, bars are 10 px wide and bar i is
        // centred at x = 20i + 15: 15, 35, 55, and so on, the last at 995.
        float width=getWidth() / (lines * 2 + 1f);
        // This is the vertical centre. Each bar spans from minus to plus height over 2.5, so a
        // 100-px view gives bars 80 px tall before scaling.
        float height=getHeight() / 2;

        for (int i = 0; i < lines; i++) {
            canvas.save();
            canvas.translate(((i * 2) + 2) * width - width / 2, height);
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            // The rectangle is centred on the translated origin, so scaling shrinks each bar
            // toward its own centre; corners use a 5-px radius.
            canvas.drawRoundRect(new RectF(- width / 2, - getHeight() / 2.5f, width / 2, getHeight() / 2.5f), 5, 5, paint);
            canvas.restore();
        }
    }

    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();

        long[] delays = new long[lines];
        long[] durations = new long[lines];

        for (int i = 0; i < lines; i++) {
            final int index = i;

            // Durations run from 400 to 1599 ms and delays from 300 to 1299 ms, because the int
            // cast drops the fraction of the random product.
            durations[i] = 400 + (int) (Math.random() * 1200);
            delays[i] = 300 + (int) (Math.random() * 1000);

            scaleFloats[i] = SCALE;

            // Scale runs 1 → 0.4 → 1, and an INFINITE repeat count repeats it forever.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.4f, 1);
            scaleAnim.setDuration(durations[i]);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.setStartDelay(delays[i]);
            addUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // index is this iteration's copy of i, so each listener updates only its own
                    // bar.
                    scaleFloats[index] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }
}
