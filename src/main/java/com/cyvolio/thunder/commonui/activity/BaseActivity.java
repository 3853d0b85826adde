/*
 * Removes the lifecycle library's report fragment from the platform fragment manager in every
 * activity built on this class, right after the activity is created. Any failure is printed and
 * ignored, so activity creation continues.
 */
package com.cyvolio.thunder.commonui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
    private static final String REPORT_FRAGMENT_TAG = "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag";

    /**
     * 移除 LifecycleDispatcher 的 ReportFragment。
     */
    public final void removeReportFragment() {
        // Catching Throwable means no lookup or commit error escapes into onCreate; the stack
        // trace is the only trace left.
        try {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                Fragment reportFragment = fm.findFragmentByTag(REPORT_FRAGMENT_TAG);
                if (reportFragment != null) {
                    // commit() schedules the removal rather than running it at once, so the
                    // fragment stays attached until the manager runs its pending transactions.
                    fm.beginTransaction().remove(reportFragment).commit();
                }
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate on every creation, including recreation, so the fragment is
        // removed again each time the activity is built.
        removeReportFragment();
    }
}
