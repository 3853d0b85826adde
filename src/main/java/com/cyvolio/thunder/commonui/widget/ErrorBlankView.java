package com.cyvolio.thunder.commonui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.thunder.commonui.R;

/**
 * Blank page shown instead of a list: a message for the error type and an optional action button.
 */
public class ErrorBlankView extends LinearLayout {

    public TextView messageView;
    public Button actionButton;

    public ErrorBlankView(Context context) {
        this(context, null);
    }

    public ErrorBlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        messageView = new TextView(context);
        addView(messageView);
        actionButton = new Button(context);
        addView(actionButton);
        setErrorType(0);
        setActionButton(null, null);
    }

    /** 0: nothing to show; any other type: loading failed. */
    public void setErrorType(int type) {
        messageView.setText(type == 0 ? R.string.commonui_error_blank_empty : R.string.commonui_error_blank_failed);
    }

    /** A null text hides the button. */
    public void setActionButton(String text, View.OnClickListener listener) {
        actionButton.setText(text);
        actionButton.setOnClickListener(listener);
        actionButton.setVisibility(text == null ? GONE : VISIBLE);
    }
}
