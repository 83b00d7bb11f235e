/*
 * Draws a resource bitmap stretched to its bounds and tilted 10 degrees about the centre, and
 * provides a repeating rotation animation that is applied to the host view rather than drawn by
 * the drawable. setBounds decodes and scales the bitmap for each new size and creates the
 * animation once, pivoting at the centre of the first non-empty bounds. start and stop then attach
 * or clear that animation on the view passed to the constructor. The drawable's own callback
 * forwards invalidation and scheduling requests to that same view.
 */
package com.netease.mpay.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class ProgressDrawable extends Drawable implements Animatable {
    private Bitmap image;
    private Resources resources;
    private int resId;
    private View view;
    private boolean animationCreated = false;
    private Animation animation;
    private Paint paint;
    private int width, height;
    /**
     * Routes invalidate and schedule requests to the host view, so invalidateSelf in draw reaches
     * that view.
     */
    private Callback callback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            view.invalidateDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            view.scheduleDrawable(who, what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            view.unscheduleDrawable(who, what);
        }
    };

    public ProgressDrawable(Context context, int resId, View view) {
        this.resId = resId;
        resources = context.getResources();
        this.view = view;
        setCallback(callback);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void createAnimation() {
        if (!animationCreated) {
            Animation animation;
            // The pivot is in pixels relative to the animated view but uses the drawable's size;
            // for example, 120x120 bounds pivot at (60, 60). Integer division drops the half pixel
            // for odd sizes.
            animation = new RotateAnimation(0, 360f, width / 2, height / 2);
            // -1 is Animation.INFINITE; each 700 ms turn restarts from 0 degrees and eases in and
            // out.
            animation.setRepeatCount(-1);
            animation.setRepeatMode(Animation.RESTART);
            animation.setDuration(700);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            this.animation = animation;
            animationCreated = true;
        }
    }

    @Override
    public void draw(Canvas canvas) {

        if (image != null) {
            canvas.save();
            // The fixed 10 degree tilt is applied on every frame; the spinning motion comes only
            // from the view animation.
            canvas.rotate(10f, getBounds().centerX(), getBounds().centerY());
            canvas.drawBitmap(image, getBounds().left, getBounds().top, paint);
            canvas.restore();
        }

        // Requesting another draw after each frame makes the drawable redraw continuously while
        // its callback is attached.
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        // Not running before setBounds has created the animation.
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        width = right - left;
        height = bottom - top;
        // Empty bounds, common before layout, have nothing to scale to.
        if (width <= 0 || height <= 0)
            return;
        // The bitmap is scaled again for each new size.
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            Bitmap tmpImage = BitmapFactory.decodeResource(resources, resId);
            // The bitmap is scaled to the exact bounds without filtering, so the aspect ratio is
            // not preserved.
            image = Bitmap.createScaledBitmap(tmpImage, width, height, false);
            tmpImage.recycle();
        }
        createAnimation();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void start() {
        // A start before the first non-empty setBounds does nothing.
        if (animation != null) {
            view.startAnimation(animation);
        }
    }

    @Override
    public void stop() {
        // Clears whatever animation the host view has, including one not started by this drawable.
        view.clearAnimation();
    }
}
