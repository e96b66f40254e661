/*
 * A plain serializable holder of four optional strings, each null until its setter runs.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

/**
 * What the app tells of its user, sent with the campaigns request.
 */
public class UserInfo implements Serializable
{
	private String appName = null;
	private String appUserId = null;
	/**
	 * Kept as text, so neither the format nor the range of the year is checked here.
	 */
	private String birthYear = null;
	private String gender = null;

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppUserId()
	{
		return appUserId;
	}

	public void setAppUserId(String appUserId)
	{
		this.appUserId = appUserId;
	}

	public String getBirthYear()
	{
		return birthYear;
	}

	public void setBirthYear(String birthYear)
	{
		this.birthYear = birthYear;
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}
}
