package com.cyvolio.thunder.commonui.widget;

import android.content.Context;
import android.widget.ProgressBar;

import ui.drawable.DialogController;

/**
 * Thin running bar along the top of a page, hidden until show().
 */
public class WebpageProgressBar extends ProgressBar implements DialogController {

    public WebpageProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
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
