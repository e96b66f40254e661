/*
 * Resolves files in the app-private vc_videos directory, which Context.getDir creates when it is
 * missing. An offline campaign is marked downloaded only when its video file exists there, and
 * deleteVideo removes a single file by name.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import java.io.File;

/**
 * The SDK's private directories and the local video files in them.
 */
class FileStorage
{
	public enum Directory { vc_videos }

	/**
	 * Marks an offline campaign as downloaded when its video is in vc_videos.
	 */
	public static void loadLocalCampaign(String videoName, String imageName, Campaign campaign, BridaNoManagerBase manager)
	{
		File directory = manager.getContext().getDir(Directory.vc_videos.toString(), Context.MODE_PRIVATE);
		// A missing file leaves the campaign unchanged, so it keeps its earlier download state.
		if(new File(directory, videoName).exists())
		{
			campaign.setLocalVideoPath(videoName);
			campaign.setThumbnail(imageName);
			campaign.setDownloadState(Campaign.DownloadState.SDOWNLOAD);
		}
	}

	public static boolean deleteVideo(Context context, String name)
	{
		// False for a null name, and for a file that did not exist or could not be deleted.
		return name != null && new File(context.getDir(Directory.vc_videos.toString(), Context.MODE_PRIVATE), name).delete();
	}
}
