/*
 * Draws rings that grow out of a center icon and fade near the end of their life, for as long as
 * the search runs. A self-reposting runnable adds a ring every rippleInterval ms while running is
 * true. Each ring stores only its start time and computes radius and alpha from the view's fields
 * when drawn. onDraw draws the live rings, returns expired ones to the pool and, while running,
 * asks for another frame every 10 ms.
 */
package com.cyvolio.plugin.facetofacetransfer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pools;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.cyvolio.plugin.facetofacetransfer.R;

import app.util.DensityUtils;
import app.text.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 搜索动画展示
 */
public class SearchAnimationView extends View {

    /**
     * One pool per view. Ripple is an inner class and reads the radii, duration and interpolator
     * of the view that created it. A 5000 ms life and a 1200 ms interval keep at most five ripples
     * alive, within the pool size of 8.
     */
    public final Pools.SynchronizedPool<Ripple> ripplePool = new Pools.SynchronizedPool<>(8);

    public Paint paint;
    public int width;
    public int height;
    public Interpolator interpolator;
    public List<Ripple> ripples;

    // 动画参数
    public float startRadius;
    public float endRadius;
    public float centerX;
    public float centerY;
    public int rippleInterval;     // 连续Ripple出现的时间间隔
    public long rippleDuration = 5000; // 每个ripple动画的持续时长（从出现到消失）
    public long lastRippleTime;        // 用于计算距离上一次的动画时长（用于计算间隔）
    public Drawable centerDrawable;
    public boolean showCenter;

    public boolean running;
    /**
     * Runs on the view's message queue and checks running each time, so stopRipples ends the chain
     * at the next post without removing callbacks.
     */
    public Runnable rippleRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                addRipple();
                postDelayed(this, rippleInterval);
            }
        }
    };

    public SearchAnimationView(Context context) {
        super(context);
        init(context);
    }

    public final void init(Context context) {
        paint = new Paint();
        paint.setStrokeWidth(DensityUtils.dp2px(context, 1.0F));
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#A3CDFF"));
        paint.setStyle(Paint.Style.STROKE);

        interpolator = new LinearInterpolator();
        ripples = new ArrayList<>();

        startRadius = DensityUtils.dp2px(context, 24.0F);
        rippleInterval = 1200;

        centerDrawable = context.getResources().getDrawable(R.drawable.icon_nearby_search_center);
        showCenter = true;
    }

    public void startRipples() {
        showCenter = true;
        if (!running) {
            running = true;
            // Runs once right away so the first ring appears without waiting an interval; the
            // running guard keeps a second call from starting a parallel chain.
            rippleRunnable.run();
        }
    }

    public void stopRipples() {
        // Only ends further scheduling; rings already present stay in the list and, since onDraw
        // then schedules no frames, are redrawn only when something else invalidates the view.
        running = false;
    }

    public void hideCenter() {
        showCenter = false;
        invalidate();
    }

    public SearchAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void addRipple() {
        long curTime = System.currentTimeMillis();
        // Skips when the last ring is younger than rippleInterval, so a repost that comes early
        // cannot add two rings close together.
        if (curTime-lastRippleTime < rippleInterval) {
            return;
        }
        Ripple ripple = obtainRipple();
        ripples.add(ripple);

        invalidate();
        lastRippleTime = curTime;
    }

    public final Ripple obtainRipple() {
        Ripple ripple = ripplePool.acquire();
        if (ripple == null) {
            return new Ripple();
        } else {
            ripple.restart();
            return ripple;
        }
    }

    public final void releaseRipple(Ripple ripple) {
        ripplePool.release(ripple);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // height starts at 0, so the geometry is computed on the first layout with a positive
        // height and not again, even if the view is resized.
        if (height <= 0) {
            height = getHeight();
            width = getWidth();
            int offset = getResources().getDimensionPixelSize(R.dimen.connect_activity_tip_margin_bottom);
            // The center is taken in the area above a bottom strip of the tip margin: for 1080 by
            // 1600 px and a 200 px offset it is (540, 700), and endRadius is sqrt(1080² + 900²),
            // about 1406 px.
            RectF rectF = new RectF(0, 0, getWidth(), height-offset);
            centerX = rectF.centerX();
            centerY = rectF.centerY();
            centerDrawable.setBounds((int) (centerX-startRadius), (int) (centerY-startRadius),
                    (int)(centerX+startRadius), (int) (centerY+startRadius));
            // 结束半径取足够覆盖整个View的距离
            endRadius = (float) Math.sqrt(width*width + Math.pow(height-centerY, 2));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showCenter) {
            centerDrawable.draw(canvas);
        }

        Iterator<Ripple> it = ripples.iterator();
        while (it.hasNext()) {
            Ripple ripple = it.next();
            long curTime = System.currentTimeMillis();
            if (curTime-ripple.startTime < rippleDuration) {
                paint.setAlpha(ripple.getAlpha());
                float radius = ripple.getRadius();
                canvas.drawCircle(centerX, centerY, radius, paint);
            } else {
                it.remove();
                releaseRipple(ripple);
            }
        }
        if (!running) {
            return;
        }
        // With rings left, the next frame is requested in 10 ms; with none, drawing stops until
        // addRipple invalidates again.
        if (ListUtils.size(ripples) > 0) {
            postInvalidateDelayed(10);
        }
    }

    public class Ripple {
        public long startTime;

        public Ripple() {
            startTime = System.currentTimeMillis();
        }

        public final float getRadius() {
            // rate runs from 0 to 1 over the ring's life; with the linear interpolator, at 2500 ms
            // of 5000 the radius is halfway between startRadius and endRadius.
            float rate = (System.currentTimeMillis() - startTime) * 1.0f / rippleDuration;
            return startRadius + interpolator.getInterpolation(rate) * (endRadius - startRadius);
        }

        /**
         * 透明度是反过来的
         */
        public final int getAlpha() {
            float rate = (System.currentTimeMillis() - startTime) * 1.0f / rippleDuration;
            // Fully opaque for the first 80 % of the life, then falling linearly: at rate 0.9 it
            // is 255 - 0.1 × 255 = 229, and near the end about 204 before onDraw removes the ring.
            if (rate <= 0.8) {
                return 255;
            } else {
                return (int) (255.0 - (interpolator.getInterpolation(rate) - 0.8) * 255.0);
            }
        }

        public final void restart() {
            startTime = System.currentTimeMillis();
        }
    }
}
