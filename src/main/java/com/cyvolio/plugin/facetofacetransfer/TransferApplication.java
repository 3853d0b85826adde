package com.cyvolio.plugin.facetofacetransfer;

import android.app.Application;

import app.context.AppContext;
import stats.report.HomeStats;

/**
 * The application: one static instance, reached as getInstance() or getApplication().
 */
public class TransferApplication extends Application {
    private static TransferApplication instance;

    public static TransferApplication getInstance() {
        return instance;
    }

    public static TransferApplication getApplication() {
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
