/*
 * Holds one log row's time, tag, message and level as mutable fields with plain accessors.
 */
package com.ralsatec.global.bean;

/** One row of the log table that LogStore keeps for the issue upload. */
public class LogBean {
    /**
     * Defaults to 0 until set.
     */
    private long timeStamp;
    private String tag;
    private String message;
    /**
     * Kept as free text; nothing here limits it to known level names.
     */
    private String level;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
