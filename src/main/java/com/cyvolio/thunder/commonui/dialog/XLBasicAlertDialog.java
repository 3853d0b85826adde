/*
 * Alert dialog whose views come from AlertDialogHolder. All three buttons route through this
 * class's onClick, which calls the matching listener or, when that listener is null, dismisses the
 * dialog. The neutral button starts hidden. Most setters return this so calls can be chained.
 */
package com.cyvolio.thunder.commonui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;

import com.cyvolio.thunder.commonui.R;

import ui.dialog.AlertDialogHolder;

public class XLBasicAlertDialog extends XLBaseDialog implements DialogInterface.OnClickListener {
    /**
     * Owns the inflated content view; every title, message and button access goes through it.
     */
    public final AlertDialogHolder holder;
    /**
     * Only the positive listener has a setter; the neutral and negative listeners are assigned
     * through the public fields.
     */
    public OnClickListener positiveListener;
    public OnClickListener neutralListener;
    public OnClickListener negativeListener;

    public XLBasicAlertDialog(@NonNull Context context) {
        this(context, R.style.ThemeCommonUI_Dialog);
    }

    public XLBasicAlertDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        // Inflated with no parent, then set as the whole dialog content.
        View contentView = AlertDialogHolder.inflate(context, null);
        holder = new AlertDialogHolder(contentView);
        setContentView(contentView);

        initButtons(context);
    }

    public void initButtons(Context context) {
        // Each button passes its DialogInterface constant, so onClick can dispatch by which.
        holder.cancelButton.setOnClickListener(v -> onClick(this, BUTTON_NEGATIVE));
        holder.confirmButton.setOnClickListener(v -> onClick(this, BUTTON_POSITIVE));
        holder.neutralButton.setOnClickListener(v -> onClick(this, BUTTON_NEUTRAL));
        holder.neutralButton.setVisibility(View.GONE);
        // Called after hiding the neutral button so the holder works from the final starting
        // visibility.
        holder.updateButtons();
    }

    public XLBasicAlertDialog setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A which value other than the three button constants does nothing, not even dismiss.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:

                if (neutralListener != null) {
                    neutralListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title shows the default tips string. If the holder has no title view, the call
        // does nothing.
        if (holder.title != null) {
            if (title != null) {
                holder.title.setText(title);
            } else {
                holder.title.setText(R.string.commonui_dialog_title_tips);
            }
        }
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        if (holder.title != null) {
            // An id of 0 falls back to the same default tips string.
            if (titleId != 0) {
                holder.title.setText(titleId);
            } else {
                holder.title.setText(R.string.commonui_dialog_title_tips);
            }
        }
    }

    public XLBasicAlertDialog setButtonVisibility(int whichButton, int visibility) {
        // whichButton takes the DialogInterface BUTTON_ constants, as setCancelButtonHidden shows.
        holder.setButtonVisibility(whichButton, visibility);
        return this;
    }

    public XLBasicAlertDialog setMessage(@StringRes int messageId) {
        if (holder.message != null) {
            holder.message.setText(messageId);
        }
        return this;
    }

    public XLBasicAlertDialog setCancelButtonHidden(boolean hidden) {
        setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, hidden ? View.GONE : View.VISIBLE);
        return this;
    }

    public XLBasicAlertDialog setSubMessage(CharSequence subMessage) {
        if (holder.message != null) {
            // Writes the same message view as setMessage, so whichever runs last wins. A null sub
            // message clears the text.
            holder.message.setText(subMessage == null ? "" : subMessage);
        }
        return this;
    }
}
