/*
 * Robolectric tests that drive BridaNoManagerBase against a stub ad server started once per class,
 * whose init URL reaches the SDK through a system property. A single callback records campaign
 * updates, view closings and validations as strings in events, so tests compare the sequence with
 * fixed text. waitFor pumps the main looper between short sleeps, and runDownloads plays the OS by
 * running the started download services. startOnline starts a manager with user info and waits
 * until both placements have finished downloading. tearDown shuts the manager down so its timers
 * and receivers don't reach the next test.
 */
package com.bridano.sdkandroid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import adserver.StubAdServer;

import com.android.volley.VolleyError;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridaNoTest {

    private static StubAdServer server;

    private Application app;
    private BridaNoManagerBase manager;
    /**
     * Synchronized because callbacks may run on SDK threads while the test reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final BridaNoCallBack callback = new BridaNoCallBack() {
        public void bridaNoCampaignsUpdate() { events.add("update"); }
        // Copying into a TreeMap orders the keys by VCData declaration order, so the printed text
        // can be compared with fixed strings.
        public void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> info) { events.add("disappear " + new TreeMap<>(info)); }
        public void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> data) { events.add("validate " + new TreeMap<>(data)); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubAdServer("placement-1", "placement-2");
        // Set before any manager is built, so the SDK's init URL points at the stub.
        System.setProperty("bridano.init.url", server.url("/bridano/init"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BridaNoSdk.getInstance().setCallback(callback);
        // The SDK object is shared across tests, so the key is set again each time to undo tests
        // that cleared it.
        BridaNoSdk.getInstance().setAppKey("game1");
    }

    @After
    public void tearDown() {
        if (manager != null) manager.shutdown();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s in all, then one last check so
        // a timeout fails with its message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Plays the OS: runs each download service the SDK started, the checksum of placement-2 tampered if asked. */
    private void runDownloads(boolean tamperPlacement2) {
        Intent intent;
        // Robolectric only records started services; each recorded intent is replayed by building
        // the service and calling onStartCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Campaign campaign = (Campaign) intent.getSerializableExtra("BRIDANO_CAMPAIGN_OBJECT");
            // A wrong checksum extra makes placement-2's file fail verification, which the first
            // test expects as ECHECKSUM.
            if (tamperPlacement2 && campaign.getPlacementCode().equals("placement-2")) intent.putExtra("BRIDANO_CHECKSUM", "0");
            Robolectric.buildService(MediaDownloadService.class, intent).create().startCommand(0, 1);
        }
    }

    private BridaNoManagerBase startOnline(boolean tamperPlacement2) throws InterruptedException {
        // An anonymous subclass gives the test an instance of the base type.
        manager = new BridaNoManagerBase(app, BridaNoSdk.getInstance()) {};
        Map<BridaNoBase.VCUserInfos, String> user = new HashMap<>();
        user.put(BridaNoBase.VCUserInfos.VC_USER_APP_ID, "user-7");
        user.put(BridaNoBase.VCUserInfos.VC_USER_GENDER, "f");
        manager.setUserInfo(user);
        // The receiver is registered before init, so no download broadcast is missed.
        manager.registerReceiver2();
        manager.init();
        // Waits first for any service, then for the services of both placements, so runDownloads
        // replays the full set at once.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        waitFor(() -> shadowOf(app).getAllStartedServices().size() == 2);
        runDownloads(tamperPlacement2);
        // placement-2 counts as done once it has left NDOWNLOAD, whether it succeeded or ended in
        // ECHECKSUM.
        waitFor(() -> manager.isAvailable("placement-1") && manager.findCampaign("placement-2").getDownloadState() != Campaign.DownloadState.NDOWNLOAD);
        return manager;
    }

    private Campaign campaign(String json) {
        return new Gson().fromJson(json, Campaign.class);
    }

    @Test
    public void onlineStartDownloadsTheVideosOfItsPlacements() throws Exception {
        startOnline(true);
        // Inspects the last campaigns request the stub recorded for the game key, the user fields
        // and the app package in its query.
        String campaignsRequest = server.requests("/bridano/campaigns").get(server.requests("/bridano/campaigns").size() - 1);
        assertTrue(campaignsRequest, campaignsRequest.contains("gameId=game1") && campaignsRequest.contains("appUserId=user-7")
                && campaignsRequest.contains("gender=f") && campaignsRequest.contains("appPackage=" + app.getPackageName()));
        assertTrue(events.contains("update"));
        // The video lands in the private vc_videos directory under its server file name.
        assertTrue(new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "Agame1-1-l.mp4").exists());
        assertFalse("checksum mismatch", manager.isAvailable("placement-2"));
        assertEquals(Campaign.DownloadState.ECHECKSUM, manager.findCampaign("placement-2").getDownloadState());
        assertFalse(manager.isAvailable("no-campaign"));
        // isReady is expected to mirror the SDK's initialized flag.
        assertTrue(manager.isReady() == BridaNoSdk.getInstance().isInitialized());
    }

    @Test
    public void offlineStartReadsTheDictionaryFromTheClassPath() throws Exception {
        // With no app key the manager runs offline.
        BridaNoSdk.getInstance().setAppKey(null);
        manager = new BridaNoManagerBase(app, BridaNoSdk.getInstance()) {};
        manager.init();
        // Without a dictionary on the class path, init offers no campaign and logs a line naming
        // dictionnary.json.
        assertFalse(manager.isAvailable("placement-1"));
        assertTrue(ShadowLog.getLogsForTag(BridaNoManagerBase.PACKAGE_NAME).stream()
                .anyMatch(log -> log.msg.contains("dictionnary.json")));

        // Written into res/raw beside robolectric.properties in the test resources so the second
        // init finds it, and deleted in finally so later tests never see it.
        File dictionary = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile(), "res/raw/dictionnary.json");
        dictionary.getParentFile().mkdirs();
        Files.write(dictionary.toPath(), ("{\"data\":{\"campaigns\":[{\"advertCode\":\"A\",\"campaignCode\":\"C\",\"placementCode\":\"offline-1\","
                + "\"videoId\":\"1\",\"videoUrl\":\"v.mp4\"}]}}").getBytes(StandardCharsets.UTF_8));
        try {
            manager.init();
        } finally {
            dictionary.delete();
        }
        assertTrue(manager.isAvailable("offline-1"));
        assertFalse(manager.isAvailable("placement-1"));
        // The offline init must never have called the server's init endpoint with a null game id.
        assertTrue(server.requests("/bridano/init?gameId=null").isEmpty());
    }

    @Test
    public void viewCompletionReportsValidatesCancelsAndFails() throws Exception {
        startOnline(false);
        Campaign campaign = manager.getCampaign("placement-1");
        manager.onCampaignSelected(campaign);
        manager.onViewComplete("OK");
        // Validation needs a server round trip, so the test waits for it before comparing.
        waitFor(() -> events.stream().anyMatch(event -> event.startsWith("validate")));
        // Update events from the downloads are dropped, so only view events remain to compare.
        events.removeIf(event -> event.equals("update"));
        assertEquals(List.of("disappear {VC_DATA_STATUS_CODE=VC_STATUS_CODE_SUCCESS, VC_DATA_REWARD=10}",
                "validate {VC_DATA_STATUS_CODE=VC_STATUS_CODE_SUCCESS, VC_DATA_REWARD=10}"), events);
        // The view is reported by POST, with the game, the campaign codes, the video and the
        // status in the query.
        assertTrue(server.requests("/bridano/view?gameId=game1&advertCode=Agame1&campaignCode=C1&videoId=1&status=OK").get(0).startsWith("POST "));

        events.clear();
        manager.onCampaignSelected(campaign);
        manager.onViewComplete("CANCEL");
        manager.onCampaignSelected(campaign);
        manager.onViewComplete("ERROR");
        // CANCEL and ERROR each give a disappear with their status, but no validate.
        assertEquals(List.of("disappear {VC_DATA_STATUS_CODE=VC_STATUS_CODE_CANCEL, VC_DATA_REWARD=10}",
                "disappear {VC_DATA_STATUS_CODE=VC_STATUS_CODE_ERROR, VC_DATA_REWARD=10}"), events);
        // After the failed view the placement is unavailable, and isViewOpen still reports true.
        assertFalse(manager.isAvailable("placement-1"));
        assertTrue(manager.isViewOpen());
    }

    @Test
    public void refreshTimerRequestsTheCampaignsAgain() throws Exception {
        startOnline(false);
        // An empty list makes placement-1 unavailable until the refresh brings it back.
        manager.onCampaignsReceived(new Gson().fromJson("{\"statusCode\":200,\"data\":{\"campaigns\":[]}}", CampaignsResponse.class));
        assertFalse("an empty list deactivates", manager.isAvailable("placement-1"));
        int requests = server.requests("/bridano/campaigns").size();
        // 300 s of fake main-looper time pass at once, which is enough for the refresh timer to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        waitFor(() -> server.requests("/bridano/campaigns").size() > requests);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runDownloads(false);
        waitFor(() -> manager.isAvailable("placement-1"));
        assertTrue("downloaded again under its old name", new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "Agame1-1-l.mp4").exists());
    }

    /**
     * Passes only if retry rethrows the VolleyError; returning normally fails the test.
     */
    private static void retry(AdRequestRetryPolicy policy) {
        try {
            policy.retry(new VolleyError("failed"));
            fail();
        } catch (VolleyError expected) {
        }
    }

    @Test
    public void retryPolicySendsAgainAfterTheBackoffOnlyWhileRetriesAreLeft() throws Exception {
        startOnline(false);
        Campaign campaign = manager.findCampaign("placement-2");
        AdRequestRetryPolicy video = new AdRequestRetryPolicy(1000, 1, 1f, manager, server.url("/bridano/view"), campaign, null, 1, 1000, "CANCEL");
        AdRequestRetryPolicy spent = new AdRequestRetryPolicy(1000, 1, 1f, manager, "session", campaign, Campaign.EventType.AdVideoComplete, 2, 1000, null);
        AdRequestRetryPolicy event = new AdRequestRetryPolicy(1000, 1, 1f, manager, "session", campaign, Campaign.EventType.AdVideoComplete, 0, 1000, null);
        Thread network = new Thread(() -> retry(video)); // Volley retries on its network thread
        network.start();
        network.join();
        retry(spent);
        // With multiplier 1f, one retry adds the 1000 ms timeout to itself, giving 2000, and the
        // count reads 2; spent has no retry left, so its count and timeout stay as they were.
        assertEquals(2, video.getCurrentRetryCount());
        assertEquals(2000, video.getCurrentTimeout());
        assertEquals("no retry left", 2, spent.getCurrentRetryCount());
        assertEquals(1000, spent.getCurrentTimeout());
        assertEquals(0, new AdRequestRetryPolicy(1000, 1, 1f, manager, "s", campaign, null, 0, 0, null).getCurrentTimeout());

        String views = "/bridano/view?gameId=game1&advertCode=Agame1&campaignCode=C2";
        // The resend waits 2000 ms of fake time: at 1999 ms no view request has gone out, and one
        // more millisecond sends exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        Thread.sleep(100);
        assertEquals(0, server.requests(views).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> server.requests(views).size() == 1);
        // A view policy resends the view, never a tracking event.
        assertTrue(server.requests("/bridano/track").isEmpty());

        // A policy with an event type resends that event to the tracking endpoint instead, again
        // after its delay.
        retry(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> server.requests("/bridano/track?event=AdVideoComplete&advertCode=Agame1").size() == 1);
    }

    @Test
    public void videoVersionsAreMatchedByCleanNameAndCompared() {
        manager = new BridaNoManagerBase(app, BridaNoSdk.getInstance()) {};
        // These examples pin the name parsing: ad_720p.mp4 cleans to ad_, and the version is 3 for
        // ab-cd-video_3.mp4 but -1 when the name holds no digits.
        assertEquals("ad_", manager.cleanName("ad_720p.mp4"));
        assertEquals("", manager.cleanName(null));
        assertEquals(Integer.valueOf(3), manager.parseVersion("ab-cd-video_3.mp4"));
        assertEquals(Integer.valueOf(-1), manager.parseVersion("no-digits-here.mp4"));

        Campaign campaign = campaign("{\"advertCode\":\"A\",\"videoId\":\"1\",\"videoQuality\":\"1\",\"videoUrl\":\"http://h/v/A-1-2.mp4\"}");
        assertEquals("A-1-2.mp4", campaign.getWebVideoName());
        File[] local = { new File("B-1-1.mp4"), new File("A-1-1.mp4") };
        // The first element is a status and the second the matched local file. The status is 0
        // when a local A-1-1 shares the clean name but not the version of the server's A-1-2, 1
        // once the server names A-1-1 itself, and -1 with no such file or a null list.
        assertArrayEquals(new String[] { "0", "A-1-1.mp4" }, manager.checkVideoVersion(local, campaign));
        campaign.setVideoUrl("http://h/v/A-1-1.mp4");
        assertEquals("1", manager.checkVideoVersion(local, campaign)[0]);
        assertEquals("-1", manager.checkVideoVersion(new File[] { local[0] }, campaign)[0]);
        assertEquals("-1", manager.checkVideoVersion(null, campaign)[0]);
    }

    @Test
    public void campaignListsAreValidatedAndABadStatusDeactivates() throws Exception {
        startOnline(false);
        Gson gson = new Gson();
        String valid = "{\"advertCode\":\"B\",\"campaignCode\":\"C\",\"placementCode\":\"p-ok\",\"videoId\":\"1\",\"videoUrl\":\"" + server.url("/bridano/videos/B-1-1.mp4") + "\"}";
        // The second campaign lacks a campaignCode and is dropped; the valid one replaces the
        // whole previous list and starts its download.
        manager.onCampaignsReceived(gson.fromJson("{\"statusCode\":200,\"data\":{\"campaigns\":[" + valid
                + ",{\"advertCode\":\"B\",\"placementCode\":\"p-bad\",\"videoId\":\"2\",\"videoUrl\":\"x\"}]}}", CampaignsResponse.class));
        assertEquals("p-ok", manager.findCampaign("p-ok").getPlacementCode());
        assertNull("campaign without campaign code dropped", manager.findCampaign("p-bad"));
        assertNull("the old list is replaced", manager.findCampaign("placement-1"));
        assertTrue(shadowOf(app).getNextStartedService().getStringExtra("BRIDANO_URL").endsWith("/B-1-1.mp4"));

        // A non-200 status deactivates every campaign.
        manager.onCampaignsReceived(gson.fromJson("{\"statusCode\":500}", CampaignsResponse.class));
        assertFalse(manager.isAvailable("p-ok"));
        events.clear();
        // A later 200, even without data, is read again and fires one update.
        manager.onCampaignsReceived(gson.fromJson("{\"statusCode\":200}", CampaignsResponse.class));
        assertEquals("a later answer is read again", List.of("update"), events);
    }

    @Test
    public void handleStatusTellsTheViewResultAndValidatesOnce() {
        manager = new BridaNoManagerBase(app, BridaNoSdk.getInstance()) {};
        // No campaign is selected here. CANCEL closes the view, an unknown status reports ERROR
        // and leaves the view open, and OK reports success, then validates once with the stored
        // data and clears it; every reward reads 0.
        manager.handleStatus("CANCEL");
        assertFalse(manager.isViewOpen());
        manager.handleStatus("SOMETHING");
        assertTrue(manager.isViewOpen());
        HashMap<BridaNoBase.VCData, String> validation = new HashMap<>();
        validation.put(BridaNoBase.VCData.VC_DATA_REWARD, "5");
        manager.setCallbackData(validation);
        manager.handleStatus("OK");
        assertNull(manager.getCallbackData());
        assertFalse(manager.isViewOpen());
        assertEquals(List.of("disappear {VC_DATA_STATUS_CODE=VC_STATUS_CODE_CANCEL, VC_DATA_REWARD=0}",
                "disappear {VC_DATA_STATUS_CODE=VC_STATUS_CODE_ERROR, VC_DATA_REWARD=0}",
                "disappear {VC_DATA_STATUS_CODE=VC_STATUS_CODE_SUCCESS, VC_DATA_REWARD=0}", "validate {VC_DATA_REWARD=5}"), events);
    }

    @Test
    public void eventUrlsAreFoundByEventNameAndPaddedProgress() {
        // Two entries share AdVideoStart, and only the first one's urls come back; progress values
        // are padded to two digits, so 5 finds AdVideoProgress05 while 50 finds nothing.
        Campaign campaign = campaign("{\"trackingEvents\":[{\"event\":\"AdVideoProgress05\",\"urls\":[\"p5\"]},"
                + "{\"event\":\"AdVideoStart\",\"urls\":[\"s1\"]},{\"event\":\"AdVideoStart\",\"urls\":[\"s2\"]}]}");
        assertArrayEquals(new String[] { "s1" }, campaign.getEventUrls(Campaign.EventType.AdVideoStart));
        assertArrayEquals(new String[] { "p5" }, campaign.getEventUrls(Campaign.EventType.AdVideoProgressXX, "5"));
        assertNull(campaign.getEventUrls(Campaign.EventType.AdVideoProgressXX, "50"));
        // An event the campaign lacks and a null event type both give null.
        assertNull(campaign.getEventUrls(Campaign.EventType.AdVideoComplete));
        assertNull(campaign.getEventUrls(null));
    }

    @Test
    public void settingsConnectionLocaleAndShutdown() throws Exception {
        startOnline(false);
        // isReady is expected to follow the logging flag.
        manager.setLogging(true);
        assertTrue(manager.isReady());
        manager.setLogging(false);
        assertFalse(manager.isReady());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Setting the telephony type alone still yields UNKNOWN, since the active network has no
        // type name yet.
        assertEquals("no type name", "UNKNOWN", manager.getConnectionType());
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow's network info has no type name, so MOBILE is set by reflection; after that
        // the LTE type is reported by name.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        assertEquals("LTE", manager.getConnectionType());
        assertEquals(app.getResources().getConfiguration().locale, manager.getLocale());

        // While unregistered, a download broadcast yields no event; after registerReceiver2 the
        // same broadcast gives one update and marks placement-2 unavailable.
        manager.unregisterReceiver();
        events.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MediaDownloadService.BROADCAST_MEDIA_DOWNLOAD)
                .putExtra(MediaDownloadService.EXTRA_TAG, "Agame12").putExtra(MediaDownloadService.EXTRA_STATE, "EDOWNLOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
        manager.registerReceiver2();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MediaDownloadService.BROADCAST_MEDIA_DOWNLOAD)
                .putExtra(MediaDownloadService.EXTRA_TAG, "Agame12").putExtra(MediaDownloadService.EXTRA_STATE, "EDOWNLOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("update"), events);
        assertFalse(manager.isAvailable("placement-2"));

        // After shutdown no placement is available.
        manager.shutdown();
        assertFalse(manager.isAvailable("placement-1"));
    }
}
