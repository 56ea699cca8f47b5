/*
 * Plain holder for the device tracker row. SplashScreenActivity fills in the running device's id,
 * serial number and version, while getDeviceTracker and updateDeviceTracker read and write all
 * five fields against device_tracker.
 */
package com.dalsato.dbcontoller;

public class DeviceTracker {

	private String deviceid;
	private String deviceSerialNo;
	private String appversion;
	/**
	 * Boxed so a NULL isappinstalled column reads back as null rather than 0.
	 */
	private Long isAppInstalled;
	private String appInstalledDate;

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getDeviceSerialNo() {
		return deviceSerialNo;
	}

	public void setDeviceSerialNo(String deviceSerialNo) {
		this.deviceSerialNo = deviceSerialNo;
	}

	public String getAppversion() {
		return appversion;
	}

	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}

	public Long getIsAppInstalled() {
		return isAppInstalled;
	}

	public void setIsAppInstalled(Long isAppInstalled) {
		this.isAppInstalled = isAppInstalled;
	}

	public String getAppInstalledDate() {
		return appInstalledDate;
	}

	public void setAppInstalledDate(String appInstalledDate) {
		this.appInstalledDate = appInstalledDate;
	}
}
