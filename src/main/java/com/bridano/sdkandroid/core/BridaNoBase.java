package com.bridano.sdkandroid.core;

/**
 * Keys and codes shared by the SDK and the app.
 */
public class BridaNoBase
{
	/** Keys of the view information and validation data. */
	public enum VCData { VC_DATA_STATUS_CODE, VC_DATA_REWARD }

	/** Keys of the user information an app may give. */
	public enum VCUserInfos { VC_USER_APP_ID, VC_USER_BIRTH_YEAR, VC_USER_GENDER }

	/** Result of a view. */
	public enum VCStatusCode { VC_STATUS_CODE_SUCCESS, VC_STATUS_CODE_CANCEL, VC_STATUS_CODE_ERROR }
}
