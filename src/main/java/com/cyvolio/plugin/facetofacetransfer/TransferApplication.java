/*
 * Stores itself in a static field during onCreate, then hands itself to AppContext and reports
 * startup. getInstance returns null before onCreate has run.
 */
package com.cyvolio.plugin.facetofacetransfer;

import android.app.Application;

import app.context.AppContext;
import stats.report.HomeStats;

/**
 * The application: one static instance, reached as getInstance().
 */
public class TransferApplication extends Application {
    private static TransferApplication instance;

    public static TransferApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.setApplication(this);
        HomeStats.INSTANCE.reportStartup();
    }
}
