/*
 * Holds the parameters of one payment request: an id, a display name and an amount fixed at
 * construction, plus optional extra data, overlay and dialog flags and a retry count. Each setter
 * returns the same object, so calls can be chained after the constructor.
 */
package com.ralsatec.global.order;

public class PayParams {
  private int id;
  private int amount;
  private String name;
  /**
   * Optional values start as an empty string, false, false and zero, so a request built only with
   * the constructor carries these defaults.
   */
  private String extraData = "";
  private boolean overlay = false;
  private boolean showDialog = false;
  private int retryCount = 0;

  public PayParams(int id, String name, int amount) {
    this.id = id;
    this.name = name;
    this.amount = amount;
  }

  public PayParams setName(String name) {
    this.name = name;
    return this;
  }

  public int getId() {
    return id;
  }

  public int getAmount() {
    return amount;
  }

  public String getName() {
    return name;
  }

  public String getExtraData() {
    return extraData;
  }

  public boolean getOverlay() {
    return overlay;
  }

  public boolean getShowDialog() {
    return showDialog;
  }

  public PayParams setOverlay(boolean overlay) {
    this.overlay = overlay;
    return this;
  }

  public PayParams setShowDialog(boolean showDialog) {
    this.showDialog = showDialog;
    return this;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public PayParams setExtraData(String extraData) {
    this.extraData = extraData;
    return this;
  }

  public PayParams setRetryCount(int retryCount) {
    this.retryCount = retryCount;
    return this;
  }
}
