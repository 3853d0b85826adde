/*
 * A confirm/cancel dialog with a settable title and a transparent window background. Each button
 * first dismisses the dialog, then calls its listener if one was set.
 */
package com.cyvolio.plugin.facetofacetransfer.receiver;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.thunder.commonui.dialog.XLBaseDialog;

public class RequestConnectDialog extends XLBaseDialog {

    public View.OnClickListener confirmListener;
    public View.OnClickListener cancelListener;
    public TextView titleView;

    public RequestConnectDialog(Context context) {
        super(context);
        initView(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's title view, which initView assigns in the constructor.
        titleView.setText(title);
    }

    public final void initView(Context context) {

        if (getWindow() != null) {
            // The transparent window lets the layout's own background and shape show through.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setContentView(R.layout.dialog_request_connect);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before the listener runs, so the listener always sees it
                // closed.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });

        titleView = findViewById(R.id.title);
    }

    /**
     * Listeners are read at click time, so they can be set or replaced at any point before a
     * click.
     */
    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }


}
