/*
 * A constant table in which each name's position is its network type code, so reordering the
 * entries changes the mapping.
 */
package com.bridano.sdkandroid.core;

/**
 * Names of the mobile network types, indexed by TelephonyManager.getNetworkType().
 */
class NetworkTypes
{
	public static final String[] NAMES = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT",
			"HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR" };
}
