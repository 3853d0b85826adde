/*
 * Shows one nearby device as a portrait icon with the device's extra text below it, and animates
 * its appearance. startExpandAnimation grows the icon from its center, and when it ends
 * startRevealAnimation widens a colored circle behind the icon while fading it out. setXLBleDevice
 * stores the device and precomputes where its text goes; onDraw reads that device, so it must be
 * set before the first draw. Clicks pass the stored device to a NearbySearchView listener, and the
 * showAt rectangle is only stored and returned for callers.
 */
package com.cyvolio.plugin.facetofacetransfer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.XLBleDevice;

import app.util.DensityUtils;

public class DevicePortraitView extends View {

    public int minRadius;
    public int viewWidth, viewHeight;
    public RectF showAtRect;
    public float centerX;
    public Drawable portrait;
    public Paint circlePaint;
    public Paint textPaint;
    public int currentRadius;
    public XLBleDevice device;
    public int textX, textY;

    public RectF getShowAtRectF() {
        return showAtRect;
    }

    public void setShowAtRectF(RectF rectF) {
        showAtRect = rectF;
    }

    public XLBleDevice getXLBleDevice() {
        return device;
    }

    public DevicePortraitView(Context context) {
        super(context);
        initView(context);
    }

    public DevicePortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DevicePortraitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        viewWidth = DensityUtils.dp2px(context, 100);
        viewHeight = DensityUtils.dp2px(context, 113);
        minRadius = DensityUtils.dp2px(context, 30);
        portrait = context.getResources().getDrawable(R.drawable.icon_device_portrait);
        // This is the center of the top square of side viewWidth, about 50dp, used as both x and y
        // for the icon and the circle.
        centerX = new RectF(0, 0, viewWidth, viewWidth).centerX();

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.parseColor("#FFFFC6A1"));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DensityUtils.sp2px(context, 12));
        textPaint.setColor(Color.parseColor("#FF6A707C"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the reveal runs the radius is 0, so no circle is drawn.
        if (currentRadius > 0) {
            canvas.drawCircle(centerX, centerX, currentRadius, circlePaint);
        }
        // Until the expand animation sets its bounds, the drawable has empty bounds and shows
        // nothing.
        portrait.draw(canvas);
        if(!TextUtils.isEmpty(device.getExtra())){
            canvas.drawText(device.getExtra(), textX, textY, textPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(viewWidth, viewHeight);
    }

    // grows the portrait from the center, then plays the reveal ripple
    public void startExpandAnimation() {
        // The radius goes from 0 to 30dp over 400 ms, so the icon ends as a 60dp square centered
        // at (centerX, centerX).
        ValueAnimator expandAnimator = ValueAnimator.ofInt(0, minRadius);
        expandAnimator.setDuration(400);
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int step = (int) animation.getAnimatedValue();
                int left = (int) (centerX - step);
                int right = (int) (centerX + step);
                // Left and top share a value, as do right and bottom, because the center's x and y
                // are equal.
                portrait.setBounds(left, left, right, right);
                invalidate();
            }
        });
        expandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startRevealAnimation();
            }
        });
        expandAnimator.start();
    }

    public final void startRevealAnimation() {
        // The radius runs from 30dp to half the width, 50dp, so the circle starts at the icon's
        // edge and grows to the view's edge.
        ValueAnimator radiusAnimator = ValueAnimator.ofInt(minRadius, viewWidth / 2);
        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRadius = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        // The alpha animator requests no redraw. The radius animator in the same set invalidates
        // on each frame, and that redraw picks up the new alpha.
        ValueAnimator alphaAnimator = ValueAnimator.ofInt(255, 0);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                circlePaint.setAlpha(alpha);
            }
        });

        AnimatorSet set = new AnimatorSet();
        // After 300 ms the circle stays at full size with alpha 0, so it is still drawn but
        // invisible.
        set.setDuration(300);
        set.playTogether(radiusAnimator, alphaAnimator);
        set.start();
    }

    public void setXLBleDevice(XLBleDevice device) {
        this.device = device;
        // device must be non-null, since getExtra is read at once. The text is centered
        // horizontally here, and textY puts its baseline 4dp above the bottom of the top square.
        float width = textPaint.measureText(device.getExtra());
        textX = (int) ((viewWidth - width) / 2);
        textY = viewWidth - DensityUtils.dp2px(getContext(), 4);
    }

    public void setListener(final NearbySearchView.DeviceClickListener listener) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The device is read at click time, so the most recent setXLBleDevice is the
                    // one reported.
                    listener.onDeviceClick(device);
                }
            }
        });
    }
}
