/*
 * Callback for InitRequest: null means the request failed, while a parsed answer may still lack
 * init data.
 */
package com.bridano.sdkandroid.core;

/**
 * Receives the init response, or null when the init request failed.
 */
interface InitListener
{
	void onInitReceived(InitResponse init);
}
