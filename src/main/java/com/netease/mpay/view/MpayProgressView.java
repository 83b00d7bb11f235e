/*
 * Shows a loading screen made of a full-size child view whose background is a spinning
 * ProgressDrawable, with a logo bitmap drawn centred beneath it by onDraw. The constructor reads
 * the spinner and logo resources from XML attributes and falls back to built-in drawables when
 * they are not set. onMeasure records the size that onDraw uses to scale the logo, and onLayout
 * starts the spinner half a second after each layout pass while the view is visible.
 */
package com.netease.mpay.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.mpay.R;

/**
 * 正在加载界面
 */
public class MpayProgressView extends FrameLayout {
    private Resources resources;
    private ProgressDrawable progressDrawable;
    private View progressView;
    private int logoResId;
    private Paint paint;
    private Bitmap scaledLogo;
    private int viewWidth, viewHeight;

    public MpayProgressView(Context context) {
        this(context, null);
    }

    public MpayProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MpayProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resources = context.getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MpayProgressView);
        int progressResId = typedArray.getResourceId(R.styleable.MpayProgressView_mpay_progress, R.drawable.netease_mpay__progress_loading);
        logoResId = typedArray.getResourceId(R.styleable.MpayProgressView_mpay_logo, R.drawable.netease_mpay__progress_logo);
        typedArray.recycle();

        progressView = new View(context);
        progressDrawable = new ProgressDrawable(context, progressResId, progressView);
        progressView.setBackgroundDrawable(progressDrawable);
        addView(progressView);

        paint = new Paint();
        paint.setAntiAlias(true);
        // A frame layout skips its own drawing unless told otherwise; onDraw draws the logo.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before the first measure the size is zero, and Bitmap.createScaledBitmap rejects a zero
        // width or height, so drawing the logo is skipped.
        if (viewWidth <= 0 || viewHeight <= 0)
            return;

        // The logo is decoded and scaled once, to two thirds of each dimension; for example, a
        // 300x600 view gives a 200x400 logo. Later size changes do not rescale it.
        if (scaledLogo == null) {
            scaledLogo = BitmapFactory.decodeResource(resources, logoResId);
            scaledLogo = Bitmap.createScaledBitmap(scaledLogo, viewWidth * 2 / 3, viewHeight * 2 / 3, false);
        }

        // Centring offset, for the example above: (300 - 200) / 2 = 50 on the x axis and (600 -
        // 400) / 2 = 100 on the y axis.
        canvas.drawBitmap(scaledLogo, (viewWidth - scaledLogo.getWidth()) / 2, (viewHeight - scaledLogo.getHeight()) / 2, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getVisibility() == View.VISIBLE) {
            // Each layout pass while the view is visible posts another start call, run 500 ms
            // later on the UI thread.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDrawable.start();
                }
            }, 500);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are recorded regardless of mode for onDraw; an unspecified spec can give 0,
        // which makes onDraw skip the logo.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = w;
        viewHeight = h;
        setMeasuredDimension(w, h);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
