/*
 * Reads metadata from APK files that are not installed and hands them to the system installer.
 * getPackage checks a static path-keyed cache of soft references; on a miss it calls loadAndCache,
 * which runs parsePackage and stores the result. parsePackage pairs the archive's PackageInfo with
 * a Resources built over an AssetManager pointing at the file, and ApkPackage.getLabel uses that
 * pair to resolve the app name. installFromPath and installApk launch a VIEW intent on the file.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.cyvolio.thunder.commonutils.androidutil.XLBasicFileProvider;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Apk安装及解析工具
 */
public class ApkUtils {

    /**
     * Soft references let each cached package, which holds a whole Resources, be reclaimed under
     * memory pressure. Failed parses are not stored, so they are retried on the next call.
     */
    public static Map<String, SoftReference<ApkPackage>> cache = new HashMap<String, SoftReference<ApkPackage>>();

    public static ApkPackage loadAndCache(Context context, String apkFilePath) {
        ApkPackage apkPackage;
        try {
            apkPackage = parsePackage(context, apkFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (apkPackage == null) {
            return null;
        }
        SoftReference<ApkPackage> apkPackageSoftReference = new SoftReference<ApkPackage>(
                apkPackage);
        cache.put(apkFilePath, apkPackageSoftReference);
        return apkPackage;
    }

    /**
     * 获取ApkPackage
     */
    public static ApkPackage getPackage(Context context, String apkFilePath) {

        // Reloads in two cases: no entry for the path, or an entry whose referent the garbage
        // collector has cleared.
        if (cache.get(apkFilePath) == null) {
            return loadAndCache(context, apkFilePath);
        }

        SoftReference<ApkPackage> cacheApkPackage = cache.get(apkFilePath);
        ApkPackage apkPackage = cacheApkPackage.get();
        if (apkPackage == null) {
            return loadAndCache(context, apkFilePath);
        }

        return apkPackage;
    }

    /**
     * 按照给定的文件路径安装Apk
     */
    public static void installFromPath(Context context, String apkFilePath) {
        File file = new File(apkFilePath);
        installApk(context, file);
    }

    public static ApkPackage parsePackage(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        // A null result means the file could not be read as a package, and the method then returns
        // null.
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(filePath,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        if (pkgInfo != null && pkgInfo.applicationInfo != null) {
            Resources res = null;
            try {
                // The AssetManager is built and given the archive path through reflection, so
                // resources can be read from the uninstalled file.
                Class<?> assetManagerClass = Class.forName("android.content.res.AssetManager");
                Object assetManager = assetManagerClass.getConstructor().newInstance();
                Method addAssetPath = assetManagerClass.getDeclaredMethod("addAssetPath", new Class[]{String.class});
                addAssetPath.invoke(assetManager, new Object[]{filePath});
                // if building the new Resources fails, the host app's resources are kept
                res = context.getResources();
                // Reuses the host's display metrics and configuration, so density and locale
                // qualifiers resolve as they would for the running app.
                res = Resources.class.getConstructor(new Class[]{assetManagerClass, DisplayMetrics.class, Configuration.class}).newInstance(new Object[]{assetManager, res.getDisplayMetrics(), res.getConfiguration()});
            } catch (Exception e) {
                e.printStackTrace();
            }
            // res is null only when reflection fails before the host resources are read. If just
            // this constructor call fails, the package is returned with the host's resources
            // instead.
            if (res != null) {
                return new ApkPackage(pkgInfo, res);
            }
        }
        return null;
    }

    /**
     * 按照给定的路径安装Apk
     */
    public static void installApk(Context context, File file) {


        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(XLBasicFileProvider.getShareUri(context, file), "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. addFlags keeps
        // whatever flags were set above.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Apk包
     *
     * @Description: 通过android framework的反射的机制去检测未安装apk包的功能，主要用到andorid.res.AssetManager、Resource、PackageManager等类
     * 首先使用AssetManager.addAssetPath得到一个AssetManager所然后再将得到AssetManager当作参数传到Resource中，
     * 最后通过PackageManager中的一个pkgInfo.applicationInfo对象来对apk文件的各种数据进行读取。
     */
    public static final class ApkPackage {

        public PackageInfo info;
        public Resources resources;

        public ApkPackage(PackageInfo pkgInfo, Resources res) {
            this.info = pkgInfo;
            this.resources = res;
        }

        /**
         * Label order: nonLocalizedLabel, then the labelRes text from the archive's resources
         * (null if that lookup fails), then the package name. Returns null when info or resources
         * is missing.
         */
        public CharSequence getLabel() {
            if (info != null && resources != null) {
                if (info.applicationInfo.nonLocalizedLabel != null) {
                    return info.applicationInfo.nonLocalizedLabel;
                }
                int labelRes = info.applicationInfo.labelRes;
                if (labelRes != 0) {
                    try {
                        return resources.getText(labelRes);
                    } catch (Resources.NotFoundException e) {
                        return null;
                    }
                }
                return info.applicationInfo.packageName;
            } else {
                return null;
            }
        }
    }
}
