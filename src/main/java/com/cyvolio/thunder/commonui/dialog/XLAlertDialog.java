/*
 * Builds an alert dialog from the xl_alert_dialog layout with a title, optional content and sub
 * content, an optional top icon, and cancel and confirm buttons. The constructor inflates the
 * layout and calls initViews, which finds the views and wires the button, sub content and checkbox
 * listeners. Callers set the public text, icon and listener fields. show() then calls refresh,
 * which copies those fields into the views and rebuilds the title constraints. Because refresh
 * reads the fields only when it runs, field changes made after show take effect only when refresh
 * runs again.
 */
package com.cyvolio.thunder.commonui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.thunder.commonui.R;

import app.util.DensityUtils;

public class XLAlertDialog extends XLBaseDialog {
    /**
     * These view references are filled by initViews from rootView during construction;
     * confirmButton is the last one assigned.
     */
    public TextView contentView;
    public TextView secondaryContentView;
    public TextView subContentView;
    public CheckBox subContentCheckBox;
    public TextView cancelButton;
    public TextView confirmButton;
    public View dividerView;
    public ConstraintLayout contentRoot;
    public ImageView topIcon;

    /**
     * Text fields are copied into views only by refresh. An empty content switches the dialog to
     * its title-only layout, and a non-empty subContent switches it to the two-line content
     * layout.
     */
    public String title = "Note";
    public String content = "";
    public String subContent = "";
    public View.OnClickListener subContentClickListener;
    public CompoundButton.OnCheckedChangeListener checkChangeListener;
    /**
     * When either listener is null, its button just dismisses the dialog; when set, the listener
     * is called instead and must dismiss the dialog itself.
     */
    public OnClickListener cancelListener, confirmListener;

    // 0 表示不显示顶部图标
    public int iconType = 0;



    /**
     * rootView is the inflated layout and the root for every findViewById in initViews.
     */
    public TextView titleView;
    public View rootView;

    /**
     * The layout must be inflated and set as content before initViews, because initViews looks up
     * every child view from rootView.
     */
    public XLAlertDialog(Context context) {
        super(context, R.style.ThunderTheme_Dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.xl_alert_dialog, null);
        setContentView(rootView);
        initViews(context);
    }

    public void setConfirmListener(OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * 设置按钮的处理
     */
    public final void updateButtons() {
        // Returns quietly until both buttons exist.
        if (confirmButton == null || cancelButton == null) {
            return;
        }
        int showButtonCount = 0;
        if (confirmButton.getVisibility() == View.VISIBLE) {
            showButtonCount++;
        }
        if (cancelButton.getVisibility() == View.VISIBLE) {
            showButtonCount++;
        }
        // The vertical divider appears only when both buttons are visible.
        dividerView.setVisibility(cancelButton.getVisibility() == View.VISIBLE && confirmButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // Exactly one visible button gets the full-width bottom background. With zero or two
        // visible buttons, both get the left and right halves. For example, cancel GONE and
        // confirm VISIBLE gives a count of 1, so confirm gets bottom_button_selector and the
        // divider is GONE. Backgrounds are set only here, so later visibility changes need another
        // call.
        if (showButtonCount == 1) {
            if (cancelButton.getVisibility() == View.VISIBLE) {
                setButtonBackground(cancelButton, R.drawable.bottom_button_selector);
            }
            if (confirmButton.getVisibility() == View.VISIBLE) {
                setButtonBackground(confirmButton, R.drawable.bottom_button_selector);
            }
        } else {
            setButtonBackground(cancelButton, R.drawable.left_button_selector);
            setButtonBackground(confirmButton, R.drawable.right_button_selector);
        }
    }

    /**
     * An id of 0 is ignored and the previous title kept. super is not called, so only the stored
     * string changes and titleView updates at the next refresh.
     */
    @Override
    public void setTitle(int titleId) {
        if (titleId != 0) {
            title = getContext().getResources().getString(titleId);
        }
    }

    /**
     * A null title is ignored rather than clearing the stored one.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (title != null) {
            this.title = title.toString();
        }
    }

    /**
     * An id of 0 leaves the content unchanged.
     */
    public void setContent(int contentId) {
        if (contentId != 0) {
            content = getContext().getResources().getString(contentId);
        }
    }

    /**
     * Unlike title and content, the confirm text goes straight onto the button rather than waiting
     * for refresh.
     */
    public void setConfirmText(int confirmId) {
        if (confirmButton != null) {
            confirmButton.setText(confirmId);
        }
    }

    @Override
    public void show() {
        // refresh must run before the window is shown so the views already reflect the fields.
        refresh();
        super.show();
    }

    public final void refresh() {
        titleView.setText(title);
        Context context = getContext();
        updateTopIcon();
        // With no content, the title becomes a multi-line block in a fixed 280x72 dp box, 20 dp
        // from the top. clone reads the current constraints of contentRoot and applyTo writes the
        // edited copy back.
        if (TextUtils.isEmpty(content)) {
            titleView.setSingleLine(false);
            contentView.setVisibility(View.GONE);
            ConstraintSet constraint = new ConstraintSet();
            constraint.clone(contentRoot);
            constraint.setMargin(titleView.getId(), ConstraintSet.TOP, DensityUtils.dp2px(context, 20.0f));
            constraint.constrainWidth(titleView.getId(), DensityUtils.dp2px(context, 280.0f));
            constraint.constrainHeight(titleView.getId(), DensityUtils.dp2px(context, 72.0f));
            constraint.applyTo(contentRoot);
        } else {
            // The title goes back to the layout's single line, wrapped size and 16dp top margin,
            // in case an earlier show had no content.
            titleView.setSingleLine(true);
            ConstraintSet constraint = new ConstraintSet();
            constraint.clone(contentRoot);
            constraint.setMargin(titleView.getId(), ConstraintSet.TOP, DensityUtils.dp2px(context, 16.0f));
            constraint.constrainWidth(titleView.getId(), ConstraintSet.WRAP_CONTENT);
            constraint.constrainHeight(titleView.getId(), ConstraintSet.WRAP_CONTENT);
            constraint.applyTo(contentRoot);
            // With sub content, the content moves to secondaryContentView and the sub content
            // appears beside it. The checkbox is shown only when there is no sub content click
            // listener but a check listener exists.
            if (TextUtils.isEmpty(subContent)) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(content);
            } else {
                contentView.setVisibility(View.GONE);
                secondaryContentView.setVisibility(View.VISIBLE);
                subContentView.setVisibility(View.VISIBLE);
                secondaryContentView.setText(content);
                subContentView.setText(subContent);
                if (subContentClickListener == null && checkChangeListener != null) {
                    subContentCheckBox.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * On API 21 and above, the two-argument getDrawable is used with a null theme; older versions
     * fall back to the one-argument form.
     */
    public static void setButtonBackground(View view, int drawableId) {
        view.setBackground(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? view.getResources().getDrawable(drawableId, null) : view.getResources().getDrawable(drawableId));
    }

    /**
     * The listeners read the fields at click time, so listeners assigned after construction still
     * take effect.
     */
    public void initViews(Context context) {
        titleView = rootView.findViewById(R.id.dlg_title);
        contentView = rootView.findViewById(R.id.dlg_content);
        subContentView = rootView.findViewById(R.id.dlg_sub_content);
        dividerView = rootView.findViewById(R.id.dlg_btn_vertical_divider);
        subContentCheckBox = rootView.findViewById(R.id.dlg_sub_content_checkbox);
        secondaryContentView = rootView.findViewById(R.id.dlg_content_0);
        cancelButton = rootView.findViewById(R.id.dlg_cancel_btn);
        contentRoot = rootView.findViewById(R.id.dlg_content_root);
        topIcon = rootView.findViewById(R.id.dlg_top_icon);

        // BUTTON_NEGATIVE and BUTTON_POSITIVE let a shared DialogInterface.OnClickListener tell
        // the two buttons apart.
        cancelButton.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onClick(XLAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
            } else {
                dismiss();
            }
        });
        confirmButton = rootView.findViewById(R.id.dlg_confirm_btn);
        confirmButton.setOnClickListener(v -> {
            if (confirmListener != null) {
                confirmListener.onClick(XLAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
            } else {
                dismiss();
            }
        });
        subContentView.setOnClickListener(v -> {
            if (subContentClickListener != null) {
                subContentClickListener.onClick(v);
            }
        });

        subContentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (checkChangeListener != null) {
                checkChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        });
        // Sets the first button backgrounds from the visibility the layout gives the buttons.
        updateButtons();
    }

    /**
     * iconType 0 hides the icon. Values 2 to 7 pick specific drawables, and 1 or any other value
     * falls through to the notice drawable. For example, iconType 9 shows dlg_alert_top_notice.
     */
    public final void updateTopIcon() {
        if (iconType == 0) {
            topIcon.setVisibility(View.GONE);
            return;
        }

        int topIconRes = R.drawable.dlg_alert_top_notice;
        switch (iconType) {
            case 2:
                topIconRes = R.drawable.dlg_alert_top_permission;
                break;
            case 3:
                topIconRes = R.drawable.dlg_alert_top_positive;
                break;
            case 4:
                topIconRes = R.drawable.dlg_alert_top_nagetive;
                break;
            case 5:
                topIconRes = R.drawable.dlg_alert_top_not_see;
                break;
            case 6:
                topIconRes = R.drawable.dlg_alert_top_beg;
                break;
            case 7:
                topIconRes = R.drawable.dlg_alert_top_good;
                break;
            default:
                break;
        }

        if (topIcon != null) {
            topIcon.setVisibility(View.VISIBLE);
            topIcon.setImageResource(topIconRes);
        }
    }
}
