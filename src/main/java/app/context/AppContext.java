/*
 * Keeps one process-wide instance holding the Application plus two optional contexts, and
 * getContext picks among them. Every static call goes through getInstance, which returns the
 * holder's eagerly built instance. setApplication has to run before getApplicationContext, because
 * that method reads the stored application directly.
 */
package app.context;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

public class AppContext {
    public Application application;

    public Context fallbackContext;
    public Context overrideContext;

    public static class SingletonHolder {
        public static final AppContext instance = new AppContext();
    }


    public AppContext() {
    }




    public static void setApplication(@NonNull Application app) {
        getInstance().application = app;
    }


    public static Application getApplication() {
        return getInstance().application;
    }

    public static Context getApplicationContext() {
        return getInstance().application.getApplicationContext();
    }

    /**
     * 获得安全的Context instance
     */
    public static Context getContext() {
        return getInstance().resolveContext();
    }

    /**
     * Picks a context in priority order: overrideContext if set. Next comes fallbackContext, used
     * only when an application is stored but its base context is still null. Otherwise the
     * application itself is returned, which may be null.
     */
    public Context resolveContext() {
        if (overrideContext != null) {
            return overrideContext;
        }

        if (getApplication() != null && getApplication().getBaseContext() == null && fallbackContext != null) {
            return fallbackContext;
        }
        return getApplication();
    }


    public static AppContext getInstance() {
        return AppContext.SingletonHolder.instance;
    }

}
