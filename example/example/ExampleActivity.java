/*
 * Runs both ad SDKs from one Activity against the ad server that StubAdServer provides. onCreate
 * starts the server and then starts AdZone with the server's urls. It then polls on the main
 * looper until AdZone reports it has started, and requests an interstitial; OnLoaded shows it and
 * OnShown sets shown. On the BridaNo side, onCreate points the init url at the server through a
 * system property, registers this Activity as callback and calls init; bridaNoCampaignsUpdate
 * records whether the placement is available. isDone turns true once both flags are set, and
 * onDestroy shuts the manager down before stopping the server.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import adserver.StubAdServer;

import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.BridaNoManagerBase;
import com.bridano.sdkandroid.core.BridaNoSdk;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdRequestListener;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneConfigurations;
import com.renriria.sdk.AdZoneError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An app's Activity using both SDKs against the stand-in ad server: an AdZone interstitial,
 * shown once loaded, and a BridaNo placement, reported once the campaigns arrive.
 */
public class ExampleActivity extends Activity implements AdRequestListener, BridaNoCallBack {

    /**
     * These names go both to the server's constructor and to the SDK calls below, so the
     * interstitial request and the availability check ask for what the server was built with.
     */
    static final String AD_UNIT = "example-unit";
    static final String PLACEMENT = "example-placement";

    /**
     * Main-looper handler for the start poll, so each retry runs on the UI thread and only
     * advances when that looper runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StubAdServer server;
    private BridaNoManagerBase bridaNo;
    /**
     * Set by OnShown and bridaNoCampaignsUpdate respectively; isDone needs both.
     */
    private boolean shown, available;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The server must exist before any url is read from it, and onCreate cannot throw the
            // checked IOException, so it is rethrown unchecked.
            server = new StubAdServer(AD_UNIT, PLACEMENT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> config = new HashMap<>();
        config.put(AdZoneConfigurations.CUSTOM_SERVER_URL, server.url("/adzone/ad"));
        config.put(AdZoneConfigurations.CUSTOM_MANIFEST_URL, server.url("/adzone/manifest.json"));
        config.put(AdZoneConfigurations.CUSTOM_BOOT_URL, server.url("/adzone/boot.html"));
        // This callback reports only a failed start, which is why the interstitial request polls
        // for the started state instead.
        AdZone.Start(getApplication(), error -> System.out.println("AdZone start failed: " + error), config);
        requestInterstitialOnceStarted();

        // Set before init, because InitRequest reads this property when it builds the init url;
        // set later, the default url would be used.
        System.setProperty("bridano.init.url", server.url("/bridano/init"));
        BridaNoSdk.getInstance().setAppKey("example-game");
        BridaNoSdk.getInstance().setCallback(this);
        // The empty braces make an anonymous subclass of BridaNoManagerBase bound to this Activity
        // and the SDK instance.
        bridaNo = new BridaNoManagerBase(this, BridaNoSdk.getInstance()) {};
        bridaNo.registerReceiver2();
        bridaNo.init();
    }

    /** AdZone tells only of a failed start: the app asks isSDKStarted until it is. */
    private void requestInterstitialOnceStarted() {
        // Each call that finds the SDK not started reschedules itself 50 ms later, so the request
        // below runs exactly once, on the first poll after start.
        if (!AdZone.isSDKStarted()) {
            handler.postDelayed(this::requestInterstitialOnceStarted, 50);
            return;
        }
        System.out.println("AdZone started: SDK " + AdZone.getVersion() + ", core " + AdZone.getJSVersionString());
        AdZone.Interstitial(this, AD_UNIT, this);
    }

    boolean isDone() {
        return shown && available;
    }

    @Override
    protected void onDestroy() {
        // The manager is shut down while the server still answers; super.onDestroy comes last.
        bridaNo.shutdown();
        server.stop();
        super.onDestroy();
    }

    public void OnLoaded(AdRequest request) {
        System.out.println("OnLoaded " + request.getAdUnitID());
        // Shows the interstitial as soon as it loads and prints what Show returns.
        System.out.println("Show: " + request.Show());
    }

    public void OnFailed(AdRequest request, AdZoneError error) {
        System.out.println("OnFailed " + error);
    }

    public void OnShown(AdRequest request) {
        System.out.println("OnShown " + request.getAdUnitID());
        shown = true;
    }

    public void OnShowFailed(AdRequest request, AdZoneError error) {
        System.out.println("OnShowFailed " + error);
    }

    public void OnCollapsed(AdRequest request) {
        System.out.println("OnCollapsed");
    }

    public void OnExpanded(AdRequest request) {
        System.out.println("OnExpanded");
    }

    public void OnClicked(AdRequest request) {
        System.out.println("OnClicked");
    }

    public void bridaNoCampaignsUpdate() {
        // Re-read on every campaign update, so available can also go back to false.
        available = bridaNo.isAvailable(PLACEMENT);
        System.out.println("bridaNoCampaignsUpdate: isAvailable " + PLACEMENT + " " + available);
    }

    public void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> info) {
        System.out.println("bridaNoViewDidDisappear " + info);
    }

    public void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> data) {
        System.out.println("bridaNoDidValidateView " + data);
    }
}
