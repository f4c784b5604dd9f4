/*
 * Replaces the drawer toggle's arrow drawable with a subclass that paints a filled circle, and
 * optional centred text, over the top right of the icon. The constructor swaps the new drawable in
 * after the superclass has built its own. Each public setter only forwards to that drawable, which
 * stores the value and calls invalidateSelf so the icon is drawn again.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * Drawer toggle whose hamburger icon carries a badge: a circle with a short text (the unread
 * messages count) at its top right corner.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    /**
     * Installed as the toggle's icon in the constructor and never replaced, so every setter below
     * changes what is on screen.
     */
    private BadgeDrawerArrowDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

        badgeDrawable = new BadgeDrawerArrowDrawable(activity);
        // Keep the colour the toggle took from the action bar's theme
        badgeDrawable.setColor(getDrawerArrowDrawable().getColor());
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeColor(int color) {
        badgeDrawable.setBadgeColor(color);
    }

    public void setBadgeTextColor(int color) {
        badgeDrawable.setBadgeTextColor(color);
    }

    public void setBadgeText(String text) {
        badgeDrawable.setBadgeText(text);
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.setBadgeEnabled(enabled);
    }


    /**
     * Paints the normal hamburger or arrow through super.draw first, then the badge over it when
     * enabled. It starts disabled, with a red circle, white bold centred text and empty text.
     */
    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

        // Badge radius as a part of the icon's width
        private static final float RADIUS_FACTOR = 0.25f;

        private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String text = "";
        private boolean enabled = false;

        BadgeDrawerArrowDrawable(Context context) {
            super(context);

            backgroundPaint.setColor(Color.RED);

            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            if (!enabled) {
                return;
            }

            Rect bounds = getBounds();
            // Example: a 48 pixel wide icon gives a radius of 12, so the circle's centre sits 12
            // pixels in from the right and top edges and the circle touches both.
            float radius = bounds.width() * RADIUS_FACTOR;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

            // A null or empty text leaves a plain coloured dot.
            if (text != null && text.length() > 0) {
                // The size is 1.2 times the radius, 14.4 in the 48 pixel example. The text is
                // never measured, so the size does not depend on its length.
                textPaint.setTextSize(radius * 1.2f);
                // Baseline that centres the text vertically in the circle
                float baseline = centerY - (textPaint.ascent() + textPaint.descent()) / 2;
                canvas.drawText(text, centerX, baseline, textPaint);
            }
        }

        void setBadgeColor(int color) {
            backgroundPaint.setColor(color);
            invalidateSelf();
        }

        void setBadgeTextColor(int color) {
            textPaint.setColor(color);
            invalidateSelf();
        }

        /**
         * Null is accepted: draw checks for it and shows the circle without text.
         */
        void setBadgeText(String text) {
            this.text = text;
            invalidateSelf();
        }

        void setBadgeEnabled(boolean enabled) {
            this.enabled = enabled;
            invalidateSelf();
        }
    }
}
