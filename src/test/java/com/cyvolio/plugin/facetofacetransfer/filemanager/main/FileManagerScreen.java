package com.cyvolio.plugin.facetofacetransfer.filemanager.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.data.AppRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Opens the file manager as the home screen does and waits for its lists (shared by the file manager tests). */
public class FileManagerScreen {
    public final FileManagerActivity activity;
    public final ActivityController<FileManagerActivity> controller;

    public FileManagerScreen() throws Exception {
        Application app = listOnlyInstalledApps();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileManagerActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(FileManagerActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Only the apps a test installs are listed: the app under test counts as a system app, so an
     * app scan still running from an earlier test adds nothing to the process-wide cache.
     */
    public static Application listOnlyInstalledApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field cache = AppRepository.class.getDeclaredField("cachedApps");
        cache.setAccessible(true);
        ((List<?>) cache.get(null)).clear();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        return app;
    }

    /** Installs a non-system app whose APK is a real file of the given size. */
    public static File installApp(String pkg, String label, int size, File dir) throws IOException {
        File apk = new File(dir, pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[size]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    public RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    public String summary() {
        return ((TextView) activity.findViewById(R.id.summary_text)).getText().toString();
    }

    /** Runs the main looper until the condition holds (coroutines do their IO on other threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable resource an ImageView shows. */
    public static int iconRes(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public void click(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
