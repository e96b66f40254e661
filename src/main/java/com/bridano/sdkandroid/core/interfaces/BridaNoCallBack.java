/*
 * The events the app sees: a change of the campaign list, a view closing with its result data, and
 * a view validated; both data maps are keyed by BridaNoBase.VCData.
 */
package com.bridano.sdkandroid.core.interfaces;

import com.bridano.sdkandroid.core.BridaNoBase;

import java.util.HashMap;

/**
 * Callbacks an app registers through BridaNoSdk.setCallback to follow
 * the campaigns and the views.
 */
public interface BridaNoCallBack
{
	void bridaNoCampaignsUpdate();

	void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> videoInformation);

	void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> validationData);
}
