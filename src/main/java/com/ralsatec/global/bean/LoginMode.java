/*
 * Holds one login choice as final values fixed by the seven-argument constructor; getters expose
 * all of them except textColor.
 */
package com.ralsatec.global.bean;

/**
 * One login choice on the login page: its channel value, icons, names and button colours.
 */
public class LoginMode {
    private final int type;
    private final int drawableId;
    private final String loginName;
    private final int rectangleDrawableId;
    private final String longLoginName;
    private final int bgColor;
    private final int textColor;

    /**
     * Five of the seven arguments are ints, including two drawable ids and two colours, so swapped
     * arguments compile silently; keep the order type, drawableId, loginName, rectangleDrawableId,
     * longLoginName, bgColor, textColor.
     */
    public LoginMode(int type, int drawableId, String loginName, int rectangleDrawableId, String longLoginName,
                     int bgColor, int textColor) {
        this.type = type;
        this.drawableId = drawableId;
        this.loginName = loginName;
        this.rectangleDrawableId = rectangleDrawableId;
        this.longLoginName = longLoginName;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    public int getType() {
        return type;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getLoginName() {
        return loginName;
    }

    public int getRectangleDrawableId() {
        return rectangleDrawableId;
    }

    public String getLongLoginName() {
        return longLoginName;
    }

    public int getBgColor() {
        return bgColor;
    }
}
