/*
 * Stand-in for Google Maps' BitmapDescriptor: a marker icon, either a coloured default pin given by
 * its hue or a drawable resource. Made by BitmapDescriptorFactory; the stand-in map draws it with
 * draw(...): a hue as a filled dot with a white rim, a resource as its drawable (a grey dot when
 * the resource can't be loaded).
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final float hue;
    private final int resourceId;
    private Drawable drawable;
    private boolean loaded;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /**
     * Draws the icon with its bottom centre at (x, y); used by the stand-in map view.
     */
    public void draw(Canvas canvas, Context context, float x, float y) {
        float density = context.getResources().getDisplayMetrics().density;
        if (resourceId != 0 && !loaded) {
            loaded = true;
            try {
                drawable = context.getResources().getDrawable(resourceId, context.getTheme());
            } catch (Resources.NotFoundException e) {
                drawable = null;
            }
        }
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) (32 * density);
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) (32 * density);
            drawable.setBounds((int) (x - width / 2f), (int) (y - height), (int) (x + width / 2f), (int) y);
            drawable.draw(canvas);
            return;
        }
        int color = resourceId != 0 ? Color.GRAY : Color.HSVToColor(new float[] {hue, 1f, 1f});
        float radius = 7 * density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y - radius, radius + 2 * density, paint);
        paint.setColor(color);
        canvas.drawCircle(x, y - radius, radius, paint);
    }
}
