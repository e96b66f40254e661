/*
 * Gson fills the server fields (urls, analytics codes, refresh timing, precache) from the init
 * answer. The SDK then fills the device, app, advertising and session fields through the load and
 * set methods before the campaigns request reads them. isValid checks only the two urls the
 * campaign and view flow needs; the rest may stay null. toString writes the whole object, client
 * fields included, as JSON.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.UUID;

/**
 * The init order from the server (urls, analytics codes, refresh timing),
 * with the device, app and session values that the campaigns request sends.
 */
public class InitData
{
	/**
	 * Gson builds the object through the no-argument constructor, so these initial values stay
	 * when the answer lacks a key.
	 */
	@SerializedName("campaignsUrl")
	private String campaignsUrl = null;

	@SerializedName("viewUrl")
	private String viewUrl = null;

	@SerializedName("analyticsUrl")
	private String analyticsUrl = null;

	@SerializedName("analyticsErrorCode")
	private String analyticsErrorCode = null;

	@SerializedName("analyticsInfoCode")
	private String analyticsInfoCode = null;

	@SerializedName("refreshDelay")
	private long refreshDelay = 0;				//Seconds before the first campaign refresh

	@SerializedName("refreshPeriod")
	private long refreshPeriod = 0;				//Seconds between two campaign refreshes

	@SerializedName("precache")
	private boolean precache = false;

	/**
	 * These fields have no SerializedName, so Gson matches them by field name; the SDK sets them
	 * after parsing.
	 */
	private String advertisingId = null;
	private boolean limitAdTrackingEnabled = false;
	private String deviceModel = null;
	private String osVersion = null;
	private String language = null;
	private String appPackage = null;
	private String appVersion = null;
	private String sessionCode = null;

	/**
	 * The server must give at least the campaigns and view urls.
	 */
	public boolean isValid()
	{
		// Only these two urls are required; analytics fields may be null, and Analytics then drops
		// its hits.
		return campaignsUrl != null && viewUrl != null;
	}

	public void loadDeviceInfo()
	{
		// Manufacturer and model joined by one space.
		deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
		// Locale.toString form, such as en_US.
		language = Locale.getDefault().toString();
	}

	public void loadAppInfo()
	{
		// The manager instance must already exist.
		Context context = BridaNoManagerBase.getInstance().getContext();
		appPackage = context.getPackageName();
		try {
			// The running app's versionName; it stays null when the package lookup fails.
			appVersion = context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			VidLogger.logError("Unknown package " + appPackage);
		}
	}

	public void startSession()
	{
		// Every call draws a new random UUID, so each call starts a fresh session code.
		sessionCode = UUID.randomUUID().toString();
	}

	public String getCampaignsUrl()
	{
		return campaignsUrl;
	}

	public String getViewUrl()
	{
		return viewUrl;
	}

	public String getAnalyticsUrl()
	{
		return analyticsUrl;
	}

	public String getAnalyticsErrorCode()
	{
		return analyticsErrorCode;
	}

	public String getAnalyticsInfoCode()
	{
		return analyticsInfoCode;
	}

	public long getRefreshDelay()
	{
		return refreshDelay;
	}

	public long getRefreshPeriod()
	{
		return refreshPeriod;
	}

	public boolean isPrecache()
	{
		return precache;
	}

	public String getAdvertisingId()
	{
		return advertisingId;
	}

	public void setAdvertisingId(String advertisingId)
	{
		this.advertisingId = advertisingId;
	}

	public boolean isLimitAdTrackingEnabled()
	{
		return limitAdTrackingEnabled;
	}

	public void setLimitAdTrackingEnabled(boolean limitAdTrackingEnabled)
	{
		this.limitAdTrackingEnabled = limitAdTrackingEnabled;
	}

	public String getDeviceModel()
	{
		return deviceModel;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getAppPackage()
	{
		return appPackage;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public String getSessionCode()
	{
		return sessionCode;
	}

	@Override
	public String toString()
	{
		// Gson leaves out null fields by default, so values not yet set do not appear.
		return new Gson().toJson(this);
	}
}
