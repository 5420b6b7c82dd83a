/*
 * Carries one share request as mutable fields with getters and setters; toString prints every
 * field but the bitmap.
 */
package com.ralsatec.global.bean;

import android.graphics.Bitmap;

/** What to share and where (platform 30002 Facebook … 30011 Discord); type 2 is an image. */
public class ShareInfo {
    /**
     * Both ints default to 0 until set, which matches neither the image type 2 nor any platform in
     * the 30002 to 30011 range.
     */
    private int type;
    private int platform;
    private String imagePath;
    private String url;
    /**
     * Held as a live in-memory Bitmap rather than a path, so this object keeps the image in memory
     * for as long as it is referenced.
     */
    private Bitmap bitmap;
    private String title;
    private String text;
    private String appName;
    private String extra;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // Leaves out bitmap, which has no readable text form; null strings print as "null".
        return "ShareInfo{type=" + type + ", platform=" + platform + ", imagePath=" + imagePath + ", url=" + url
                + ", title=" + title + ", text=" + text + ", appName=" + appName + ", extra=" + extra + "}";
    }
}
