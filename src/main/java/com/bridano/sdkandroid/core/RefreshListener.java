/*
 * The refresh timer's only link to the owner of the campaign list.
 */
package com.bridano.sdkandroid.core;

/**
 * Called by the refresh timer when the campaign list is due again.
 */
interface RefreshListener
{
	void resetCampaigns();
}
