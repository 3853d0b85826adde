/*
 * Sweeps a colored block from left to right behind a background drawable, repeating until stopped,
 * to show a transfer in progress. startSweep waits for layout through post, then drives the
 * block's left edge with a looping ValueAnimator. stopAnimation cancels it and shrinks the block
 * to nothing.
 */
package com.cyvolio.plugin.facetofacetransfer.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cyvolio.plugin.facetofacetransfer.R;

import app.util.DensityUtils;

/**
 * 投递文件中的动画效果
 */

public class TransferringAniView extends View{

    public ValueAnimator animator;
    public Drawable blockDrawable;
    public Drawable bgDrawable;
    public int travelDistance;
    public int targetWidth;
    public int targetHeight;

    public TransferringAniView(Context context) {
        super(context);
        init(context);
    }

    public final void init(Context context) {
        // -1 marks the size as not yet taken; startSweep fills both from the laid-out view the
        // first time it runs.
        targetWidth = -1;
        targetHeight = -1;
        travelDistance = DensityUtils.dp2px(context, 90.0F);
        bgDrawable = context.getResources().getDrawable(R.drawable.icon_transferring_bg);
        blockDrawable = context.getResources().getDrawable(R.drawable.icon_transferring_color_block);
        setBackgroundColor(Color.parseColor("#FFE7E7E7"));
    }

    public TransferringAniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TransferringAniView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void startSweep() {
        post(new Runnable() {
            @Override
            public void run() {
                if (targetWidth == -1 && targetHeight == -1) {
                    targetWidth = getWidth();
                    targetHeight = getHeight();
                }
                bgDrawable.setBounds(0, 0, targetWidth, targetHeight);

                // The left edge goes from fully off the left side to the right edge: with
                // travelDistance 270 px and width 1080 px it runs from -270 to 1080 every 2000 ms.
                animator = ValueAnimator.ofInt(-travelDistance, targetWidth);
                animator.setDuration(2000);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int left = (Integer) animation.getAnimatedValue();
                        blockDrawable.setBounds(left, 0, left + travelDistance, targetHeight );
                        invalidate();
                    }
                });
                animator.start();
            }
        });
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        // Empty bounds make the block draw nothing, so only the background shows after stopping.
        blockDrawable.setBounds(0,0,0,0);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn after the block, so it covers the block wherever it is opaque.
        blockDrawable.draw(canvas);
        bgDrawable.draw(canvas);
    }
}
