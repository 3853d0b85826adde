/*
 * Binds the views of a dialog layout with up to three buttons and keeps button backgrounds and
 * dividers matched to which buttons are visible. inflate builds the layout, and the constructor
 * looks up the title, message, buttons and dividers by id. setButtonVisibility changes one button
 * and then calls updateButtons to recompute the shared state. Visibility changed any other way is
 * not reflected until updateButtons runs.
 */
package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.thunder.commonui.R;

public class AlertDialogHolder {

    public View root;

    public TextView title;
    public TextView message;
    public TextView neutralButton;
    public TextView cancelButton;
    public TextView confirmButton;
    public View buttonDivider;
    public View buttonDividerSecond;

    /**
     * Later code treats neutralButton and buttonDividerSecond as optional and checks them for
     * null. updateButtons does nothing unless both confirmButton and cancelButton were found.
     */
    public AlertDialogHolder(View root) {
        this.root = root;
        title = root.findViewById(R.id.dlg_title);
        message = root.findViewById(R.id.dlg_content);
        buttonDivider = root.findViewById(R.id.dlg_btn_vertical_divider);
        buttonDividerSecond = root.findViewById(R.id.dlg_btn_vertical_divider_2);
        cancelButton = root.findViewById(R.id.dlg_cancel_btn);
        neutralButton = root.findViewById(R.id.dlg_neutral_btn);
        confirmButton = root.findViewById(R.id.dlg_confirm_btn);
    }

    /**
     * With a non-null parent the layout is attached to it, and the parent, not the dialog root, is
     * returned.
     */
    public static View inflate(Context context, ViewGroup parent){
        return LayoutInflater.from(context).inflate(R.layout.commonui_basic_alert_dialog_view, parent);
    }

    /**
     * Uses the themed getDrawable from Lollipop on and setBackground from Jelly Bean on, with the
     * older calls before that.
     */
    public static void setBackgroundCompat(View view, @DrawableRes int resid) {

        Drawable drawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = view.getResources().getDrawable(resid, null);
        } else {
            drawable = view.getResources().getDrawable(resid);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public void updateButtons() {
        if (confirmButton == null || cancelButton == null) {
            return;
        }

        // Visible buttons are counted first because every background depends on the total. A lone
        // button gets the single shape, and the ends of a row get the left and right shapes.
        int validButtonCount = 0;
        if (cancelButton.getVisibility() == View.VISIBLE) {
            validButtonCount++;
        }

        if (neutralButton != null && neutralButton.getVisibility() == View.VISIBLE) {
            validButtonCount++;
        }

        if (confirmButton.getVisibility() == View.VISIBLE) {
            validButtonCount++;
        }

        if (validButtonCount == 0) {
            buttonDivider.setVisibility(View.GONE);
            if (buttonDividerSecond != null) {
                buttonDividerSecond.setVisibility(View.GONE);
            }
            return;
        }

        // Cancel is leftmost, so it gets the single shape when alone and the left shape otherwise.
        // The first divider shows only when another button follows it.
        if (cancelButton.getVisibility() == View.VISIBLE) {
            if (validButtonCount == 1) {
                setBackgroundCompat(cancelButton, R.drawable.commonui_dlg_single_btn_bg_selector);
            } else {
                setBackgroundCompat(cancelButton, R.drawable.commonui_dlg_left_btn_bg_selector);
            }
            if (validButtonCount > 1) {
                buttonDivider.setVisibility(View.VISIBLE);
            } else {
                buttonDivider.setVisibility(View.GONE);
            }
        } else {
            buttonDivider.setVisibility(View.GONE);
        }



        // Neutral sits between cancel and confirm. Alone it is single; with one other button it is
        // the right edge after cancel or the left edge before confirm; with all three visible it
        // is the middle. The second divider shows only when all three are visible.
        if (neutralButton != null && neutralButton.getVisibility() == View.VISIBLE) {
            if (validButtonCount == 1) {
                setBackgroundCompat(neutralButton, R.drawable.commonui_dlg_single_btn_bg_selector);

            } else if (validButtonCount == 2) {
                if (cancelButton.getVisibility() == View.VISIBLE) {
                    setBackgroundCompat(neutralButton, R.drawable.commonui_dlg_right_btn_bg_selector);
                } else {
                    setBackgroundCompat(neutralButton, R.drawable.commonui_dlg_left_btn_bg_selector);
                }
            } else {
                setBackgroundCompat(neutralButton, R.drawable.commonui_dlg_middle_btn_bg_selector);
            }
            if (buttonDividerSecond != null) {
                buttonDividerSecond.setVisibility(validButtonCount > 2 ? View.VISIBLE : View.GONE);
            }
        } else {
            if (buttonDividerSecond != null) {
                buttonDividerSecond.setVisibility(View.GONE);
            }
        }

        // Confirm is always the rightmost visible button, so it is single or right. For example,
        // cancel hidden with neutral and confirm visible gives neutral left and confirm right.
        if (confirmButton.getVisibility() == View.VISIBLE) {
            if (validButtonCount == 1) {
                setBackgroundCompat(confirmButton, R.drawable.commonui_dlg_single_btn_bg_selector);
            } else {
                setBackgroundCompat(confirmButton, R.drawable.commonui_dlg_right_btn_bg_selector);
            }
        }

    }


    /**
     * whichButton takes DialogInterface button constants; any other value changes nothing but
     * still triggers the refresh.
     */
    public void setButtonVisibility(int whichButton, int visibility) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                if (confirmButton != null) {
                    confirmButton.setVisibility(visibility);
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if (neutralButton != null) {
                    neutralButton.setVisibility(visibility);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (cancelButton != null) {
                    cancelButton.setVisibility(visibility);
                }
                break;

        }
        updateButtons();
    }
}
