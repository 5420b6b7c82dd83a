package com.ralsatec.listener;

/**
 * The server has ended the session.
 */
public interface IKickListener {
    void onKick(int code, String msg);
}
