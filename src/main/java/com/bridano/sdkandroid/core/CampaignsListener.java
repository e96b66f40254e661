/*
 * Callback for the campaign list as CampaignsRequest parses it, and for the campaign picked for a
 * view.
 */
package com.bridano.sdkandroid.core;

/**
 * Receives the campaign list and the campaign chosen for a view.
 */
interface CampaignsListener
{
	void onCampaignsReceived(CampaignsResponse campaigns);

	void onCampaignSelected(Campaign currentAdvert);
}
