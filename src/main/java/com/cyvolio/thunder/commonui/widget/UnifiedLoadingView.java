/*
 * Shows one of two loading indicators in a FrameLayout. One is a thin progress bar pinned to the
 * top and the other is a full-size loading page, and both are created and added once at
 * construction. currentView points at the active one and loadingType records the choice; setType
 * swaps them by dismissing the old one and showing the new one. Every visibility change goes
 * through show or applyVisibility, so the active indicator is shown or dismissed together with the
 * container.
 */
package com.cyvolio.thunder.commonui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import ui.drawable.DialogController;

/**
 * 通用的网页加载样式View,同时管理 WebpageProgressBar 和 SimpleLoadingPageView
 */
public class UnifiedLoadingView extends FrameLayout {

    public SimpleLoadingPageView simpleLoadingView;
    public WebpageProgressBar webpageProgressBar;
    /**
     * 当前显示的是哪个 View
     */
    public DialogController currentView;
    /**
     * 1 为横线进度条，其余为加载页
     */
    public int loadingType = 2;

    public UnifiedLoadingView(Context context) {
        this(context, null);
    }

    public UnifiedLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnifiedLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public final void initViews(Context context) {
        simpleLoadingView = new SimpleLoadingPageView(context, SimpleLoadingPageView.STYLE_CENTER);
        webpageProgressBar = new WebpageProgressBar(context);

        currentView = simpleLoadingView;

        // This is 2 dp converted to pixels and truncated: a density of 3.0 gives 6 px and a
        // density of 1.5 gives 3 px.
        int webProgressBarHeight = (int) (2 * context.getResources().getDisplayMetrics().density);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, webProgressBarHeight);
        barParams.gravity = Gravity.TOP;
        addView(webpageProgressBar, barParams);

        // The page is added after the bar, so it is drawn above the bar where the two overlap.
        LayoutParams pageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pageParams.gravity = Gravity.CENTER;
        addView(simpleLoadingView, pageParams);

        currentView = simpleLoadingView;
        loadingType = 2;
    }

    public void show() {
        // Calls super directly because the overridden setVisibility(VISIBLE) calls back into show
        // and would recurse.
        super.setVisibility(VISIBLE);
        currentView.show();
    }

    public void hide() {
        applyVisibility(GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        // VISIBLE goes through show so the active indicator starts too; INVISIBLE and GONE first
        // dismiss it.
        if (visibility == VISIBLE) {
            show();
        } else {
            applyVisibility(visibility);
        }
    }

    public final void applyVisibility(int visibility) {
        currentView.dismiss();
        super.setVisibility(visibility);
    }

    public void setContentLayoutParams(int topMargin) {
        int height = FrameLayout.LayoutParams.WRAP_CONTENT;
        // After construction this holds the params set in initViews, so the null branch only
        // covers a view that has no params. Either way the page changes from filling the parent to
        // wrap-content height anchored at the top, offset by topMargin pixels.
        LayoutParams layoutParams = (LayoutParams) simpleLoadingView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            layoutParams.topMargin = topMargin;
            layoutParams.gravity = Gravity.TOP;
            simpleLoadingView.setLayoutParams(layoutParams);
        } else {
            layoutParams.topMargin = topMargin;
            layoutParams.height = height;
            layoutParams.gravity = Gravity.TOP;
            requestLayout();
        }
    }

    public void setPageLoadingViewBgColor(int color) {
        if (simpleLoadingView != null) {
            simpleLoadingView.setBackgroundColor(color);
        }
    }

    /**
     *  @param type : 1 为横线进度条，其余为加载页
     */
    public void setType(int type) {
        // Any value other than 1 selects the loading page, so switching from 2 to 3 still
        // dismisses and then re-shows that same view.
        if (loadingType == type) {
            return;
        }
        currentView.dismiss();
        loadingType = type;

        if (loadingType == 1) {
            currentView = webpageProgressBar;
        } else {
            currentView = simpleLoadingView;
        }
        currentView.show();
    }
}
