/*
 * Gson target for the campaign list: statusCode at the top and the campaigns array under data;
 * keys missing from the JSON leave 0 or null.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for the JSON campaign list, from the server or the offline dictionary.
 */
class CampaignsResponse
{
	@SerializedName("statusCode")
	private int statusCode;

	@SerializedName("data")
	private Data data;

	static class Data
	{
		@SerializedName("campaigns")
		private Campaign [] campaigns;

		public Campaign [] getCampaigns()
		{
			return campaigns;
		}
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public Data getData()
	{
		return data;
	}
}
