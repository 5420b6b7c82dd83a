/*
 * Holds a platform id fixed at construction plus a mutable nickname and two flags.
 */
package com.ralsatec.global.bean;

/** Bind state of one login platform (platId = ThirdChannel value) in the account centre. */
public class PlatBindInfo {
    /**
     * Final, so one instance never moves to another platform; make a new one instead.
     */
    private final int platId;
    /**
     * Null until setNickName is called; both flags start false.
     */
    private String nickName;
    private boolean hasBind;
    private boolean bindAction;

    public PlatBindInfo(int platId) {
        this.platId = platId;
    }

    public int getPlatId() {
        return platId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isHasBind() {
        return hasBind;
    }

    public void setHasBind(boolean hasBind) {
        this.hasBind = hasBind;
    }

    public boolean isBindAction() {
        return bindAction;
    }

    public void setBindAction(boolean bindAction) {
        this.bindAction = bindAction;
    }
}
