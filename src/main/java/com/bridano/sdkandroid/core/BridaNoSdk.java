package com.bridano.sdkandroid.core;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * Singleton holding the app key, the callback and the
 * initialization state of the SDK.
 * 
 * Also, it allows to retrieve statically the current
 * version of the SDK.
 */
public class BridaNoSdk
{
	private static BridaNoSdk instance = null;
	
	private String appKey = null;
	private BridaNoCallBack callback = null;
	private boolean initialized = false;
	
	public static final String VERSION = "1.3.8";
	
	/**
	 * The method is synchronized on the class, so concurrent first calls still create only one
	 * instance.
	 */
	public synchronized static BridaNoSdk getInstance()
	{
		if(instance == null)
		{
			instance = new BridaNoSdk();
		}
		return instance;
	}
	
	public synchronized BridaNoCallBack getCallback() 
	{
		return callback;
	}

	public synchronized void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}
	
	public synchronized String getAppKey() 
	{
		return appKey;
	}

	public synchronized boolean isInitialized() 
	{
		return initialized;
	}

	/**
	 * All state accessors share the instance lock, so a key, callback or flag set on one thread is
	 * seen by the others.
	 */
	public synchronized void setCallback(BridaNoCallBack callback) 
	{
		this.callback = callback;
	}

	public synchronized void updateAppKey(String appKey) 
	{
		this.appKey = appKey;
	}

	public synchronized void setInitialized(boolean initialized) 
	{
		this.initialized = initialized;
	}

	public String getVersion() 
	{
		return VERSION;
	}
}
