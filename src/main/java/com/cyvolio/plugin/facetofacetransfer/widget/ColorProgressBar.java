/*
 * Draws a horizontal progress bar: a square or rounded track across the full view, and a fill from
 * the left whose width is the view width times progress over maxProgress. onSizeChanged takes the
 * view height as the bar thickness, rebuilds the track, then reruns setProgress so the fill
 * follows the new size. setMaxProgress reruns it the same way. Colors, radius and progress are set
 * through setters that store the value; the color and progress setters also request a redraw.
 */
package com.cyvolio.plugin.facetofacetransfer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ColorProgressBar extends View {

    /**
     * 0 means square corners. setRadius accepts only positive values, so it cannot set a rounded
     * bar back to square.
     */
    public int radius = 0;
    @ColorInt
    public int bgColor, progressColor;
    public float maxProgress = 100;
    public float progress = 0;
    public float width, strokeWidth, progressWidth;
    public boolean scanning = false;

    public RectF bgRect, progressRect, scanRect, highlightRect;
    public Paint bgPaint, progressPaint, scanPaint, highlightPaint;
    public ScanProgress scanListener;

    public ColorProgressBar(Context context) {
        this(context, null);
    }

    public ColorProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    public final void initPaints() {
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgColor = Color.parseColor("#EFEFF0");
        bgPaint.setColor(bgColor);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressColor = Color.parseColor("#0050FF");
        progressPaint.setColor(progressColor);

        scanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-sized layout keeps the previous geometry.
        if (w <= 0 || h <= 0) {
            return;
        }

        width = w;
        // The bar fills the whole height, so the height serves as both the stroke width and the
        // bottom of each rect.
        strokeWidth = h;
        bgPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        scanPaint.setStrokeWidth(strokeWidth);

        bgRect = new RectF(0, 0, width, strokeWidth);
        // Dropping the fill makes setProgress rebuild progressRect at the new size even when
        // progress is unchanged.
        progressRect = null;
        setProgress(progress);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bgRect != null) {
            if (radius > 0) {
                canvas.drawRoundRect(bgRect, radius, radius, bgPaint);
            } else {
                canvas.drawRect(bgRect, bgPaint);
            }
        }

        // At 0 or negative progress nothing is drawn over the track, even if a fill rect exists.
        if (progress > 0) {
            drawProgress(canvas);
            drawScan(canvas);
        }
    }

    public final void drawScan(Canvas canvas) {
        if (!scanning) {
            return;
        }

        if (scanRect != null) {
            if (radius > 0) {
                canvas.drawRoundRect(scanRect, radius, radius, scanPaint);
            } else {
                canvas.drawRect(scanRect, scanPaint);
            }
        }


        if (highlightRect != null) {
            if (radius > 0) {
                canvas.drawRoundRect(highlightRect, radius, radius, highlightPaint);
            } else {
                canvas.drawRect(highlightRect, highlightPaint);
            }
        }
    }

    public final void drawProgress(Canvas canvas) {
        if (progressRect == null) {
            return;
        }

        if (radius > 0) {
            canvas.drawRoundRect(progressRect, radius, radius, progressPaint);
        } else {
            canvas.drawRect(progressRect, progressPaint);
        }
    }

    public final boolean attachScanListener(ScanProgress scanListener) {
        boolean changed = this.scanListener != scanListener ||
                (scanRect == null || scanRect.right != progressWidth);
        if (!changed) {
            return false;
        }

        this.scanListener = scanListener;
        if (scanListener == null) {
            return false;
        }

        if (scanRect == null) {
            scanListener.getValue();
            throw null;
        }
        scanListener.getValue();
        throw null;
    }

    public final void setScanProgress(float scanProgress) {
        if (scanListener == null) {
            return;
        }

        if (scanProgress < 0) {
            return;
        }
        if (highlightRect == null) {
            scanListener.getValue();
            throw null;
        }
        scanListener.getValue();
        throw null;
    }

    public final void setBgColor(@ColorInt int bgColor) {
        // The field starts at the paint's #EFEFF0, so only a different color is applied.
        if (this.bgColor == bgColor) {
            return;
        }

        this.bgColor = bgColor;
        bgPaint.setColor(bgColor);
        invalidate();
    }

    public final void setProgressColor(@ColorInt int progressColor) {
        // Same change check as setBgColor: an equal color skips the redraw.
        if (this.progressColor == progressColor) {
            return;
        }

        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
        invalidate();
    }

    public final void setRadius(int radius) {
        if (radius > 0) {
            this.radius = radius;
        }
    }

    public final void setMaxProgress(float maxProgress) {
        // Rejecting 0 and negatives keeps the division in setProgress finite. The current fill is
        // recomputed for the new maximum.
        if (maxProgress > 0) {
            this.maxProgress = maxProgress;
            progressRect = null;
            setProgress(progress);
        }
    }

    public final void setProgress(float progress) {
        // Returns early only when progress is unchanged and a fill rect with positive width
        // already exists. A dropped or zero-width rect is always rebuilt.
        if (!(this.progress != progress || progressRect == null || progressRect.right <= 0)) {
            return;
        }

        this.progress = progress;
        // For example, width 300px, progress 25 and max 100 give a 75px fill. Before the first
        // layout the width is 0, so the fill is 0 until onSizeChanged recomputes it.
        progressWidth = width * progress / maxProgress;
        if (progressRect == null) {
            // After a size or maximum change the rect is created anew; otherwise it is edited in
            // place.
            progressRect = new RectF(0, 0, progressWidth, strokeWidth);
        } else {
            progressRect.right = progressWidth;
            progressRect.bottom = strokeWidth;
        }

        // With no scan listener, attachScanListener returns false, so every progress change ends
        // in invalidate.
        if (!attachScanListener(scanListener)) {
            invalidate();
        }
    }

    public final float getProgress() {
        return progress;
    }

    public static final class ScanProgress {
        // scan support has no implementation; any call throws
        public int getValue() {
            throw null;
        }
    }
}
