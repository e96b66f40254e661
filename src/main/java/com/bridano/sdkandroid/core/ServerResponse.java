package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
* POJO for a JSON response from the server.
*/
class ServerResponse
{	
	/**
	 * Gson fills these fields from the response keys. When a key is absent, code stays 0 and the
	 * strings stay null.
	 */
	@SerializedName("code")
	private int code;					//Response code
	
	@SerializedName("error")
	private String error;				//Error description
	
	@SerializedName("viewCode")
	private String viewCode;
	
	@SerializedName("networkCode")
	private String networkCode;	
	
	/**
	 * Return the error description messages sent by the server.
	 * @return error description
	 */
	public String getError()
	{
		return error;
	}

	public void setViewCode(String viewCode)
	{
		this.viewCode = viewCode;
	}

	public String getViewCode()
	{
		return viewCode;
	}

	public void setNetworkCode(String networkCode)
	{
		this.networkCode = networkCode;
	}

	public String getNetworkCode()
	{
		return networkCode;
	}

	public int getCode() 
	{
		return code;
	}

	public void setCode(int code) 
	{
		this.code = code;
	}

	public void setError(String error)
	{
		this.error = error;
	}
}
