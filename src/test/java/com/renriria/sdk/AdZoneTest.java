/*
 * Drives the AdZone SDK end to end under Robolectric against a local StubAdServer, covering
 * start-up, interstitial and rewarded loading and showing, MRAID messages, precaching, GDPR
 * consent and log filtering. Each test starts the SDK with a map built by config(), whose URLs
 * point either at the shared server or at an unreachable loopback port. It then asks for ads and
 * records every listener callback as a string in events. SDK work finishes on other threads and
 * posts back to the paused main looper, so waitFor keeps idling that looper until a condition
 * holds. Server-side effects are checked through the server's request log, which every test in the
 * class shares.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StubAdServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdZoneTest {

    /**
     * One server serves the whole class, so its request log keeps requests from earlier tests;
     * checks either filter by an ad unit no other test uses or compare against a count taken
     * first.
     */
    private static StubAdServer server;
    /**
     * Nothing is expected to answer on this loopback port, so it makes the manifest or ad endpoint
     * unreachable.
     */
    private static final String CLOSED_PORT_URL = "http://127.0.0.1:9/";

    private Application app;
    private Activity activity;
    /**
     * Synchronized because a Recorder callback can run on a background thread while the test
     * thread reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<AdZoneError> initFailures = new ArrayList<>();
    private final InitializationListener initListener = initFailures::add;

    /** Records each callback as "Name" or "Name:error". */
    private class Recorder implements RewardedAdRequestListener {
        public void OnLoaded(AdRequest request) { events.add("OnLoaded"); }
        /**
         * Appending ":null" when no request object exists lets tests tell a refused call (it
         * returns null) from a load that failed.
         */
        public void OnFailed(AdRequest request, AdZoneError error) { events.add("OnFailed:" + error + (request == null ? ":null" : "")); }
        public void OnShown(AdRequest request) { events.add("OnShown"); }
        public void OnShowFailed(AdRequest request, AdZoneError error) { events.add("OnShowFailed:" + error); }
        public void OnCollapsed(AdRequest request) { events.add("OnCollapsed"); }
        public void OnExpanded(AdRequest request) { events.add("OnExpanded"); }
        public void OnClicked(AdRequest request) { events.add("OnClicked"); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // unit-3 is only requested by the precache test, which is why that test can expect
        // absolute counts of 1 and 2.
        server = new StubAdServer("unit-1", "unit-2", "unit-3");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its content view exists
        // for Show to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Tries up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds at
     * least, then fails with "timed out" if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Map<String, Object> config(String serverPath, String manifestUrl) {
        Map<String, Object> config = new HashMap<>();
        // A null serverPath sends ad requests to the closed port while the manifest and boot page
        // still come from the stub.
        config.put(AdZoneConfigurations.CUSTOM_SERVER_URL, serverPath == null ? CLOSED_PORT_URL : server.url(serverPath));
        config.put(AdZoneConfigurations.CUSTOM_MANIFEST_URL, manifestUrl);
        config.put(AdZoneConfigurations.CUSTOM_BOOT_URL, server.url("/adzone/boot.html"));
        return config;
    }

    private void start(Map<String, Object> config) throws InterruptedException {
        AdZone.Start(app, initListener, config);
        waitFor(AdZone::isSDKStarted);
    }

    private void start() throws InterruptedException {
        start(config("/adzone/ad", server.url("/adzone/manifest.json")));
    }

    /**
     * Waits for any "OnLoaded" in events, so a second call in the same test only waits if events
     * was cleared first.
     */
    private AdRequest loadInterstitial(String adUnit) throws InterruptedException {
        AdRequest request = AdZone.Interstitial(activity, adUnit, new Recorder());
        waitFor(() -> events.contains("OnLoaded"));
        return request;
    }

    @Test
    public void startFetchesTheManifestOnTheMainThreadOnly() throws Exception {
        start();
        assertEquals(StubAdServer.CORE_VERSION, AdZone.getJSVersionString());
        assertEquals(FMSDKUtils.getVersion(), AdZone.getVersion());

        // The call with a null application is expected to report E_30101 and the call from a
        // background thread E_30104, in that order, and neither may undo the earlier successful
        // start.
        AdZone.Start(null, initListener, null);
        Thread thread = new Thread(() -> AdZone.Start(app, initListener, null));
        thread.start();
        thread.join();
        assertEquals(List.of(AdZoneError.E_30101, AdZoneError.E_30104), initFailures);
        assertTrue(AdZone.isSDKStarted());
    }

    @Test
    public void unreachableManifestFailsTheStartAndAdsAreRefused() throws Exception {
        AdZone.Start(app, initListener, config("/adzone/ad", CLOSED_PORT_URL));
        // Waits for the failure itself, because isSDKStarted never becomes true here.
        waitFor(() -> !initFailures.isEmpty());
        assertEquals(List.of(AdZoneError.E_30106), initFailures);
        assertFalse(AdZone.isSDKStarted());

        assertNull(AdZone.Interstitial(activity, "unit-1", new Recorder()));
        assertFalse(AdZone.precacheAd(activity, "unit-1"));
        // Only the Interstitial call reports anything; precacheAd just returns false without a
        // callback.
        assertEquals(List.of("OnFailed:30405:null"), events);
    }

    @Test
    public void interstitialLoadsShowsOpensClicksAndCloses() throws Exception {
        Map<String, Object> config = config("/adzone/ad", server.url("/adzone/manifest.json"));
        config.put(AdZoneConfigurations.KEYWORDS_GENDER, "f");
        start(config);
        AdRequest request = loadInterstitial("unit-1");
        List<String> adRequests = server.requests("/adzone/ad?adUnit=unit-1");
        // Takes the newest unit-1 request, since other tests also load unit-1 on the shared
        // server.
        String adRequest = adRequests.get(adRequests.size() - 1);
        assertTrue(adRequest, adRequest.contains("adType=INTERSTITIAL&requestId=" + request.getIdentifier()) && adRequest.contains("gender=f"));

        WebView adView = (WebView) request.getAdView();
        assertTrue(shadowOf(adView).getLastLoadedUrl().startsWith(server.url("/adzone/boot.html?gdprConsentStatus=")));
        assertTrue(adView.getTag(R.id.FM_MRAIDHandler) instanceof MraidHandler);
        CoreJavascriptInterface bridge = (CoreJavascriptInterface) shadowOf(adView).getJavascriptInterface("showRequest");
        // The stub echoes the requestId from the ad query into its JSON, so finding it here proves
        // the WebView got this request's response.
        assertTrue(bridge.getAdResponse().contains("\"requestId\":\"" + request.getIdentifier() + "\""));
        // Robolectric's WebView does not run pages, so page completion is signalled by hand to
        // trigger the load script.
        shadowOf(adView).getWebViewClient().onPageFinished(adView, shadowOf(adView).getLastLoadedUrl());
        assertEquals("window.fm.load();", shadowOf(adView).getLastEvaluatedJavascript());

        assertTrue(request.Show());
        // A request can be shown only once.
        assertFalse(request.Show());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.indexOfChild(adView) >= 0 && content.indexOfChild(request.getCloseImageButton()) >= 0);

        String link = server.url("/click/unit-1");
        // Without a prior touch the link is left to the WebView and no click is reported.
        assertFalse("no touch, no click", shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, link));
        adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, link));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The link is the href the stub puts into the unit-1 creative, opened through an activity
        // intent.
        assertEquals(link, opened.getDataString());

        request.getCloseImageButton().performClick();
        assertEquals(-1, content.indexOfChild(adView));
        // Closing removes the view and also drops the request from the identifier lookup, after
        // which OnCollapsed is the last event.
        assertNull(AdZone.getRequestByIdentifier(request.getIdentifier()));
        assertEquals(List.of("OnLoaded", "OnShown", "OnClicked", "OnCollapsed"), events);
    }

    @Test
    public void customCloseLeavesTheCloseButtonTransparent() throws Exception {
        start();
        AdRequest request = loadInterstitial("unit-1");
        ((MraidHandler) request.getAdView().getTag(R.id.FM_MRAIDHandler)).useCustomClose(true);
        request.Show();
        // With a custom close the button becomes fully transparent but stays on screen, so its tap
        // area remains.
        assertEquals(0f, request.getCloseImageButton().getAlpha(), 0f);
        assertTrue(request.getCloseImageButton().isShown());
    }

    @Test
    public void shownAdTellsMraidOfVisibilityAndScreenSize() throws Exception {
        start();
        AdRequest request = loadInterstitial("unit-1");
        request.Show();
        WebView adView = (WebView) request.getAdView();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off maps to setFocus(false) and user present to setFocus(true), each run once the
        // main looper is idled.
        assertEquals("window.mraidbridge.setFocus(false);", shadowOf(adView).getLastEvaluatedJavascript());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.mraidbridge.setFocus(true);", shadowOf(adView).getLastEvaluatedJavascript());
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The screen-size message arrives later than the focus ones, hence waitFor instead of a
        // single idle.
        waitFor(() -> String.valueOf(shadowOf(adView).getLastEvaluatedJavascript()).startsWith("window.mraidbridge.setScreenSize("));
        // after release, the handler sends nothing more
        MraidHandler handler = (MraidHandler) adView.getTag(R.id.FM_MRAIDHandler);
        handler.release();
        handler.setVisible(false);
        assertTrue(shadowOf(adView).getLastEvaluatedJavascript().startsWith("window.mraidbridge.setScreenSize("));
    }

    @Test
    public void rewardedLoadsAndShowsAsRewarded() throws Exception {
        start();
        AdRequest request = AdZone.Rewarded(activity, "unit-2", new Recorder());
        waitFor(() -> events.contains("OnLoaded"));
        assertEquals(AdRequest.AdType.REWARDED, request.getAdType());
        // requests() matches a prefix of "path?query", so this also checks that adType comes
        // straight after adUnit in the query.
        assertTrue(server.requests("/adzone/ad?adUnit=unit-2&adType=REWARDED").size() > 0);
        assertTrue(request.Show());
        assertEquals(List.of("OnLoaded", "OnShown"), events);
    }

    @Test
    public void loadFailsWithoutAnAdOrWithoutTheServer() throws Exception {
        start();
        // The stub answers this unknown unit with an empty 204, which is expected to surface as
        // OnFailed:30401 and leave the request FAILED.
        AdRequest request = AdZone.Interstitial(activity, "no-ad-unit", new Recorder());
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("OnFailed:30401"), events);
        assertEquals(AdRequest.AdZoneAdRequestState.FAILED, request.getAdRequestState());
        assertFalse(request.Show());

        events.clear();
        // Restarting with the ad endpoint on the closed port turns the same kind of load into
        // OnFailed:30403.
        start(config(null, server.url("/adzone/manifest.json")));
        AdZone.Interstitial(activity, "unit-1", new Recorder());
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("OnFailed:30403"), events);
    }

    @Test
    public void requestsAreRefusedOffTheMainThreadAndDroppedOnceRemoved() throws Exception {
        start();
        Thread thread = new Thread(() -> assertNull(AdZone.Rewarded(activity, "unit-1", new Recorder())));
        thread.start();
        thread.join();
        // The refusal from a background thread is reported to the listener with a null request.
        assertEquals(List.of("OnFailed:30406:null"), events);

        events.clear();
        // Baseline taken first, because the log already holds ad requests from this and earlier
        // tests.
        int served = server.requests("/adzone/ad").size();
        AdRequest request = AdZone.Interstitial(activity, "unit-1", new Recorder());
        AdRequestLoader.getInstance().removeRequests(List.of(request.getIdentifier()));
        waitFor(() -> server.requests("/adzone/ad").size() > served);
        // After the server has seen the request, the pause and idle let any late answer arrive; a
        // removed request must stay LOADING and report nothing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
        assertEquals(AdRequest.AdZoneAdRequestState.LOADING, request.getAdRequestState());
    }

    @Test
    public void precachedAdServesTheNextRequestWithoutTheServer() throws Exception {
        start();
        assertTrue(AdZone.precacheAd(activity, "unit-3"));
        waitFor(() -> server.requests("/adzone/ad?adUnit=unit-3").size() == 1);
        // Gives the precached answer time to be stored before the load that should use it.
        Thread.sleep(200);
        loadInterstitial("unit-3");
        // The first load is served from the cache, so the count stays at 1; the next load must go
        // to the server and makes it 2.
        assertEquals(1, server.requests("/adzone/ad?adUnit=unit-3").size());
        // Cleared so the second loadInterstitial waits for its own OnLoaded.
        events.clear();
        loadInterstitial("unit-3");
        assertEquals(2, server.requests("/adzone/ad?adUnit=unit-3").size());
    }

    @Test
    public void gdprConsentIsStoredAndCarriedToTheCreativeUrl() throws Exception {
        List<String> consents = new ArrayList<>();
        AdZone.updateGDPRConsent(app, GDPRConsentState.DENIED, (state, data) -> consents.add(state + "/" + data));
        // The consent callback receives both the state and its stored data, here both "DENIED".
        assertEquals(List.of("DENIED/DENIED"), consents);
        assertEquals("DENIED", AdZone.getPrivacyManager(activity).getConsentData());
        assertTrue(CreativeUrlProvider.getInstance().getCreativeUrl().contains("gdprConsentStatus=DENIED&sdkVersion=" + AdZone.getVersion()));
    }

    @Test
    public void logLevelsDecideWhatIsWrittenAndHandedToTheConsoleCallback() throws Exception {
        List<String> lines = new ArrayList<>();
        Handler.Callback console = message -> lines.add((String) message.obj);
        Map<String, Object> config = config("/adzone/ad", server.url("/adzone/manifest.json"));
        config.put("privateCallbacks.consoleLogCallback", console);
        config.put(AdZoneConfigurations.GLOBAL_LOG_LEVEL, ELogLevel.INFO);
        start(config);
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("Quiet", ELogLevel.ERROR);
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("Loud", ELogLevel.DEBUG);
        // Drops whatever was logged while starting, so only the five calls below are compared.
        lines.clear();
        AdZoneLogger.sharedLogger().info("Quiet", "hidden");
        AdZoneLogger.sharedLogger().error("Quiet", "shown");
        AdZoneLogger.sharedLogger().debug("Loud", "shown");
        AdZoneLogger.sharedLogger().debug("Other", "hidden");
        AdZoneLogger.sharedLogger().info("Other", "shown");
        // Quiet (ERROR) hides its info and Loud (DEBUG) shows its debug; Other has no group level
        // and falls back to the global INFO, so its debug is hidden and its info shown, each line
        // written as "[group] message".
        assertEquals(List.of("[Quiet] shown", "[Loud] shown", "[Other] shown"), lines);
        AdZoneConfigurations.sharedConfigurations().clearRegisteredCallbacks();
    }
}
