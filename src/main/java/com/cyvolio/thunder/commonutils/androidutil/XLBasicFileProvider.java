/*
 * Turns a File into a Uri that can be handed to other apps. On Android N and later it is a content
 * Uri from FileProvider under this app's authority; on older versions it is a plain file Uri.
 */
package com.cyvolio.thunder.commonutils.androidutil;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public class XLBasicFileProvider extends FileProvider {
    public static String providerAuthority;

    /**
     * 转换文件为分享文件
     */
    public static Uri getShareUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, getProviderAuthority(context), file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * 这里使用包名+provider类名
     */
    @NonNull
    public static String getProviderAuthority(Context context) {
        // Built once from the package name and cached in the public static field, so a value
        // assigned there beforehand is used instead.
        if (TextUtils.isEmpty(providerAuthority)) {
            providerAuthority = context.getPackageName() + ".XLBasicFileProvider";
        }
        return providerAuthority;
    }
}
