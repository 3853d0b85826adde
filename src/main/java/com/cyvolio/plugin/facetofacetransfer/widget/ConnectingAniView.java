/*
 * Shows a row of eight dots that pulse in turn as a connecting indicator. The view always measures
 * to a fixed 110 by 10 dp, and initView lays the dots out 14 dp apart at their smallest radius.
 * startAnimation builds one repeating animator per dot, staggered by 100 ms, and plays them
 * together. Each animator writes its dot's radius, and onDraw paints all dots from those values.
 * stopAnimation cancels the set and each animator, clears the list and returns the dots to the
 * small radius.
 */
package com.cyvolio.plugin.facetofacetransfer.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.text.ListUtils;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ConnectingAniView extends View {

    /**
     * These are 2dp and 4dp in pixels; each dot's radius animates between them.
     */
    public final int minRadius, maxRadius;
    public int viewWidth, viewHeight;
    public Dot[] dots;
    public Paint dotPaint;
    public List<Animator> animators;
    public AnimatorSet animatorSet;

    public class Dot {
        public float x, y, radius;

        public Dot(float radius, float x, float y) {
            this.radius = radius;
            this.x = x;
            this.y = y;
        }
    }

    public ConnectingAniView(Context context) {
        super(context);
        minRadius = DensityUtils.dp2px(getContext(), 2);
        maxRadius = DensityUtils.dp2px(getContext(), 4);
        initView(context);
    }

    public ConnectingAniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minRadius = DensityUtils.dp2px(getContext(), 2);
        maxRadius = DensityUtils.dp2px(getContext(), 4);
        initView(context);
    }

    public ConnectingAniView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minRadius = DensityUtils.dp2px(getContext(), 2);
        maxRadius = DensityUtils.dp2px(getContext(), 4);
        initView(context);
    }

    public final void initView(Context context) {
        animators = new ArrayList<>();
        viewWidth = DensityUtils.dp2px(context, 110);
        viewHeight = DensityUtils.dp2px(context, 10);
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.parseColor("#FFA3CDFF"));

        dots = new Dot[8];
        int spaceX = DensityUtils.dp2px(context, 14);
        for (int i = 0; i < 8; i++) {
            // The first center sits at maxRadius so the largest dot is not clipped. The last is at
            // 4 + 7 × 14 = 102dp and reaches 106dp at full size, inside the 110dp width. All dots
            // share the vertical center.
            dots[i] = new Dot(minRadius, maxRadius + i * spaceX, viewHeight / 2);
        }
        resetDots();
    }

    public final void resetDots() {
        for (Dot dot : dots) {
            dot.radius = minRadius;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < 8; i++) {
            canvas.drawCircle(dots[i].x, dots[i].y, dots[i].radius, dotPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the size was fixed in initView.
        this.setMeasuredDimension(viewWidth, viewHeight);
    }

    public void startAnimation() {
        resetDots();
        for (int i = 0; i < 8; i++) {
            // Delays of 0, 100, … 700 ms make the pulse run from left to right.
            animators.add(createDotAnimator(i, i * 100));
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    // each dot pulses once per second; the first dot's updates trigger redraws
    public final ValueAnimator createDotAnimator(final int index, long offset) {
        // Six evenly spaced values over 1000 ms: the dot grows for 200 ms, shrinks for 200 ms,
        // then rests at minRadius for 600 ms before repeating.
        ValueAnimator animator = ValueAnimator.ofFloat(minRadius, maxRadius, minRadius, minRadius, minRadius, minRadius);
        animator.setDuration(1000);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dots[index].radius = (float) animation.getAnimatedValue();
                // All animators tick on the same frames, so one invalidate per frame from dot 0,
                // which has no start delay, redraws every dot.
                if (index == 0) {
                    invalidate();
                }
            }
        });
        animator.setStartDelay(offset);
        return animator;
    }

    public void stopAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (!ListUtils.isEmpty(animators)) {
            for (Animator animator : animators) {
                animator.cancel();
            }
            // Clearing the list lets the next startAnimation begin with eight fresh animators.
            animators.clear();
        }
        resetDots();
    }
}
