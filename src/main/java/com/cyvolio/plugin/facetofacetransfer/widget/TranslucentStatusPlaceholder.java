/*
 * Reserves a strip as tall as the status bar, whatever height the layout asks for. On API 19
 * exactly it also fills the strip with a colored child view. On other levels the strip stays
 * empty, and below API 19 its height is 0.
 */
package com.cyvolio.plugin.facetofacetransfer.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cyvolio.plugin.facetofacetransfer.R;

import app.base.common.util.ui.ScreenUtils;

/**
 * 共用的状态栏占位组件
 */

public class TranslucentStatusPlaceholder extends FrameLayout {

    public TranslucentStatusPlaceholder(Context context) {
        this(context, null);
    }

    public TranslucentStatusPlaceholder(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslucentStatusPlaceholder(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addPlaceholderView();
    }

    /**
     * FrameLayout's four-argument constructor exists only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TranslucentStatusPlaceholder(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addPlaceholderView();
    }

    public final void addPlaceholderView() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            View view = new View(getContext());
            view.setBackgroundColor(getResources().getColor(R.color.commonui_status_bar_color));
            // The child's height comes from the same method as the measured height, so the color
            // covers the whole strip.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(getContext()));
            view.setLayoutParams(lp);
            addView(view, lp);
        }
    }

    public static int getStatusBarHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = ScreenUtils.getStatusBarHeight(context);
            // A zero from ScreenUtils falls back to a fixed dimension resource.
            if (statusBarHeight == 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(R.dimen.translucent_status_bar_placeholder_height);
            }
            return statusBarHeight;
        } else {
            return 0;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first; the height is then replaced, so match_parent or
        // wrap_content in the layout has no effect on it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int statusBarHeight = getStatusBarHeight(getContext());
        setMeasuredDimension(getMeasuredWidth(), statusBarHeight);
    }
}
