// Stand-in for the PhotoView library: an ImageView (no zooming here) that reports a single tap
// outside the drawn picture to its OnOutsidePhotoTapListener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Reports a tap outside the drawn picture on every single tap-up, unlike the PhotoView library,
 * which waits for a confirmed single tap; this stub also has only the Context constructor, so
 * layout inflation cannot build it.
 */
public class PhotoView extends ImageView {

    private OnOutsidePhotoTapListener mOutsidePhotoTapListener;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // With no picture yet there is nothing to be outside of.
                Drawable drawable = getDrawable();
                if (drawable == null) {
                    return false;
                }
                RectF pictureRect = new RectF(drawable.getBounds());
                Matrix imageMatrix = getImageMatrix();
                imageMatrix.mapRect(pictureRect);
                pictureRect.offset(getPaddingLeft(), getPaddingTop());
                if (!pictureRect.contains(e.getX(), e.getY()) && mOutsidePhotoTapListener != null) {
                    mOutsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
                }
                return true;
            }
        });
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        mOutsidePhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
