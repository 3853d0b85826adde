package com.cyvolio.plugin.facetofacetransfer.common;

import android.content.DialogInterface;
import android.view.View;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.thunder.commonui.dialog.XLAlertDialog;
import com.cyvolio.thunder.commonui.dialog.XLBaseDialog;
import com.cyvolio.thunder.commonui.dialog.XLBasicAlertDialog;

/**
 * Base of the send and receive screens: the two transfer flags, the result dialogs and the exit
 * confirmation asked on back while a transfer is active.
 */
public abstract class BaseTransferFileActivity extends BaseCommonActivity {

    /** Set by an interruption: per-file callbacks are ignored from then on. */
    public boolean pendingFlag;
    /** Set when the transfer ended: speed and time texts are frozen. */
    public boolean transferDone;

    public XLBaseDialog dialog;

    /** True while leaving needs the user's confirmation. */
    public abstract boolean isTransferActive();

    public abstract void onTransferInterrupted(String result);

    /** The user confirmed leaving; the screen closes. */
    public void onExitConfirmed() {
        notifyTransferClosed();
    }

    @Override
    public void onBackPressed() {
        if (isTransferActive()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    public final void showExitDialog() {
        XLBasicAlertDialog exitDialog = new XLBasicAlertDialog(this);
        exitDialog.setTitle(R.string.exit_transfer_title);
        exitDialog.setSubMessage(getString(R.string.exit_transfer_tip));
        exitDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                onExitConfirmed();
            }
        });
        showTransferDialog(exitDialog);
    }

    /** A one-button tip with the result, e.g. how many files arrived before the link dropped. */
    public void showResultTip(String tip) {
        XLAlertDialog tipDialog = new XLAlertDialog(this);
        tipDialog.setTitle(tip);
        hideCancelButton(tipDialog);
        showTransferDialog(tipDialog);
    }

    /** The other phone is gone: says so, with what was sent. */
    public void showNoConnectDialog(String content) {
        XLAlertDialog noConnectDialog = new XLAlertDialog(this);
        noConnectDialog.setTitle(R.string.no_connect_title);
        noConnectDialog.content = content;
        hideCancelButton(noConnectDialog);
        showTransferDialog(noConnectDialog);
    }

    /** The other phone was told (or could not be reached): the screen closes. */
    public void notifyTransferClosed() {
        dismissTransferDialog();
        finish();
    }

    public final void hideCancelButton(XLAlertDialog alertDialog) {
        alertDialog.cancelButton.setVisibility(View.GONE);
        alertDialog.updateButtons();
    }

    public final void showTransferDialog(XLBaseDialog newDialog) {
        dismissTransferDialog();
        dialog = newDialog;
        dialog.show();
    }

    public final void dismissTransferDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        dismissTransferDialog();
        super.onDestroy();
    }
}
