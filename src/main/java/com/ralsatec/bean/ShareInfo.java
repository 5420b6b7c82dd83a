/*
 * Carries a share request from the game as mutable fields with plain accessors; nothing here
 * checks that the fields fit the chosen type.
 */
package com.ralsatec.bean;

/**
 * What the game shares; type 2 means imagePath is an image URL.
 */
public class ShareInfo {
    private String text;
    private String title;
    /**
     * Free-form text passed along as is; this class never parses it.
     */
    private String extra;
    private String appName;
    private String imagePath;
    private String url;
    /**
     * Defaults to 0 until set, which is not the image case of 2.
     */
    private int type;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
