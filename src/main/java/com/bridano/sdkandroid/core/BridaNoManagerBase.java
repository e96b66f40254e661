/*
 * Runs the video ad SDK core from start-up to playback results. In online mode, init sends an init
 * request, and onInitReceived checks the answer, sets up the refresh timer and asks for campaigns.
 * In offline mode, init loads campaigns from a bundled JSON resource instead. onCampaignsReceived
 * filters the campaign list and passes it to precacheVideos or downloadVideos, which start
 * MediaDownloadService for each video that is missing or outdated on disk. Download results come
 * back through onStatusUpdate, and in online mode a placement counts as ready only when a queued
 * campaign for it is in state SDOWNLOAD or TSAVE. The campaign list, the download queue and the
 * list of queued file names are shared across callbacks and are read and changed under the lock
 * object.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BridaNoManagerBase implements InitListener, CampaignsListener, DownloadListener,
		RefreshListener {

	public static final String PACKAGE_NAME = "com.bridano.sdkandroid";
	protected static final String SEPARATOR = " - ";
	private static final String LOG_TAG = "BridaNoManagerBase";
	/**
	 * Points at the most recently constructed manager; the constructor assigns it, so getInstance
	 * returns null until one has been built.
	 */
	private static BridaNoManagerBase instance = null;

	protected BridaNoSdk config;
	protected Context context;
	private boolean viewOpen;
	protected Campaign currentCampaign;
	/**
	 * Set from outside through setCallbackData; when present, handleStatus also reports a
	 * validated view with it, then clears it and closes the view.
	 */
	private HashMap<BridaNoBase.VCData, String> callbackData;
	protected UserInfo userInfo;
	protected InitData initData;
	protected boolean active, offline;
	protected boolean started;
	private MediaDownloadReceiver downloadReceiver;
	private IntentFilter intentFilter;
	/**
	 * Every campaign from the latest accepted list. downloadQueue holds those actually handed to
	 * the download step, and readiness checks look only at the queue.
	 */
	private ArrayList<Campaign> campaigns;
	private LinkedList<Campaign> downloadQueue;
	/**
	 * File names already queued, so precacheVideos starts each distinct video file at most once
	 * even when several campaigns share it.
	 */
	private LinkedList<String> downloadedNames;
	/**
	 * Becomes true at the end of the first successful onInitReceived; it gates the one-time
	 * session start and launch tracking, and makes the receiver methods start or stop the refresh
	 * timer.
	 */
	private boolean initialized;
	/**
	 * Chooses precacheVideos over downloadVideos for the next campaign list; it can be switched on
	 * by init data or by onViewComplete, and no shown code switches it back off.
	 */
	private boolean precache;
	/**
	 * Guards campaigns, downloadQueue and downloadedNames, which network and download callbacks
	 * touch from other threads.
	 */
	final private Object lock = new Object();

	protected BridaNoManagerBase(Context context, BridaNoSdk config) {
		instance = this;
		this.context = context;
		// The SDK is active when a context is given, or when the config has no app key.
		this.active = context != null || config.getAppKey() == null;
		this.config = config;
		// in offline mode the campaigns come from the bundled dictionary
		if (!active || !NetworkUtils.isOfflineMode(config)) {
			// The app name comes from the label resource when it exists and is not empty, else
			// from the package name, else "unknown" when there is no usable context.
			userInfo = new UserInfo();
			if (context != null && context.getApplicationContext() != null
					&& context.getApplicationContext().getApplicationInfo() != null) {
				int stringId = context.getApplicationContext().getApplicationInfo().labelRes;
				if (stringId != 0
						&& !context.getApplicationContext().getString(stringId)
								.isEmpty())
					userInfo.setAppName(context.getApplicationContext()
							.getString(stringId));
				else
					userInfo.setAppName(context.getApplicationContext()
							.getPackageName());
			} else {
				userInfo.setAppName("unknown");
			}
		} else {
			// Only an active manager in offline mode gets here; its user info keeps no app name.
			offline = true;
			userInfo = new UserInfo();
		}
		// The three lists are always created here, so later code can lock and iterate them without
		// null checks on the first pass.
		campaigns = new ArrayList<>();
		downloadQueue = new LinkedList<>();
		downloadedNames = new LinkedList<>();
	}

	public static synchronized BridaNoManagerBase getInstance() {
		return instance;
	}

	/**
	 * A campaign is usable only if it has a video URL, advert code, campaign code, placement code
	 * and video id. A rejected non-null campaign is reported to analytics, but only when the init
	 * data carries an error code and the app name is known.
	 */
	private boolean isCampaignValid(Campaign campaign) {
		boolean validated = true;
		if (campaign == null || campaign.getVideoUrl() == null
				|| campaign.getAdvertCode() == null
				|| campaign.getCampaignCode() == null
				|| campaign.getPlacementCode() == null
				|| campaign.getVideoId() == null) {
			validated = false;
			if (getInitData() != null && getInitData().getAnalyticsErrorCode() != null
					&& userInfo != null && userInfo.getAppName() != null
					&& campaign != null)
				Analytics
						.send(
								Analytics.Category.ERROR,
								Analytics.Level.Error,
								getInitData().getAnalyticsErrorCode(),
								"3500 : Missing parameter in campaign",
								LOG_TAG + SEPARATOR + campaign.toString(),
								userInfo.getAppName());
		}
		return validated;
	}

	/**
	 * Used by isAvailable in offline mode: a placement counts as available as soon as any campaign
	 * names it, whatever its download state.
	 */
	private boolean hasCampaign(String placement) {
		synchronized (lock) {
			for (Campaign c : campaigns)
				if (c.getPlacementCode() != null
						&& c.getPlacementCode().equals(placement))
					return true;
		}
		return false;
	}

	/**
	 * Walks every campaign rather than one per placement. A campaign is skipped when it is already
	 * queued or its video file name was already recorded, so two campaigns sharing a file cause
	 * one download.
	 */
	private void precacheVideos() {
		VidLogger
				.log(
						config != null && config.isInitialized(),
						PACKAGE_NAME,
						"[BridaNo] BridaNo is precaching the available videos for your app",
						VidLogger.LogLevel.LOG_INFO);
		synchronized (lock) {
			// Nothing happens until init data with an analytics error code exists, because that
			// code is passed to the download service.
			if (campaigns != null && campaigns.size() > 0 && initData != null
					&& initData.getAnalyticsErrorCode() != null) {
				Intent intent;
				for (Campaign c : campaigns) {
					if (!downloadQueue.contains(c)
							&& !downloadedNames.contains((c
									.getVideoFileName()))) {
						downloadedNames.add(c.getVideoFileName());
						downloadQueue.add(c);
					} else
						continue;
					// checking for existing local videos
					String[] videos = checkVideoVersion(listVideoFiles(context),
							c);
					// local video is up to date
					if (videos == null || videos.length <= 0
							|| Integer.parseInt(videos[0]) == 1) {
						// A local file at the same or a higher version needs no download, so the
						// campaign is marked ready at once and the app callback is told that the
						// campaign list changed.
						c.setDownloadState(Campaign.DownloadState.SDOWNLOAD);
						if (getCallback() != null)
							getCallback().bridaNoCampaignsUpdate();
						continue;
					}

					// Reached for "-1" (no local copy) and "0" (older local copy).
					// Integer.parseInt("-1") is -1, so the earlier test does not treat a missing
					// file as current.
					intent = new Intent(context, MediaDownloadService.class);
					Bundle bundle = new Bundle();
					bundle.putString("BRIDANO_URL", c.getVideoUrl());
					bundle.putString("BRIDANO_FILENAME", c.getVideoFileName());
					bundle.putString("BRIDANO_MIME_TYPE", "video/mp4");
					bundle.putSerializable("BRIDANO_CAMPAIGN_OBJECT", c);
					bundle.putSerializable("BRIDANO_USER_INFO_OBJECT",
							getUserInfo());
					bundle.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE",
							initData.getAnalyticsErrorCode());
					bundle.putString("BRIDANO_GAME_ID",
							getGameId());
					bundle.putString("BRIDANO_SDK_VERSION", getSdkVersion());
					if (c.getChecksum() != null) {
						bundle.putString("BRIDANO_CHECKSUM", c.getChecksum());
					}
					intent.putExtras(bundle);
					// The service gets every value it needs in the intent extras; its progress
					// returns through the broadcast receiver set up in registerReceiver2.
					context.startService(intent);

					// old one to be deleted
					if (Integer.parseInt(videos[0]) == 0) {
						// MBQSAVE marks a campaign whose new file is downloading while the
						// outdated file, named in videos[1], is kept until onStatusUpdate deletes
						// it.
						c.setDownloadState(Campaign.DownloadState.MBQSAVE);
						c.setLocalVideoPath(videos[1]);
					}

				}
			}
		}
	}

	/**
	 * Online readiness check. It fails early when inactive, when nothing is queued or when there
	 * is no network, and logs which of these applied.
	 */
	private boolean isPlacementReady(String placement) {

		if (!active || downloadQueue == null || downloadQueue.isEmpty()
				|| !NetworkUtils.isNetworkAvailable(context.getApplicationContext())) {
			if (!active)
				VidLogger.log(false, PACKAGE_NAME,
						"SDK is NOT ACTIVE !", VidLogger.LogLevel.LOG_INFO);
			else if (!NetworkUtils.isNetworkAvailable(context
					.getApplicationContext()))
				VidLogger
						.log(
								config != null && config.isInitialized(),
								PACKAGE_NAME,
								"[BridaNo] BridaNo could not retrieve the list of videos due to a network error, retrying soon",
								VidLogger.LogLevel.LOG_INFO);
			else
				VidLogger.log(config != null && config.isInitialized(),
						PACKAGE_NAME,
						"[BridaNo] No video is available for the placement "
								+ placement, VidLogger.LogLevel.LOG_INFO);
			return false;
		}
		// Iterates a snapshot copy taken under lock, since callbacks change the queue on other threads.
		synchronized (lock) {
			for (Campaign c : new CopyOnWriteArrayList<>(downloadQueue))
				if (c.getPlacementCode() != null
						&& c.getPlacementCode().equals(placement)
						&& (c.getDownloadState() == Campaign.DownloadState.SDOWNLOAD || c
								.getDownloadState() == Campaign.DownloadState.TSAVE)) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Returns null rather than an empty array when there is no context or the private video
	 * directory cannot be listed; checkVideoVersion treats both as "no local copy".
	 */
	private File[] listVideoFiles(Context context) {
		if (context == null)
			return null;
		File directory = context.getDir(
				FileStorage.Directory.vc_videos.toString(),
				Context.MODE_PRIVATE);
		if (directory == null || directory.listFiles() == null)
			return null;
		return directory.listFiles();
	}

	/**
	 * Unlike precacheVideos, this keeps only the first campaign for each placement code and always
	 * queues it. For example, three campaigns for placements P, P and Q queue two campaigns, and
	 * the second P is never downloaded.
	 */
	private void downloadVideos() {
		Intent intent;
		LinkedList<String> placements = new LinkedList<>();
		synchronized (lock) {
			if (campaigns != null && campaigns.size() > 0 && initData != null
					&& initData.getAnalyticsErrorCode() != null) {
				for (Campaign c : campaigns) {
					if (!placements.contains(c.getPlacementCode())) {
						placements.add(c.getPlacementCode());
					} else {
						continue;
					}
					if (!downloadedNames.contains((c.getVideoFileName())))
						downloadedNames.add(c.getVideoFileName());
					downloadQueue.add(c);

					// checking for existing local videos
					String[] videos = checkVideoVersion(listVideoFiles(context),
							c);
					// local video is up to date
					if (videos == null || videos.length <= 0
							|| Integer.parseInt(videos[0]) == 1) {
						c.setDownloadState(Campaign.DownloadState.SDOWNLOAD);
						if (getCallback() != null)
							getCallback().bridaNoCampaignsUpdate();
						continue;
					}

					intent = new Intent(context, MediaDownloadService.class);
					Bundle bundle = new Bundle();
					bundle.putString("BRIDANO_URL", c.getVideoUrl());
					bundle.putString("BRIDANO_FILENAME", c.getVideoFileName());
					bundle.putString("BRIDANO_MIME_TYPE", "video/mp4");
					bundle.putSerializable("BRIDANO_CAMPAIGN_OBJECT", c);
					bundle.putSerializable("BRIDANO_USER_INFO_OBJECT",
							getUserInfo());
					bundle.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE",
							initData.getAnalyticsErrorCode());
					bundle.putString("BRIDANO_GAME_ID",
							getGameId());
					bundle.putString("BRIDANO_SDK_VERSION", getSdkVersion());
					if (c.getChecksum() != null)
						bundle.putString("BRIDANO_CHECKSUM", c.getChecksum());
					intent.putExtras(bundle);
					context.startService(intent);
					// old one to be deleted
					if (Integer.parseInt(videos[0]) == 0) {
						c.setDownloadState(Campaign.DownloadState.MBQSAVE);
						c.setLocalVideoPath(videos[1]);
					}
				}
			}
		}
	}

	/**
	 * Offline path: reads the whole classpath resource into one string, parses it with Gson and
	 * replaces the campaign list. A missing resource or a read error only logs a hint and leaves
	 * the campaigns unchanged.
	 */
	private void loadDictionary() {
		BufferedReader reader = null;
		InputStream inputStream = null;
		String jsonString;
		Gson gson = new Gson();
		try {
			inputStream = this.getClass().getClassLoader()
					.getResourceAsStream("res/raw/dictionnary.json");
			if (inputStream != null) {
				reader = new BufferedReader(new InputStreamReader(inputStream,
						"UTF-8"));
				StringBuilder responseStrBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					responseStrBuilder.append(line);
				jsonString = responseStrBuilder.toString();
			} else {

				VidLogger
						.log(false, PACKAGE_NAME,
								"Please put the file dictionnary.json under the raw directory",
								VidLogger.LogLevel.LOG_DEV);
				return;
			}
		} catch (Exception e) {
			VidLogger
					.log(false, PACKAGE_NAME,
							"Please put the file dictionnary.json under the raw directory",
							VidLogger.LogLevel.LOG_DEV);
			return;
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				VidLogger.logError(Log.getStackTraceString(e));
			}

		}

		CampaignsResponse dictionary = gson.fromJson(jsonString,
				CampaignsResponse.class);
		synchronized (lock) {
			this.campaigns = new ArrayList<>(
					Arrays.asList(dictionary.getData().getCampaigns()));
			for (Campaign c : campaigns) {
				// Each campaign's local video and image are looked up by names built from its
				// advert code and video id. For example, advert "A1" with video "7" gives
				// "A1_7_l.mp4" and "A1_7.png".
				FileStorage.loadLocalCampaign(c
						.getAdvertCode() + "_" + c.getVideoId() + "_l.mp4",
						c.getAdvertCode() + "_" + c.getVideoId() + ".png",
						c, this);

			}
		}
	}

	private void startLoading() {
		loadDictionary();
	}

	/**
	 * Same rule as isPlacementReady, but it returns the first matching queued campaign and
	 * iterates the queue directly while holding the lock, without a network check.
	 */
	protected Campaign getCampaign(String placement) {
		synchronized (lock) {
			if (!active || downloadQueue == null || downloadQueue.isEmpty()) {
				if (!active)
					VidLogger.log(false, PACKAGE_NAME,
							"[STATE] SDK is INACTIVE !",
							VidLogger.LogLevel.LOG_INFO);
				else
					VidLogger
							.log(
									config != null && config.isInitialized(),
									PACKAGE_NAME,
									"[BridaNo] No video is available for the placement "
											+ placement,
									VidLogger.LogLevel.LOG_INFO);
				return null;
			}
			VidLogger
					.log(
							config != null && config.isInitialized(),
							PACKAGE_NAME,
							"[BridaNo] Checking if there is an available video for the placement "
									+ placement, VidLogger.LogLevel.LOG_INFO);
			for (Campaign c : downloadQueue) {
				if (c.getPlacementCode() != null
						&& c.getPlacementCode().equals(placement)
						&& (c.getDownloadState() == Campaign.DownloadState.SDOWNLOAD || c
								.getDownloadState() == Campaign.DownloadState.TSAVE)) {
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * The logging switch is stored as the config's initialized flag, which the log calls pass as
	 * their first argument and which isReady also returns.
	 */
	public void setLogging(boolean logging) {
		if (this.config != null)
			this.config.setInitialized(logging);
	}

	/**
	 * Every failure, null or exception falls back to NAMES[0].
	 */
	public String getConnectionType() {
		String strNetworkType;

		try {
			if (context == null || context.getSystemService(Context.CONNECTIVITY_SERVICE) == null)
				strNetworkType = NetworkTypes.NAMES[0];
			else {

				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null) {
					strNetworkType = NetworkTypes.NAMES[0];
				} else {

					NetworkInfo networkInfo = connectivityManager
							.getActiveNetworkInfo();
					if (networkInfo == null
							|| networkInfo.getTypeName() == null
							|| networkInfo.getTypeName().isEmpty()) {
						strNetworkType = NetworkTypes.NAMES[0];
					} else {

						strNetworkType = networkInfo.getTypeName();
						if (strNetworkType == null || strNetworkType.isEmpty()) {
							strNetworkType = NetworkTypes.NAMES[0];
						} else {

							// Any type name other than "WIFI" is replaced by the telephony network
							// type used as an index into NAMES. For example, type 13 gives
							// NAMES[13] when NAMES has more than 13 entries, and an index past the
							// end gives NAMES[0].
							if (strNetworkType.compareTo("WIFI") != 0) {
								TelephonyManager telManager = (TelephonyManager) context
										.getSystemService(Context.TELEPHONY_SERVICE);
								if (telManager != null && telManager.getNetworkType() < NetworkTypes.NAMES.length)
									strNetworkType = NetworkTypes.NAMES[telManager
											.getNetworkType()];
								else
									strNetworkType = NetworkTypes.NAMES[0];
							}
						}
					}
				}
			}
		} catch (Exception e) {
			strNetworkType = NetworkTypes.NAMES[0];
		}
		return strNetworkType;
	}

	/**
	 * The receiver and filter are built once and then registered again on every call. The refresh
	 * timer is restarted only after the first successful init.
	 */
	public void registerReceiver2() {
		if (downloadReceiver == null) {
			downloadReceiver = new MediaDownloadReceiver(this);
			intentFilter = new IntentFilter(
					MediaDownloadService.BROADCAST_MEDIA_DOWNLOAD);
		}

		LocalBroadcastManager.getInstance(context).registerReceiver(
				downloadReceiver, intentFilter);
		if (initialized)
			setRunning(true);

	}

	/**
	 * Besides removing the broadcast receiver, this releases the media cache and, once
	 * initialized, stops the refresh timer.
	 */
	public void unregisterReceiver() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				downloadReceiver);
		MediaCache.getInstance(context).release(
				context);
		if (initialized)
			setRunning(false);

	}

	/**
	 * Unlike getCampaign, this ignores download state and the queue and returns the first campaign
	 * in the full list for the placement, or null.
	 */
	protected Campaign findCampaign(String placement) {
		synchronized (lock) {
			for (Campaign c : campaigns)
				if (c.getPlacementCode() != null
						&& c.getPlacementCode().equals(placement))
					return c;
			return null;
		}
	}

	/**
	 * Online mode starts crash reporting, disk logging and analytics before sending the init
	 * request, whose answer arrives in onInitReceived. Offline mode loads the bundled campaigns
	 * instead.
	 */
	public void init() {
		if (active && !offline) {
			this.initData = new InitData();
			CrashReporter.getInstance(getContext())
					.start();
			DiskLogger.init(this.getContext());
			Analytics.init(this.getContext());
			new InitRequest(this, this.initData, this);
		} else if (active)
			startLoading();
		else
			VidLogger.log(false, PACKAGE_NAME,
					"[STATE] The Android BridaNo SDK is NOT ACTIVE",
					VidLogger.LogLevel.LOG_INFO);
	}

	synchronized public void setViewOpen(boolean viewOpen) {
		this.viewOpen = viewOpen;
	}

	synchronized public boolean isViewOpen() {
		return viewOpen;
	}

	public String getSdkVersion() {
		return config != null ? config.getVersion() : "";
	}

	/**
	 * Maps "OK" to success, "CANCEL" to cancel and any other text to error, then sends the status
	 * and reward to the app callback. The reward is "0" when no campaign is current.
	 */
	public void handleStatus(String status) {

		// defining VCStatusCode
		BridaNoBase.VCStatusCode statusCode = null;
		if (status.equals("OK"))
			statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS;
		else if (status.equals("CANCEL"))
			statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL;
		else
			statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR;

		// defining VCReward
		HashMap<BridaNoBase.VCData, String> videoInformation = new HashMap<>();
		videoInformation.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE, statusCode.toString());
		if (currentCampaign != null)
			videoInformation.put(BridaNoBase.VCData.VC_DATA_REWARD,
					currentCampaign.getRewardAmount());
		else
			videoInformation.put(BridaNoBase.VCData.VC_DATA_REWARD, "0");

		if (getCallback() != null)
			getCallback().bridaNoViewDidDisappearWithViewInformation(
					videoInformation);
		if (callbackData != null) {

			if (getCallback() != null)
				getCallback().bridaNoDidValidateView(callbackData);

			// After a validated view the whole view state is reset. Without callback data, a
			// cancel leaves the view flag as it is and any other status marks the view as open.
			setCallbackData(null);
			setViewOpen(false);
			currentCampaign = null;
		} else {
			if (statusCode == BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL) {

			} else {
				setViewOpen(true);
			}
		}

	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public InitData getInitData() {
		return initData;
	}

	public HashMap<BridaNoBase.VCData, String> getCallbackData() {
		return callbackData;
	}

	public BridaNoCallBack getCallback() {
		return config == null ? null : config.getCallback();
	}

	/**
	 * Removes every run of digits followed by "p" and the ".mp4" part, so names differing only in
	 * quality tag compare equal. For example, "ad_720p.mp4" becomes "ad_".
	 */
	protected String cleanName(String name) {
		if (name != null && !name.isEmpty())
			return name.replaceAll("[0-9]{1,}p", "").replaceAll(".mp4", "");
		return "";
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Unregisters the receiver before marking the SDK inactive; every exception path in the
	 * response handlers ends here.
	 */
	public void shutdown() {
		unregisterReceiver();
		active = false;
	}

	public boolean isReady() {
		return config != null && config.isInitialized();
	}

	/**
	 * Refresh path: empties the queue, asks for a new campaign list and restarts the refresh
	 * timer. It reads the campaigns URL from initData, so it needs a completed init.
	 */
	@Override
	public void resetCampaigns() {
		synchronized (lock) {
			if (downloadQueue != null)
				downloadQueue.clear();
		}
		new CampaignsRequest(this, this.initData.getCampaignsUrl(),
				this.initData, this);
		CampaignRefreshTimer.getInstance()
				.reset();
		CampaignRefreshTimer.getInstance()
				.start();
		started = false;
	}

	public void onProgress(Context context, String s, int receiverLimit) {
	}

	/**
	 * A status other than 200 deactivates the SDK. Otherwise, even after an earlier list
	 * deactivated it, all three lists are cleared before the new list is loaded.
	 */
	@Override
	public void onCampaignsReceived(CampaignsResponse campaigns) {
		synchronized (lock) {
			try {
				// A list whose data holds no campaign array also deactivates the SDK, after the
				// app callback is told about the change.
				if (campaigns.getStatusCode() != 200) {
					active = false;
				} else {
					if (this.downloadQueue != null)
						this.downloadQueue.clear();
					if (this.campaigns != null)
						this.campaigns.clear();
					if (this.downloadedNames != null)
						downloadedNames.clear();
					if (campaigns.getData() == null || campaigns.getData().getCampaigns() == null)
					{
						VidLogger
								.log(
										config != null && config.isInitialized(),
										PACKAGE_NAME,
										"[BridaNo] BridaNo finished processing the videos list, but no video is available yet for your placements. ",
										VidLogger.LogLevel.LOG_INFO);

						if (getCallback() != null)
							getCallback().bridaNoCampaignsUpdate();
						active = false;
						return;
					}
					this.campaigns = new ArrayList<>(Arrays.asList(campaigns
							.getData().getCampaigns()));
					if (!this.campaigns.isEmpty()) {
						VidLogger
								.log(
										config != null && config.isInitialized(),
										PACKAGE_NAME,
										"[BridaNo] Receiving available campaigns for the application",
										VidLogger.LogLevel.LOG_INFO);

						// Invalid campaigns are removed in place through the iterator. The SDK
						// becomes active again only if at least one valid campaign remains; if
						// none remains, the active flag and the callback are left untouched.
						for (Iterator<Campaign> it = this.campaigns
								.iterator(); it.hasNext();) {
							Campaign b = it.next();
							if (!isCampaignValid(b)) {
								it.remove();
							} else {
								VidLogger.log(false, PACKAGE_NAME, "[DEV] " + b.toString(),
										VidLogger.LogLevel.LOG_DEV);
							}
						}
						if (!this.campaigns.isEmpty()) {
							this.active = true;
							if (precache)
								precacheVideos();
							else
								downloadVideos();
						}
					} else {
						VidLogger
								.log(
										config != null && config.isInitialized(),
										PACKAGE_NAME,
										"[BridaNo] BridaNo finished processing the videos list, but no video is available yet for your placements. ",
										VidLogger.LogLevel.LOG_INFO);

						if (getCallback() != null)
							getCallback().bridaNoCampaignsUpdate();
						active = false;
					}
				}
			} catch (Exception e) {
				VidLogger.log(false, LOG_TAG, "Error ProcessFinish Campaign - "
						+ e.getMessage(), VidLogger.LogLevel.LOG_DEV);
				CrashReporter.getInstance(getContext())
						.report(e, Thread.currentThread().getStackTrace(), currentCampaign);
				shutdown();
			}
		}
	}

	@Override
	public void onInitReceived(InitResponse init) {
		try {
			VidLogger.log(false,
					PACKAGE_NAME,
					"[SUCCESS] Receiving init order for the BridaNo SDK",
					VidLogger.LogLevel.LOG_INFO);

			// The server's init data replaces the local object only when present; the merged data
			// must pass isValid, or the SDK is deactivated.
			if (init != null && init.getInitData() != null)
				this.initData = init.getInitData();
			if (initData == null || !initData.isValid()) {
				VidLogger.log(false, PACKAGE_NAME,
						"[FAIL] Bad init order. Defusing the BridaNo SDK. Proceeding...",
						VidLogger.LogLevel.LOG_INFO);
				this.active = false;
				return;
			}
			// fetches the advertising id
			AdIdFetcher
					.fetch(new AdIdListener() {
						@Override
						public void onAdIdReceived(AdvertisingIdClient.Info adInfo) {
							initData.setAdvertisingId(adInfo.getId());
							initData.setLimitAdTrackingEnabled(adInfo
									.isLimitAdTrackingEnabled());
						}
					});
			initData.loadDeviceInfo();
			initData.loadAppInfo();

			VidLogger.log(false, PACKAGE_NAME,"[SUCCESS] Good initialisation", VidLogger.LogLevel.LOG_INFO);
			this.active = true;
			// Turns precache on when the init data asks for it; a false value leaves any earlier
			// setting as it was.
			precache = initData.isPrecache() ? initData.isPrecache() : precache;
			VidLogger.log(false, PACKAGE_NAME,"[DEV] " + initData.toString(),VidLogger.LogLevel.LOG_DEV);
			// The timer receives the delay, period, init data and this listener before it is reset
			// or started, so later refreshes call resetCampaigns with current values.
			CampaignRefreshTimer.getInstance()
					.setDelay(initData.getRefreshDelay());
			CampaignRefreshTimer.getInstance().setPeriod(initData.getRefreshPeriod());
			CampaignRefreshTimer.getInstance().setInitData(initData);
			CampaignRefreshTimer.getInstance().setListener(this);
			synchronized (lock){
				if (this.downloadQueue != null)
					this.downloadQueue.clear();
			}

			// The queue is cleared first so readiness checks cannot return campaigns from the
			// previous list while the new one is requested.
			new CampaignsRequest(this, this.initData.getCampaignsUrl(), initData, this);
			CampaignRefreshTimer.getInstance()
					.reset();
			// The session start, timer start and launch analytics run only on the first successful
			// init. Later init answers reset the timer here without starting it.
			if (!initialized) {
                this.initData.startSession();
                CampaignRefreshTimer.getInstance().start();
                  // A first launch saves the SDK version and sends the "9500" info event. A
                  // version change reported by the tracker sends "9501", and only when every value
                  // used in the message is non-null.
                  if(LaunchTracker.getInstance(context.getApplicationContext())!= null && !LaunchTracker.getInstance(context.getApplicationContext()).hasLaunched()) {
                      LaunchTracker.getInstance(context.getApplicationContext()).saveVersion(getSdkVersion());
                      if(getInitData() != null && getInitData().getAnalyticsInfoCode() != null &&
                              getGameId() != null && getSdkVersion() != null && getUserInfo() != null && getUserInfo().getAppName() != null)
                          Analytics
                          .send(
                          Analytics.Category.ERROR,
                          Analytics.Level.Info,
                              getInitData().getAnalyticsInfoCode(),
                          "9500 : First launch",
                          LOG_TAG + SEPARATOR + getGameId() +SEPARATOR +getSdkVersion(),
                              getUserInfo().getAppName());
                  }
                if(LaunchTracker.getInstance(context.getApplicationContext()) != null &&
                        LaunchTracker.getInstance(context.getApplicationContext()).isUpdated(getSdkVersion())) {
                    if(getInitData() != null && getInitData().getAnalyticsInfoCode() != null &&
                            getGameId() != null && getSdkVersion() != null && getUserInfo() != null && getUserInfo().getAppName() != null)

                        Analytics
                            .send(
                                Analytics.Category.ERROR,
                                Analytics.Level.Info,
                                    getInitData().getAnalyticsInfoCode(),
                                "9501 : Update launch",
                                LOG_TAG + SEPARATOR + getGameId()+SEPARATOR+getSdkVersion(),
                                    getUserInfo().getAppName());


                }
                initialized = true;
			}
		} catch (Exception e) {
			VidLogger.log(false, LOG_TAG,
					"Error ProcessFinish Init - " + e.getMessage(),
					VidLogger.LogLevel.LOG_DEV);
			CrashReporter.getInstance(getContext())
					.report(e, Thread.currentThread().getStackTrace(), currentCampaign);
			shutdown();

		}
	}

	public void setCallback(BridaNoCallBack callback) {
		if (this.config != null)
			this.config.setCallback(callback);
	}

	/**
	 * Records the campaign that handleStatus and onViewComplete later use for the reward and the
	 * view report, and restarts the refresh timer.
	 */
	@Override
	public void onCampaignSelected(Campaign currentAdvert) {
		setRunning(true);
		this.currentCampaign = currentAdvert;
	}

	@Override
	public void onStatusUpdate(String advertTag, String state) {
		synchronized (lock) {
			if (campaigns != null && campaigns.size() > 0) {
				for (Campaign b : campaigns) {
					// The tag must equal the advert code joined directly to the video id. For
					// example, advert "A1" with video "7" matches "A17".
					if (advertTag.equals(b.getAdvertCode() + b.getVideoId())) {
						// A campaign waiting to replace an old file accepts only SDOWNLOAD. That
						// deletes the old local file unless the new one was saved under its name,
						// and other states are ignored.
						if (b.getDownloadState() == Campaign.DownloadState.MBQSAVE) {
							if (state.equals(Campaign.DownloadState.SDOWNLOAD
									.toString())) {
								if (!b.getVideoFileName().equals(b.getLocalVideoPath()))
									FileStorage.deleteVideo(context,
											b.getLocalVideoPath());
								b.setLocalVideoPath(null);
								b.setDownloadState(Campaign.DownloadState.SDOWNLOAD);
							}
						} else {
							// Any other campaign takes the reported state directly. The text must
							// be the name of a DownloadState constant, since valueOf rejects
							// anything else.
							b.setDownloadState(Campaign.DownloadState
									.valueOf(state));
						}
					}
				}
				// The app is notified after every update in a non-empty list, even when no
				// campaign matched the tag.
				if (getCallback() != null)
					getCallback().bridaNoCampaignsUpdate();
			}
		}
	}

	public void setCallbackData(HashMap<BridaNoBase.VCData, String> callbackData) {
		this.callbackData = callbackData;
	}

	/**
	 * Only keys present in the map overwrite fields, so earlier values survive a partial update; a
	 * null map changes nothing.
	 */
	public void setUserInfo(Map<BridaNoBase.VCUserInfos, String> userInfos) {
		if (userInfos != null) {
			if (userInfos.containsKey(BridaNoBase.VCUserInfos.VC_USER_APP_ID))
				userInfo.setAppUserId(userInfos
						.get(BridaNoBase.VCUserInfos.VC_USER_APP_ID));

			if (userInfos.containsKey(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR))
				userInfo.setBirthYear(userInfos
						.get(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR));

			if (userInfos.containsKey(BridaNoBase.VCUserInfos.VC_USER_GENDER))
				userInfo.setGender(userInfos
						.get(BridaNoBase.VCUserInfos.VC_USER_GENDER));
		}
	}

	public void setRunning(boolean running) {
		if (running)
			CampaignRefreshTimer.getInstance()
					.start();
		else
			CampaignRefreshTimer.getInstance()
					.stop();
	}

	/**
	 * Checks the campaign's image file, not its video, in the named private directory. It needs a
	 * context to resolve that directory.
	 */
	protected boolean isCampaignCached(Campaign campaign,
			FileStorage.Directory loc) {
		boolean ret = false;
		if (campaign != null) {
			ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
			File directory = cw.getDir(loc.toString(),
					Context.MODE_PRIVATE);
			File imageFile = new File(directory, campaign.getImageFileName());
			ret = imageFile.exists();
		}
		return ret;
	}

	/**
	 * Online mode requires a ready queued campaign; offline mode only needs a campaign naming the
	 * placement.
	 */
	public boolean isAvailable(String placementTag) {
		if (active && !offline)
			return isPlacementReady(placementTag);
		else if (active)
			return hasCampaign(placementTag);
		else
			VidLogger.log(false, PACKAGE_NAME,
					"[STATE] The Android BridaNo SDK is NOT ACTIVE",
					VidLogger.LogLevel.LOG_INFO);
		return false;
	}

	/**
	 * Finds the first local file whose cleaned name equals the campaign's cleaned file name and
	 * compares versions. For example, local version 2 against web version 3 gives "0" with the
	 * local file name in the second slot, version 3 against 3 gives "1", and no match gives "-1"
	 * with the second slot null.
	 */
	protected String[] checkVideoVersion(File[] files, Campaign c) {
		// returns "-1, 0, 1" + path

		String[] videos = new String[2];
		if (c == null || files == null || files.length == 0) {
			videos[0] = "-1";
			return videos;
		}

		for (File f : files) {
			if (cleanName(f.getName()).compareTo(cleanName(c.getVideoFileName())) == 0) {
				Integer version = this.parseVersion(f.getName());
				Integer webVersion = this.parseVersion(c.getWebVideoName());
				if (version.compareTo(webVersion) != 0) {
					if (version.intValue() < webVersion.intValue()) {
						videos[0] = "0";
						videos[1] = f.getName();
					} else
						videos[0] = "1";
				} else
					videos[0] = "1";

				return videos;
			}
		}
		videos[0] = "-1";
		return videos;
	}

	public Locale getLocale() {
		return context != null && context.getResources() != null
				&& context.getResources().getConfiguration() != null
				&& context.getResources().getConfiguration().locale != null ? context
				.getResources().getConfiguration().locale : null;
	}

	/**
	 * A view report is sent only for campaigns with an alternate video id. Non-OK results also go
	 * through handleStatus, which may clear currentCampaign before the steps below run.
	 */
	public void onViewComplete(String status) {
		VidLogger.log(false, "Complete called",
				"complete view with status " + status,
				VidLogger.LogLevel.LOG_INFO);
		if (currentCampaign != null && currentCampaign.getAltVideoId()!=null)
			new AdVideoRequest(this, initData.getViewUrl(), currentCampaign,
					status, this, 0, 0);

		if (!status.equals(Campaign.ResultCode.OK.toString())) {
			handleStatus(status);
		}

		BridaNoBase.VCStatusCode statusCode = null;
		if (status.equals("OK"))
			statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS;
		else if (status.equals("CANCEL"))
			statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL;
		else
			statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR;

		synchronized (lock) {
			// An "ERROR" result marks the current campaign and every listed campaign with the same
			// advert code and video id as EDOWNLOAD, so readiness checks stop offering them.
			if (status.equals("ERROR")) {
				if (campaigns != null && campaigns.size() > 0) {
					for (Campaign b : campaigns) {
						if (currentCampaign != null
								&& (b.getAdvertCode() + b.getVideoId())
										.equals(currentCampaign
												.getAdvertCode()
												+ currentCampaign
														.getVideoId())) {
							currentCampaign
									.setDownloadState(Campaign.DownloadState.EDOWNLOAD);
							b.setDownloadState(Campaign.DownloadState.EDOWNLOAD);
						}
					}
				}
			}
		}
		// A non-cancel result for a campaign with an alternate video switches the next campaign
		// list to the precache path.
		if (currentCampaign != null && currentCampaign.getAltVideoId()!=null &&
				statusCode != BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL)
			precache = true;
	}

	/**
	 * Takes the last run of digits after dropping a leading "word-word-" prefix and the extension.
	 * For example, "ad_12_720p_5.mp4" becomes "ad_12_720p_5", then "_12_720_5", which gives 5. A
	 * name with no digits, or a null name, ends in the catch block and yields -1.
	 */
	protected Integer parseVersion(String name) {
		Integer ret = -1;
		try {
			name = name.replaceAll("^\\w*-\\w*-", "");
			int indexExtension = name.lastIndexOf('.');
			if (indexExtension != -1)
				name = name.substring(0, indexExtension);
			String nameString = name.replaceAll("[^?0-9]+", "_");
			String versions[] = nameString.split("_");
			if (versions.length > 0)
				ret = Integer.valueOf(versions[versions.length - 1]);
			else
				ret = Integer.valueOf(nameString);

		} catch (Exception e) {
			VidLogger.log(false, PACKAGE_NAME,
					"NumberCastException with integers:" + e.getMessage(),
					VidLogger.LogLevel.LOG_DEV);
			CrashReporter.getInstance(getContext())
					.report(e, Thread.currentThread().getStackTrace(), currentCampaign);
		}
		return ret;
	}

	/**
	 * Returns the config's app key, or an empty string when there is no config.
	 */
	public String getGameId() {
		return config == null ? "" : config.getAppKey();
	}
}
