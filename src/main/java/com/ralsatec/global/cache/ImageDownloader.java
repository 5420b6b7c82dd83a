/*
 * Downloads an image into the app's internal files directory on an AsyncTask and reports on the UI
 * thread through DownloadCallback. The file takes the URL's last path segment as its name. It is
 * refused if that name resolves outside the directory, and is returned without any network access
 * if it already exists. The body goes to a .part file that is renamed once the stream is fully
 * copied. Context and callback are held weakly, so a collected context ends the task with an error
 * and a collected callback drops the result.
 */
package com.ralsatec.global.cache;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 使用示例:
 *
 * Activity activity = ...;
 * String imageUrl = "https://example.com/image.jpg";
 *
 * ImageDownloader.download(activity, imageUrl, new ImageDownloader.DownloadCallback() {
 *     @Override
 *     public void onSuccess(String localPath) {
 *         // 成功下载图片，处理本地路径
 *         Toast.makeText(activity, "Image downloaded to: " + localPath, Toast.LENGTH_LONG).show();
 *     }
 *
 *     @Override
 *     public void onError(String error) {
 *         // 处理下载错误
 *         Toast.makeText(activity, "Error downloading image: " + error, Toast.LENGTH_LONG).show();
 *     }
 * });
 */

public class ImageDownloader {

    /**
     * Only one of the two methods runs per download, on the UI thread. onError can receive null
     * when the exception had no message.
     */
    public interface DownloadCallback {
        void onSuccess(String localPath);

        void onError(String error);
    }

    public static void download(Context context, String imageUrl, DownloadCallback callback) {
        // Only the first URL reaches the task. A callback with no other reference, such as an
        // inline anonymous class, may be collected first, and then neither method runs.
        new DownloadTask(context, callback).execute(imageUrl);
    }

    /**
     * 只要是 http:// 或 https:// 开头即为URL
     */
    public static boolean isHttpUrl(String input) {
        if (TextUtils.isEmpty(input)){
            return false;
        }
        return input.startsWith("http://") || input.startsWith("https://");
    }

    public static boolean isImageUrl(String url) {
        String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
        String regex = "^https?://[^\\s]+?\\.(" + String.join("|", imageExtensions) + ")(\\?.*)?$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    private static class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Set on each failure path in doInBackground and read in onPostExecute, which AsyncTask
         * runs after the background step.
         */
        private String errorMessage;
        private final WeakReference<Context> contextRef;
        private final WeakReference<DownloadCallback> callbackRef;

        public DownloadTask(Context context, DownloadCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        protected String doInBackground(String... strings) {
            String imageUrl = strings[0];
            Context context = contextRef.get();
            if (context == null) {
                errorMessage = "Context is null";
                return null;
            }
            try {
                // 创建本地文件
                File baseDir = context.getFilesDir();
                File localFile = new File(baseDir, Uri.parse(imageUrl).getLastPathSegment());
                // The canonical-path check refuses a decoded segment such as ../x that would land
                // outside the files directory.
                if (!isInsideDir(baseDir, localFile)) {
                    errorMessage = "Invalid file name";
                    return null;
                }
                // An existing file counts as already downloaded, so two URLs with the same last
                // segment share one file and the second is never fetched.
                if (localFile.exists()) {
                    return localFile.getAbsolutePath();
                }
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Any status other than 200, including an unfollowed redirect, is reported
                    // with its code and message.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        errorMessage = "Server returned HTTP " + responseCode + " " + connection.getResponseMessage();
                        return null;
                    }
                    // The data is written to a separate file first and only moved to the final
                    // name once the transfer has completed.
                    File partFile = new File(baseDir, localFile.getName() + ".part");
                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(partFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    // Because the .part name differs, a broken transfer never leaves a file that
                    // the exists check above would take for a finished download.
                    if (!partFile.renameTo(localFile)) {
                        errorMessage = "Failed to save file";
                        return null;
                    }
                    return localFile.getAbsolutePath();
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                Log.d("ImageDownloader", "Error downloading image", e);
                return null;
            }
        }

        private static boolean isInsideDir(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling folder such as files2 from passing as inside
            // files.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        }

        @Override
        protected void onPostExecute(String localPath) {
            DownloadCallback callback = callbackRef.get();
            if (callback != null) {
                // Success is judged by a non-empty path, because doInBackground returns null on
                // every failure.
                if (!TextUtils.isEmpty(localPath)) {
                    callback.onSuccess(localPath);
                } else {
                    callback.onError(errorMessage);
                }
            }
        }
    }
}
