/*
 * Gson target for the init answer: the init data sits under data and is null when that key is
 * missing.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for the JSON answer to the init request.
 */
class InitResponse
{
	@SerializedName("data")
	private InitData initData;

	public InitData getInitData()
	{
		return initData;
	}
}
