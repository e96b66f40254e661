/*
 * Handles one download per intent on the IntentService worker thread. It streams the url into a
 * file in vc_videos while feeding an MD5 digest, then picks a state. Any state other than
 * SDOWNLOAD deletes the file and sends an error analytics hit. Every state is logged and broadcast
 * locally, tagged with advert code plus video id, for MediaDownloadReceiver. The checksum, user
 * info and analytics extras may be absent.
 */
package com.bridano.sdkandroid.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads a campaign's video into the vc_videos directory, checks its mime
 * type and MD5 checksum, and broadcasts the resulting DownloadState, tagged
 * with the campaign's advert code and video id.
 */
public class MediaDownloadService extends IntentService
{
	public static final String BROADCAST_MEDIA_DOWNLOAD = "com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD";
	public static final String EXTRA_TAG = "BRIDANO_TAG";
	public static final String EXTRA_STATE = "BRIDANO_STATE";

	public MediaDownloadService()
	{
		super("MediaDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Campaign campaign = (Campaign) intent.getSerializableExtra("BRIDANO_CAMPAIGN_OBJECT");
		String checksum = intent.getStringExtra("BRIDANO_CHECKSUM");
		File file = new File(getDir(FileStorage.Directory.vc_videos.toString(), Context.MODE_PRIVATE), intent.getStringExtra("BRIDANO_FILENAME"));
		Campaign.DownloadState state;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("BRIDANO_URL")).openConnection();
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Both streams are closed before the connection is disconnected.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Each chunk goes to both the digest and the file, so the checksum covers exactly
				// the bytes written.
				for (int read; (read = in.read(buffer)) != -1; ) {
					digest.update(buffer, 0, read);
					out.write(buffer, 0, read);
				}
			} finally {
				connection.disconnect();
			}
			// %032x pads to 32 lowercase hex digits, so a digest whose first byte is 0 keeps its
			// leading zeros.
			String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
			// The mime type is checked first, so a wrong type gives BADOWNLOAD even when the
			// checksum would also fail, and the comparison is exact; a null checksum skips the
			// second test.
			if (campaign.isCheckMimeType() && !intent.getStringExtra("BRIDANO_MIME_TYPE").equals(connection.getContentType()))
				state = Campaign.DownloadState.BADOWNLOAD;
			else if (checksum != null && !checksum.equalsIgnoreCase(md5))
				state = Campaign.DownloadState.ECHECKSUM;
			else
				state = Campaign.DownloadState.SDOWNLOAD;
		} catch (Exception e) {
			VidLogger.logError("Download of " + file.getName() + " failed: " + e);
			// Any exception, whether network, file or digest, ends as EDOWNLOAD.
			state = Campaign.DownloadState.EDOWNLOAD;
		}
		if (state != Campaign.DownloadState.SDOWNLOAD) {
			// Removes a partial or rejected file, so only successful downloads stay in vc_videos
			// for loadLocalCampaign to find.
			file.delete();
			UserInfo userInfo = (UserInfo) intent.getSerializableExtra("BRIDANO_USER_INFO_OBJECT");
			// The label joins the game id and SDK version with SEPARATOR.
			Analytics.send(Analytics.Category.ERROR, Analytics.Level.Error, intent.getStringExtra("BRIDANO_ANALYTICS_ERROR_CODE"),
					"Download " + state, intent.getStringExtra("BRIDANO_GAME_ID") + BridaNoManagerBase.SEPARATOR + intent.getStringExtra("BRIDANO_SDK_VERSION"),
					userInfo == null ? null : userInfo.getAppName());
		}
		VidLogger.log(false, BridaNoManagerBase.PACKAGE_NAME, "[DOWNLOAD] " + file.getName() + " " + state, VidLogger.LogLevel.LOG_DEV);
		// Sent for every outcome, success included, so the receiver hears how each download ended.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_MEDIA_DOWNLOAD)
				.putExtra(EXTRA_TAG, campaign.getAdvertCode() + campaign.getVideoId())
				.putExtra(EXTRA_STATE, state.toString()));
	}
}
