/*
 * Mutable holder for the result of a device check: two strings for the device serial and id, three
 * boolean flags and an integer error code. Each field is read and written only through its getter
 * and setter, with no validation.
 */
package com.zendavo.retailcashier.bean.aiidentify;

public class RegisterCheckResp {

  private String deviceSerial;
  private String deviceId;
  private boolean remoteAccessed;
  private boolean remoteValidation;
  private boolean trial;
  /**
   * A primitive int, so an unset code reads as 0 rather than null.
   */
  private int errorCode;

  public String getDeviceSerial() {
    return deviceSerial;
  }

  public void setDeviceSerial(String deviceSerial) {
    this.deviceSerial = deviceSerial;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public boolean isRemoteAccessed() {
    return remoteAccessed;
  }

  public void setRemoteAccessed(boolean remoteAccessed) {
    this.remoteAccessed = remoteAccessed;
  }

  public boolean isRemoteValidation() {
    return remoteValidation;
  }

  public void setRemoteValidation(boolean remoteValidation) {
    this.remoteValidation = remoteValidation;
  }

  public boolean isTrial() {
    return trial;
  }

  public void setTrial(boolean trial) {
    this.trial = trial;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }
}
