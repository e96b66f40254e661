package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Campaign} objects represent an advert that has its identification data and
 * some parameters needed for the video presentation and the required media assets.
 */
public class Campaign implements Serializable
{
	/**
	 * Only SDOWNLOAD changes getVideoFileName, and only when localVideoPath is also set; the other
	 * states do not affect the file name.
	 */
	public enum DownloadState { NDOWNLOAD, DOWNLOAD, EDOWNLOAD, ECHECKSUM, ESAVE, EBANNER, BSAVE, SDOWNLOAD, MBQSAVE, BADOWNLOAD, TSAVE }
	
	//Campaign result code
	public enum ResultCode { OK, CANCEL, ERROR }
	
	/**
	 * The constant names are also the JSON keys, because toString uses their toString() as the
	 * keys of its output.
	 */
	public enum AdvertKey {	advertCode, guaranteedDuration, thumbnail, banner, duration, publicName, leadText, leadUrl, checksum, trackers, placementCode, placementType, rewardName, rewardAmount, conversionRate, payout, videoUrl, videoQuality, videoId, campaignCode }
	/**
	 * These names are compared as strings with the event names in trackingEvents. In the two
	 * ProgressXX names, "XX" is replaced by a two-digit progress before the comparison.
	 */
	public enum EventType { AdVideoVolumeMute, AdVideoVolumeUnmute, AdImpression, AdVideoPlay, AdVideoPause, AdVideoStart, AdVideoFirstQuartile, AdVideoMidpoint, AdVideoThirdQuartile, AdVideoComplete, AdVideoProgressXX, AdVideoReplay, AdVideoGuaranteedFirstQuartile, AdVideoGuaranteedMidpoint, AdVideoGuaranteedThirdQuartile, AdVideoGuaranteedComplete, AdVideoGuaranteedProgressXX, AdVideoGuaranteedValidate, AdPlayerClickThruMainRedirect, AdLandingClickThruMainRedirect, AdLandingClickDescriptionButton, AdLandingClickThruDescription, AdLandingClickThruThumbnail, AdLandingClickThruLink, AdWebViewClickThruActionButton, AdWebViewClickThruCustomActivity, AdWebViewClickThruShareButton, AdWebViewClickThruBrowserButton, AdUserBackToGame, AdUserCancel, AdError }
	
	/** 
	 * Advert Code.
	 * 
	 */
	@SerializedName("advertCode")
	private String advertCode = null;
	
	@SerializedName("placementCode")
	private String placementCode = null;			//Placement Code
	
	@SerializedName("leadUrl")						
	private String leadUrl = null;
	@SerializedName("leadText")						
	private String leadText = null;
	
	@SerializedName("publicName")						
	private String publicName =  null;
	
	@SerializedName("duration")								
	private int duration = 0;
	
	@SerializedName("videoUrl")							
	private String videoUrl = null;
	@SerializedName("videoQuality")
	private String videoQuality = null;				//Quality suffix used in the video file name
	@SerializedName("campaignCode")
	private String campaignCode = null;
	
	@SerializedName("videoId")
	private String videoId = null;					//Used to build the video and image file names

	private String altVideoId =  null;
	
	private String localVideoPath = null;			//Local video path, used as the video file name once downloaded
	
	@SerializedName("placementType")						
	private String placementType = null;			//Placement types
	
	@SerializedName("rewardName")
	private String rewardName = null;				//Reward prize
	@SerializedName("rewardAmount")	
	private String rewardAmount = null;
	
	@SerializedName("guaranteedDuration")			
	private int guaranteedDuration = 15;			//Guaranteed duration
	
	@SerializedName("thumbnail")
	private String thumbnail = null;
	
	@SerializedName("checksum") 
	private String checksum = null;
	
	@SerializedName("shareUrl")
	private String shareUrl = null;
	
	@SerializedName("browserUrl")
	private String browserUrl = null;
	
	@SerializedName("webviewTitle")
	private String webviewTitle = null;	
	
	@SerializedName("shareString")
	private String shareString = null;
	
	@SerializedName("companionClickThrough")
	private String companionClickThrough = null;
	
	//Should we check for the mime type of the ad video?
	@SerializedName("checkMimeType")
	private int checkMimeType = 1;
	//Do we present Share button
	@SerializedName("presentShareOption")
	private int presentShareOption = 1;
	//Do we present "External browser" button
	@SerializedName("presentBrowserOption")
	private int presentBrowserOption = 1;
	//Are we disabling the WebView landing?
	@SerializedName("webviewDisabled")
	private int webviewDisabled = 0;
	@SerializedName("playerEnableAutoTransition")
	private int playerEnableAutoTransition = 1;
	@SerializedName("playerAutoHideControlsDisabled")
	private int playerAutoHideControlsDisabled = 0;
	
	@SerializedName("playerAutoHideControlsDelay")
	private int playerAutoHideControlsDelay = -1;
	
	//Landing header text, null by default
	@SerializedName("landingHeaderText")
	private String landingHeaderText = null;
	
	@SerializedName("playerCloseDelay")
	private int playerCloseDelay = 0;
	
	@SerializedName("landingCloseDelay")
	private int landingCloseDelay = 0;
	
	//Hide the landing page link in the player.
	@SerializedName("hideLandingLink")
	private int hideLandingLink = 0;
	
	//Disable skipping the video
	@SerializedName("noSkip")
	private int noSkip= 0;
	
	//Hide the video close button.
	@SerializedName("hideClose")
	private int hideClose = 0;
	
	//Custom activities offered as presentation options
	@SerializedName("customActivities")				
	private CustomActivity [] customActivities = null;
	
	//Tracking urls by event name
	@SerializedName("trackingEvents") 
	private TrackingEventEntry [] trackingEvents = null;
	
	private String extraCode = null;
	
	//Download state of the video
	private DownloadState downloadState = DownloadState.NDOWNLOAD;
	//Count how many times the video has been played.
	private int playCount = 0;
	
	/**
	 * Gson creates instances through this no-arg constructor, so the field initializers act as
	 * defaults for keys missing from the JSON: guaranteedDuration 15, checkMimeType 1,
	 * playerAutoHideControlsDelay -1.
	 */
	public Campaign()
	{	
	}
	
	public Campaign(String advertCode, String placementCode, String leadUrl, String leadText, String publicName, int duration, String videoUrl, String videoQuality, String campaignCode, String videoId)	
	{
		this.advertCode = advertCode;
		this.placementCode = placementCode;
		this.leadUrl = leadUrl;
		this.leadText = leadText;
		this.publicName = publicName;
		this.duration = duration;
		this.videoUrl = videoUrl;
		this.videoQuality = videoQuality;
		this.campaignCode = campaignCode;
		this.videoId = videoId;
	}
	
	public TrackingEventEntry[] getTrackingEvents() 
	{
		return	(trackingEvents == null) ? null : trackingEvents.clone();
	}

	public boolean isPresentBrowserOption() 
	{
		// Any non-zero value counts as true, not only 1.
		return	presentBrowserOption == 0 ? false : true;
	}

	public String getLocalVideoPath() {
		return localVideoPath;
	}
	
	public String getShareString()
	{
		return (shareString == null) ? "" : shareString;
	}

	public int getGuaranteedDuration() {
		return guaranteedDuration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}
	
	public String getPlacementCode() {
		return placementCode;
	}

	public void setPlayerCloseDelay(int playerCloseDelay) {
		this.playerCloseDelay = playerCloseDelay;
	}

	public void setRewardName(String rewardName)
	{
		this.rewardName = rewardName;
	}
	
	public String getExtraCode()
	{
		return extraCode;
	}
	
	public String getVideoUrl() {
		return videoUrl;
	}

	public void setHideClose(int hideClose) {
		this.hideClose = hideClose;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public boolean isCheckMimeType() {
		return	checkMimeType == 0 ? false : true;
	}

	public String getVideoQuality() {
		return videoQuality;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	
	public String getWebviewTitle()
	{
		return webviewTitle;
	}
	
	public int	getPlayerCloseDelay()
	{
		return playerCloseDelay;
	}
	
	public String getThumbnail()
	{
		return thumbnail;
	}
	
	public void setWebviewDisabled(int webviewDisabled) {
		this.webviewDisabled = webviewDisabled;
	}

	public void setPublicName(String publicName)
	{
		this.publicName = publicName;
	}
	
	public String getVideoFileName() {
		// A stored local path is used only after a successful download. Otherwise the name is
		// built from the codes, e.g. advertCode "a1", videoId "v9", quality "h" gives
		// "a1-v9-h.mp4", and a null quality gives "a1-v9-l.mp4". Null codes appear as the text
		// "null" in the name.
		return (getDownloadState() == DownloadState.SDOWNLOAD && localVideoPath != null) ? localVideoPath : ((getVideoQuality() != null) ? getAdvertCode() + "-" + getVideoId() + "-" + getVideoQuality() + ".mp4" :  getAdvertCode() + "-" + getVideoId() + "-l.mp4");
	}

	/**
	 * The file name that videoUrl ends with, e.g. "http://host/videos/a1-v9-3.mp4" gives
	 * "a1-v9-3.mp4".
	 */
	public String getWebVideoName() {
		return videoUrl == null ? null : videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
	}

	public String getCampaignCode() {
		return campaignCode;
	}

	public void setExtraCode(String extraCode)
	{
		this.extraCode = extraCode;
	}
	
	public String getLeadUrl()
	{
		return leadUrl;
	}

	public void setPlayerAutoHideControlsDelay(int playerAutoHideControlsDelay) 
	{
		this.playerAutoHideControlsDelay = playerAutoHideControlsDelay;
	}

	public void setPlacementType(String placementType) 
	{
		this.placementType = placementType;
	}
	
	public String getRewardAmount()
	{
		return rewardAmount;
	}
	
	public void setNoSkip(int noSkip) 
	{
		this.noSkip = noSkip;
	}

	public void setVideoQuality(String videoQuality) {
		this.videoQuality = videoQuality;
	}

	public String getChecksum()
	{
		return checksum;
	}
	
	public void setCampaignCode(String campaignCode) {
		this.campaignCode = campaignCode;
	}

	public String getBrowserUrl() 
	{
		return browserUrl;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setAltVideoId(String altVideoId) 
	{
		this.altVideoId = altVideoId;
	}
	
	public int getDuration()
	{
		return duration;
	}

	public void setCheckMimeType(int checkMimeType) 
	{
		this.checkMimeType = checkMimeType;
	}

	public void setLeadText(String leadText)
	{
		this.leadText = leadText;
	}
	
	public String getAltVideoId() {
		return altVideoId;
	}

	public String getCompanionClickThrough() {
		return companionClickThrough;
	}

	public String getPlacementType()
	{
		return placementType;
	}
	
	public void setLandingCloseDelay(int landingCloseDelay)
	{
		this.landingCloseDelay = landingCloseDelay;
	}
	
	public void setRewardAmount(String rewardAmount)
	{
		this.rewardAmount = rewardAmount;
	}
	
	public String toString()
	{
		// Only these five fields are written, and null ones are left out. If a put throws, the
		// error is logged and the keys written so far are still returned.
		JSONObject jsonCampaign = new JSONObject();
		try 
		{
			jsonCampaign = putJsonValue(jsonCampaign, AdvertKey.advertCode.toString(), advertCode);
			jsonCampaign = putJsonValue(jsonCampaign, AdvertKey.placementCode.toString(), placementCode);
			jsonCampaign = putJsonValue(jsonCampaign, AdvertKey.videoUrl.toString(), videoUrl);
			jsonCampaign = putJsonValue(jsonCampaign, AdvertKey.videoId.toString(), videoId);
			jsonCampaign = putJsonValue(jsonCampaign, AdvertKey.campaignCode.toString(), campaignCode);
			
		} catch (Exception e) {
			VidLogger.log(false, Campaign.class.getSimpleName(), e.getMessage(), VidLogger.LogLevel.LOG_ERROR);
		}
		return jsonCampaign.toString();
	}
	
	/** Get the current video download state.
	 * 
	 * @return <ul>
	 * 			<li>NDOWNLOAD - not downloaded, </li>
	 * 			<li>DOWNLOAD - download in progress,</li>
	 * 			<li>EDOWNLOAD - error during video download,</li>
	 * 			<li>ECHECKSUM - error during video checksum,</li>
	 * 			<li>BADOWNLOAD - bad download,</li>
	 * 			<li>ESAVE - error during video save,</li>
	 * 			<li>EBANNER - error during banner save,</li>
	 * 			<li>BSAVE - banner successfully saved,</li>
	 * 			<li>TSAVE - thumbnail successfully saved,</li>
	 * 			<li>SDOWNLOAD - video successfully downloaded,</li>
	 * 			<li>MBQSAVE</li>
	 * 			</ul>
	 */
	public synchronized DownloadState getDownloadState()
	{
		return downloadState;
	}
	
	public void setWebviewTitle(String webviewTitle)
	{
		this.webviewTitle = webviewTitle;
	}
	
	public String getRewardName()
	{
		return rewardName;
	}

	public void setHideLandingLink(int hideLandingLink) {
		this.hideLandingLink = hideLandingLink;
	}

	public void setVideoUrl(String videoUrl)
	{
		this.videoUrl = videoUrl;
	}

	public int getPlayerAutoHideControlsDelay() {
		return playerAutoHideControlsDelay;
	}

	/**
	 * Only the value 1 counts as true here, while most other flags treat any non-zero value as
	 * true.
	 */
	public boolean isNoSkip() 
	{
		return (noSkip == 1 ? true : false);
	}

	public boolean hasPresentOptions() 
	{
		// Returns false only when the browser and share options are both 0 and there are no custom
		// activities. A null array and an empty array both count as none.
		return (presentBrowserOption == 0 && presentShareOption == 0 && (customActivities == null || customActivities.length <= 0)) ? false : true;
	}

	public String getAdvertCode() 
	{
		return advertCode;
	}
	
	/**
	 * Returns the same object it received, so calls can be chained. A null object is returned as
	 * null.
	 */
	public JSONObject putJsonValue(JSONObject jsonObj, String jsonKey, String jsonVal) throws JSONException
	{
		if(jsonObj != null && jsonVal != null && jsonKey != null)		//Null keys and values are skipped
		{
			jsonObj.put(jsonKey, jsonVal);
		}
		return jsonObj;
	}
	
	public void setGuaranteedDuration(int guaranteedDuration) {
		this.guaranteedDuration = guaranteedDuration;
	}
	
	/** Set the current state of the video download.
	 * 
	 * @param downloadState	 Download state of the video
	 * <ul>
	 * 			<li>NDOWNLOAD - not downloaded, </li>
	 * 			<li>DOWNLOAD - download in progress,</li>
	 * 			<li>EDOWNLOAD - error during video download,</li>
	 * 			<li>ECHECKSUM - error during video checksum,</li>
	 * 			<li>BADOWNLOAD - bad download,</li>
	 * 			<li>ESAVE - error during video save,</li>
	 * 			<li>EBANNER - error during banner save,</li>
	 * 			<li>BSAVE - banner successfully saved,</li>
	 * 			<li>TSAVE - thumbnail successfully saved,</li>
	 * 			<li>SDOWNLOAD - video successfully downloaded,</li>
	 * 			<li>MBQSAVE</li>
	 * 			</ul>
	 */
	public synchronized void setDownloadState(DownloadState downloadState) 
	{
		this.downloadState = downloadState;
	}

	public void setAdvertCode(String advertCode) {
		this.advertCode = advertCode;
	}

	/**
	 * Return the corresponding array of track urls for 
	 * the specified EventType.
	 * 
	 * @see #getEventUrls(EventType, String)
	 * 
	 * @param event
	 * @return	array of url, or null if none matches
	 */
	public String [] getEventUrls(EventType event)
	{
		// A null event, or no tracking entries at all, gives null. The first entry whose name
		// matches wins, and later duplicates are ignored.
		if(trackingEvents == null || trackingEvents.length == 0 || event == null)
			return null;
		
		for(int i=0; i< trackingEvents.length; ++i)
		{
			if(trackingEvents[i].getEvent().equals(event.toString()))
			{
				return trackingEvents[i].getUrls();
			}
		}
		return null;
	}

	/**
	 * Return the corresponding array of track urls for 
	 * the specified EventType. It is meant for
	 * {@link EventType#AdVideoProgressXX} or {@link EventType#AdVideoGuaranteedProgressXX},
	 * whose "XX" is replaced by the progress.
	 * 
	 * @param event {@link EventType#AdVideoProgressXX} or {@link EventType#AdVideoGuaranteedProgressXX}.
	 * @param progress String representing the progress, padded to two digits.
	 * @return array of url, or null if none matches
	 */
	public String [] getEventUrls(EventType event, String progress)
	{
		// Padding happens before the null checks: "5" becomes "05", while "25" and "100" stay as
		// they are. AdVideoProgressXX with "25" is then looked up as "AdVideoProgress25".
		if(progress != null && progress.length() == 1)
			progress = "0" + progress;
		
		if(progress == null || trackingEvents == null || trackingEvents.length == 0 || event == null)
			return null;
		
		for(int i=0; i < trackingEvents.length; ++i)
		{
			// For an event name without "XX", the replace does nothing and the plain event name is
			// matched.
			if(trackingEvents[i].getEvent().equals(event.toString().replace("XX", progress)))
			{
				return trackingEvents[i].getUrls();
			}
		}
		return null;
	}
	
	public int getPlayCount() {
		return playCount;
	}

	public void resetPlayCount() {
		playCount = 0;
	}

	public void setLocalVideoPath(String localVideoPath) {
		this.localVideoPath = localVideoPath;
	}

	public boolean isHideClose() {
		return (hideClose == 1) ? true : false;
	}
	
	public boolean isWebviewDisabled() 
	{
		return webviewDisabled == 0 ? false : true;
	}

	public String getLeadText()
	{
		return leadText;
	}

	public void setPlayerAutoHideControlsDisabled(
			int playerAutoHideControlsDisabled) {
		this.playerAutoHideControlsDisabled = playerAutoHideControlsDisabled;
	}

	public void setPlacementCode(String placementCode) {
		this.placementCode = placementCode;
	}

	public boolean isPlayerAutoHideControlsDisabled() {
		return	playerAutoHideControlsDisabled == 0 ? false : true;
	}

	public boolean isPresentShareOption() {
		return presentShareOption != 0;
	}
	
	public CustomActivity[] getCustomActivities() {
		return (customActivities == null) ? null : customActivities.clone();
	}

	public int getLandingCloseDelay() {
		return landingCloseDelay;
	}

	public String getLandingHeaderText() {
		return landingHeaderText;
	}
	
	public int getHideLandingLink() {
		return hideLandingLink;
	}

	public void incrementPlayCount() 
	{
		++playCount;	
	}

	public void setCompanionClickThrough(String companionClickThrough) {
		this.companionClickThrough = companionClickThrough;
	}

	public boolean isPlayerEnableAutoTransition() 
	{
		return	playerEnableAutoTransition == 0 ? false : true;
	}
	
	public String getImageFileName()
	{
		// There is no quality part here, so every quality of the same advert and video shares one
		// image, e.g. "a1-v9.png".
		return getAdvertCode() + "-" + getVideoId() + ".png";
	}

	public String getPublicName() 
	{
		return publicName;
	}

	public void setPlayerEnableAutoTransition(int autoTransition)
	{
		playerEnableAutoTransition = autoTransition;
	}
	
	public void setLeadUrl(String leadUrl)
	{
		this.leadUrl = leadUrl;
	}

	public String getShareUrl()
	{
		return shareUrl;
	}
}
