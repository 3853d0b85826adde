/*
 * Dialog base that records its creating context, sets that context as the owner activity when it
 * is an Activity, and keeps show and dismiss from acting on a finishing activity. Both methods
 * print and swallow any exception. It also holds one caller-supplied tag object and offers a touch
 * bounds test against the decor view.
 */
package com.cyvolio.thunder.commonui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class XLBaseDialog extends Dialog {
    /**
     * The context passed to the constructor; show and dismiss check it to decide whether an
     * activity is finishing.
     */
    public Context mCtx;
    public Object mTag;

    public XLBaseDialog(Context context) {
        super(context);
        mCtx = context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    public XLBaseDialog(Context context, int theme) {
        super(context, theme);
        mCtx = context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    public XLBaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mCtx = context;

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    public void show() {
        // mCtx takes priority over the owner activity when it is an Activity. With no owner at
        // all, the dialog is shown without the finishing or window check.
        try {
            Activity owner = getOwnerActivity();
            if (mCtx instanceof Activity) {
                owner = (Activity) mCtx;
            }

            if (owner != null) {
                if (!owner.isFinishing() && owner.getWindow() != null) {
                    super.show();
                }
            } else {
                super.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The touch point is taken relative to the decor view, with bounds widened by the window touch
     * slop. For example, with width 600 and slop 16, x 610 is inside and x 617 is outside. This
     * needs an attached window.
     */
    public boolean isOutOfBounds(Context context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    /**
     * With an Activity context, the dialog is dismissed whenever the activity is not finishing.
     * With any other context, it is dismissed only if it is showing.
     */
    @Override
    public void dismiss() {
        try {
            if (mCtx instanceof Activity) {
                if (!((Activity) mCtx).isFinishing()) {
                    super.dismiss();
                }
            } else {
                if (isShowing())
                    super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Context getCreateContext() {
        return mCtx;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * 绑定一个外部数据
     */
    public void setTag(Object obj) {
        this.mTag = obj;


    }
}
