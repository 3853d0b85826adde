package com.cyvolio.thunder.commonui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ui.drawable.DialogController;

/**
 * Whole-page loading view: a spinner in the middle, hidden until show().
 */
public class SimpleLoadingPageView extends FrameLayout implements DialogController {

    /** Style with the spinner centred on the page. */
    public static final int STYLE_CENTER = 0;

    public ProgressBar spinner;

    public SimpleLoadingPageView(Context context, int style) {
        super(context);
        spinner = new ProgressBar(context);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void dismiss() {
        setVisibility(GONE);
    }
}
