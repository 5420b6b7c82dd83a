/*
 * Builds ACTION_SEND intents for text or images, optionally aimed at given packages. With one
 * non-empty package the intent goes straight to that app. With two or more, a chooser is shown
 * with the first package as its main target and the rest as initial intents.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    /**
     * 分享文本
     * @param packagesToShare :如果有多个，指定包名，打开指定包名的分享，系统弹框
     */
    public static void shareText(Activity activity, String shareBody,String... packagesToShare){
        Intent intent = createShareIntent("text/plain",packagesToShare);
        //text设置
        intent.putExtra(Intent.EXTRA_TEXT,shareBody);
        // The chooser copies carry the text extra because they are built from this intent after it
        // is set.
        activity.startActivity(createChooserIntent(intent,packagesToShare));
    }

    /**
     * 分享图片
     */
    public static void shareImage(Activity activity,File imageFile,String... packagesToShare){
        Intent intent = createShareIntent("image/*",packagesToShare);
        // On API 24 and later the file is shared as a content URI, hence the read-grant flag that
        // lets the receiving app open it.
        Uri uri = getFileUri(activity,imageFile);
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(createChooserIntent(intent,packagesToShare));

    }

    /**
     *
     * @param intentType :text/plain,image/*,application/pdf, video/mp4
     * @param packagesToShare :指定应用程序包名处理对应的事件
     *                        例如：facebook应用分享时传入com.facebook.katana
     */
    private static Intent createShareIntent(String intentType,String... packagesToShare){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.DEFAULT");
        // Each non-empty name overwrites the previous one, so the last one wins; this base intent
        // is what gets started when fewer than two targets exist.
        for(String packageName: packagesToShare){
            if(!TextUtils.isEmpty(packageName))
            intent.setPackage(packageName);
        }
        intent.setType(intentType);
        return intent;
    }

    private static Intent createChooserIntent(Intent intent,String... packagesToShare){
        List<Intent> targets = new ArrayList<>();
        // Each copy keeps action, type, flags and extras but gets its own package.
        for(String packageName: packagesToShare){
            if(!TextUtils.isEmpty(packageName))
            targets.add(new Intent(intent).setPackage(packageName));
        }
        if(targets.size() < 2){
            return intent;
        }
        // Example: packages ("a", "", "b") give targets [a, b]; a becomes the chooser's intent and
        // b the one initial intent.
        Intent chooser = Intent.createChooser(targets.remove(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Intent[0]));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }



    public static Uri getFileUri(Context context,  File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The authority must match a FileProvider declared with this suffix; if
                // getUriForFile throws, a plain file URI is returned instead.
                return FileProvider.getUriForFile(context, context.getPackageName() + ".share.fileprovider", file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Uri.fromFile(file);
    }
}
