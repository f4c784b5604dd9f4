package com.it7.sexychat;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: rounds the corners of the picture.
 */
public class RoundRectTransform implements Transformation {

    // Corner radius as a part of the picture's shorter side
    private static final float RADIUS_FACTOR = 0.08f;

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        float radius = Math.min(width, height) * RADIUS_FACTOR;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        // Picasso wants the source recycled when another bitmap is returned
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "roundRect(" + RADIUS_FACTOR + ")";
    }
}
