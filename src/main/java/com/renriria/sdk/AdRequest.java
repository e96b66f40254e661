/*
 * Holds one ad request and the WebView that renders its creative, and reports progress to an
 * AdRequestListener. The request state moves through changeState: requestAd goes from DEFAULT to
 * LOADING and hands the request to AdRequestLoader, showAdCreative sets SHOWN, and the failure
 * paths set FAILED, then clear resources and unregister from AdZone. attachWebView configures the
 * view, registers a broadcast receiver and a one-thread scheduler, exposes a JavaScript interface
 * and loads the creative URL. Broadcasts are routed to the MraidHandler kept in the view's tag:
 * configuration changes schedule a delayed screen-size update, and screen-off or unlock become
 * visibility and focus changes. A touch flag set by the view's touch listener must be present
 * before openUriFromAd opens a link.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

abstract public class AdRequest implements SDKBroadcastReceiver.ReceiverCallback {
    /**
     * Separator placed between the random UUID and the ad unit in getIdentifier.
     */
    public static final String UUID_SPLIT_CHAR = "_";
    protected final String adUnitID;
    /**
     * Null until attachWebView and again after clear; most view-related methods return early or
     * hit their catch block when it is null.
     */
    protected WebView adView = null;
    protected String adZoneAdResponse;
    protected ImageView closeImageButton;
    protected VideoRequestListener videoRequestListener;
    /**
     * Held weakly so the request does not keep the context alive. attachWebView replaces it with
     * the WebView's context, and clear sets it to null, which makes onReceive ignore later
     * broadcasts.
     */
    protected WeakReference<Context> mContext;
    protected AdRequestListener adRequestListener;
    protected AdType adType = AdType.BANNER;
    /**
     * Written only through the synchronized changeState; checkReadyToShow, isReadyToShow and
     * requestAd read it directly.
     */
    protected AdZoneAdRequestState adRequestState = AdZoneAdRequestState.DEFAULT;
    /**
     * notifyShowSuccess replaces the stored value with the current time minus that value.
     */
    protected long timeToDisplayAd = 0; // in milliseconds
    /**
     * requestAd stores a start timestamp here, and notifyLoadSuccess overwrites it with the
     * elapsed milliseconds.
     */
    protected long timeToNotifyOnAdLoaded = 0;
    protected long timeToLoadCreativeIntoWebview = 0;
    /**
     * Set by allowClose and cleared by disableClose and clear. It decides whether a transparent
     * close button stays VISIBLE or becomes INVISIBLE in updateCloseButton.
     */
    private boolean closeAllowed = false;
    /**
     * The latest pending orientation task and its future. scheduleOrientationTask replaces both
     * each time, so only the most recent configuration change is still waiting to run.
     */
    private OrientationTask orientationTask;
    private ScheduledFuture<?> orientationFuture;
    // the identifier of the ad request
    // uuid_adunit
    private UUID requestId;
    // Adzonsdk requires ad clicks be prompted by interaction.
    // Set touch detected when we have confidence that user touched inside of the view
    private boolean touchDetected = false;
    private SDKBroadcastReceiver configReceiver;
    /**
     * Compared only to log a rotation change. It starts at 0.
     */
    private int lastRotation;
    /**
     * Created in initForOrientation and shut down in clear. While it is null,
     * scheduleOrientationTask schedules nothing.
     */
    private ScheduledExecutorService orientationExecutor;
    /**
     * Set once by markAsVideoAd; nothing shown here resets it.
     */
    private boolean videoAd = false;

    AdRequest(Context context, String adUnit,
              AdRequestListener listener) {
        adUnitID = adUnit;

        // Requests below KitKat are rejected before the context is stored or the request is
        // registered. No receiver or AdZone entry is left behind.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AdZoneLogger.sharedLogger().debug("AdRequest", "Failed to load ad with error: "
                    + AdZoneError.E_30404.toString());
            throw new UnsupportedOperationException();
        }

        if (context == null) {
            throw new IllegalArgumentException("Cannot build ad request for an empty Context");
        }

        if (TextUtils.isEmpty(adUnit)) {
            throw new IllegalArgumentException("Cannot build ad request for an empty Ad Unit");
        }
        // Only the constructor context is known at this point; attachWebView swaps it later.
        mContext = new WeakReference<>(context);

        adRequestListener = listener;
        requestId = UUID.randomUUID();

        // The request is registered with AdZone before the close button is built.
        // notifyLoadFailure and notifyShowFailure are the shown paths that unregister it.
        AdZone.registerRequest(this);

        // initCloseButton logs its own errors and does not throw, so construction still succeeds
        // if the button cannot be built.
        initCloseButton();
    }

    /**
     * Only the first ACTION_DOWN sets the flag while it is clear; moves and ups are ignored.
     * resetAdViewTouch clears the flag again after a link is opened.
     */
    private void handleTouchEvent(MotionEvent event) {
        // When someone touches the Adview, we flag it
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN && !touchDetected) {
            onTouchDetected();
        }
    }

    private void disableFileAccess(WebSettings settings) {
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    /******************************************************************************************************
     * Web View
     ******************************************************************************************************/
    private boolean configureWebView() {
        // Installs the touch listener, settings and both clients in that order. Any exception
        // along the way is logged with E_30502 and turns into false.
        try {
            setupTouchListener();
            initWebViewSettings();

            // Console output from the creative goes to the SDK debug log; the super call keeps the
            // default handling.
            adView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    AdZoneLogger.sharedLogger().debug("AdRequest", "Log from creative, "
                            + consoleMessage.message());

                    return super.onConsoleMessage(consoleMessage);
                }
            });
            // Setup Webview Client
            adView.setWebViewClient(new AdWebViewClient(this));

            return true;
        } catch (Exception exp) {
            AdZoneLogger.sharedLogger().error("AdRequest",
                    AdZoneError.E_30502 + " Ad request in invalid state to show ad.");
            return false;
        }
    }

    /**
     * setMixedContentMode exists only from Lollipop on, hence the annotation together with the
     * runtime version check below.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initWebViewSettings() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Initializing webview settings...");
        WebSettings settings = adView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets a secure creative page load plain-HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBlockNetworkLoads(false);
        // Creative script may open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // LOAD_CACHE_ELSE_NETWORK mode uses cached content when available, even if it has expired,
        // and only loads from the network otherwise
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        disableFileAccess(settings);

        // Remote debugging of web contents is turned on only for debuggable app builds. The
        // setting is static, so it covers every WebView in the process.
        ApplicationInfo appInfo = adView.getContext().getApplicationInfo();
        if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Transparent background and no scrollbars, so only the creative itself is drawn.
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setVerticalScrollBarEnabled(false);
        adView.setHorizontalScrollBarEnabled(false);
    }

    /******************************************************************************************************
     * Configuration Observer
     ******************************************************************************************************/
    private boolean registerConfigReceiver() {
        // Any receiver that already exists is unregistered first, so this request keeps at most
        // one receiver registered. If the context has been collected, the new receiver is created
        // but not registered, and false is returned.
        AdZoneLogger.sharedLogger().debug("AdRequest", "Registering config change receiver .. ");
        if (configReceiver == null) {
            configReceiver = new SDKBroadcastReceiver(this);
        } else {
            unregisterConfigReceiver();
            configReceiver = new SDKBroadcastReceiver(this);
        }

        if (mContext.get() == null) {
            return false;
        } else {
            // Three separate filters deliver to the same receiver, and therefore to onReceive; a
            // single unregisterReceiver call removes all three.
            mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            return true;
        }
    }

    /**
     * Returns true only when a receiver was actually unregistered. The field is nulled only in
     * that case, so a call made after the context is gone keeps the reference.
     */
    private boolean unregisterConfigReceiver() {
        AdZoneLogger.sharedLogger().debug("AdRequest",
                "Unregistering config change receiver .. ");

        boolean status = false;
        if (configReceiver == null) {
            status = false;
        } else {
            try {
                if (mContext.get() == null) {
                    status = false;
                } else {
                    mContext.get().unregisterReceiver(configReceiver);
                    configReceiver = null;
                    status = true;
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest",
                        "Failed to unregister ConfigChangeReceiver " + e.getLocalizedMessage());
            }
        }
        return status;
    }

    /******************************************************************************************************
     * Orientation Handling
     ******************************************************************************************************/
    private synchronized void scheduleOrientationTask() {
        // Cancelling first collapses a burst of configuration changes into one update. For
        // example, changes at 0 and 100 ms, with the first task not yet run, give a single run at
        // about 275 ms.
        cancelOrientationTask();

        orientationTask = new OrientationTask();
        if (orientationExecutor != null) {
            // The 175 ms delay runs on the executor thread; OrientationTask then posts the actual
            // work to the UI thread.
            orientationFuture = orientationExecutor.schedule(orientationTask, 175, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelOrientationTask() {
        try {
            if (orientationFuture != null) {
                // cancel(true) also interrupts the task if it is already running.
                orientationFuture.cancel(true);
            }

            if (orientationTask != null) {
                orientationTask = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest",
                    AdZoneError.E_30700 + " Failed to stop orientation task, " + e.getMessage());
        }
    }

    /**
     * Runs from configureWebView; without a view there is nothing to listen on, and the touch flag
     * can then never be set.
     */
    private void setupTouchListener() {
        if (adView != null) {
            try {
                // Add touch listener to mark the view as touched for legit outgoing requests
                adView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // AdRequest will handle the touch event
                        handleTouchEvent(event);

                        // Need to return false here to allow the web view to process the click listener too
                        return false;
                    }
                });
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Failed to setup a touch listener for Adview ");
            }
        }
    }

    /**
     * Synchronized together with hasDetectedTouch and resetAdViewTouch, so the flag is read and
     * written under the same lock.
     */
    private synchronized void onTouchDetected() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Touch detected on Adview");
        touchDetected = true;
    }

    /**
     * Subclasses decide how to display the ad; checkReadyToShow and showAdCreative are the shared
     * helpers they can use.
     */
    public abstract boolean Show();

    // Independent methods
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void loadCreative() {
        // Asks the loaded creative page to start via window.fm.load(); no result callback is
        // passed.
        FMSDKUtils.evaluateJavascript("window.fm.load();", adView, "AdRequest", null);
    }

    // Attach the web view, configure it and load the creative
    void attachWebView(@NonNull WebView webView) {
        // Despite the annotation, a null view is reported as load failure E_30501, which also
        // clears the request and unregisters it.
        if (webView == null) {
            notifyLoadFailure(AdZoneError.E_30501);
            return;
        }

        adView = webView;
        // From here on, receivers and the close button work with the WebView's context instead of
        // the constructor's.
        mContext = new WeakReference<>(adView.getContext());

        // The view must be configured and adView set before initForOrientation, which does nothing
        // while adView is null.
        initWebView();
        initForOrientation();

        // Counterpart to pauseTimers in stripWebView. WebView timers are shared by the whole
        // process, so they are resumed for every new attachment.
        adView.resumeTimers();

        // setup UID
        adView.addJavascriptInterface(new CoreJavascriptInterface(
                        getIdentifier(),
                        adUnitID,
                        adType.ordinal()),
                "showRequest");

        // The showRequest interface is added above, before this load, because added interfaces
        // only reach pages loaded afterwards. It carries the identifier, the ad unit and adType's
        // ordinal, which adTypeFromInt maps back to a type.
        adView.loadUrl(CreativeUrlProvider.getInstance().getCreativeUrl());
    }

    /**
     * true makes the button fully opaque and visible. false makes it fully transparent, but it
     * stays VISIBLE, and so can still receive touches, when close is allowed; otherwise it becomes
     * INVISIBLE.
     */
    void updateCloseButton(boolean shouldShowTransparent) {
        if (closeImageButton == null) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to enable empty close button");
        } else {
            if (shouldShowTransparent) {
                // Show the close button
                closeImageButton.setVisibility(View.VISIBLE);
                closeImageButton.setAlpha(1.0f);
            } else {
                if (isCloseAllowed()) {
                    closeImageButton.setVisibility(View.VISIBLE);
                } else {
                    closeImageButton.setVisibility(View.INVISIBLE);
                }
                // Make the close button transparent
                closeImageButton.setAlpha(0.0f);

            }

        }
    }

    /**
     * Returns true only in READYTOSHOW. Every other state logs why showing is refused and returns
     * false, without changing state.
     */
    boolean checkReadyToShow() {
        switch (adRequestState) {
            case READYTOSHOW:
                return true;
            case DEFAULT:
            case LOADING:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show before ad request has finished loading. Please wait for the AdRequestListener.OnLoaded to fire before calling Show.");
                break;
            case FAILED:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show ad request that has already failed. Please create another ad request.");
                break;
            case SHOWN:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show ad request that has been shown. Show should only be called once per ad request.");
                break;
            default:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show when ad is in incorrect state.");
        }

        return false;
    }

    long getTimeToDisplayAd() {
        return timeToDisplayAd;
    }

    /******************************************************************************************************
     * Ad Request State, Ad request identifier
     ******************************************************************************************************/

    protected synchronized void changeState(AdZoneAdRequestState state) {
        // No transition is checked here, so any state can follow any other; callers decide the
        // order.
        adRequestState = state;
    }

    // Release the web view, receivers and references held by this request
    void clear() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Clearing Request");
        try {
            // Order matters: the view is stripped, the receiver is unregistered while mContext is
            // still set, and the pending task is cancelled before its executor goes away.
            stripWebView(true);

            unregisterConfigReceiver();

            cancelOrientationTask();

            // The executor's thread is stopped and the reference dropped; a later
            // scheduleOrientationTask then creates a task but schedules nothing.
            if (orientationExecutor != null) {
                orientationExecutor.shutdownNow();
                orientationExecutor = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest",
                    AdZoneError.E_30700 + " Errors while clearing Ad resources. " + e.getMessage());
        }

        // These fields are reset outside the try, so they are cleared even if a step above throws.
        // touchDetected, the state and requestId are left unchanged.
        adView = null;
        mContext = null;
        adRequestListener = null;
        adZoneAdResponse = null;
        closeImageButton = null;
        videoRequestListener = null;
        closeAllowed = false;
    }

    /**
     * Synchronized, so updates from the UI-thread post and from the fallback in onReceive do not
     * overlap. Screen pixels are converted with FMSDKUtils.convertToDips before being handed to
     * the MraidHandler.
     */
    synchronized void notifyOrientationChanged() {
        try {
            if (adView == null || adView.getContext() == null || adView.getResources() == null) {
                return;
            }
        /*
         * Notify MRAID JS of updated screen dimensions
         */
            DisplayMetrics displayMetrics = adView.getContext().getResources().getDisplayMetrics();

            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;


            // dp-ize
            width = FMSDKUtils.convertToDips(width, displayMetrics);
            height = FMSDKUtils.convertToDips(height, displayMetrics);

            // Get the ad view's handler
            Object handlerObj = adView.getTag(R.id.FM_MRAIDHandler);

            // The MraidHandler is found through the view tag FM_MRAIDHandler. A missing tag or
            // another object type is skipped silently, the same pattern used in the other
            // MRAID-facing methods.
            if (handlerObj != null && handlerObj instanceof MraidHandler) {
                ((MraidHandler) handlerObj).setScreenSize(width, height);
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest",
                    "Failed to notify creative about orientation change, with error "
                            + AdZoneError.E_30605
                            + ": " + e.getMessage());
        }
    }

    /**
     * Only resets the flag; the button's visibility changes on the next updateCloseButton call.
     */
    protected void disableClose() {
        closeAllowed = false;
    }

    /**
     * An existing button is detached from its parent so it can be added to a new container.
     * Otherwise a button is built from the stored context with the close_button drawable. Errors
     * are logged with E_30501.
     */
    void initCloseButton() {

        try {
            // Clear out parent view if there is any before reusing the button
            if (closeImageButton != null) {
                if (closeImageButton.getParent() != null) {
                    ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
                }
            } else {
                closeImageButton = new ImageView(mContext.get());
                // set the close drawable as background
                closeImageButton.setBackground(mContext.get().getResources().getDrawable(R.drawable.close_button));
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest",
                    AdZoneError.E_30501 + " Failed to initialize close button " + e.toString());
        }
    }

    /**
     * Read by updateCloseButton to choose between VISIBLE and INVISIBLE.
     */
    boolean isCloseAllowed() {
        return closeAllowed;
    }

    /**
     * Returns configureWebView's success flag.
     */
    boolean initWebView() {
        return configureWebView();
    }

    public synchronized AdZoneAdRequestState getAdRequestState() {
        return adRequestState;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public View getAdView() {
        return adView;
    }

    /**
     * The random UUID, then "_", then the ad unit. For example, ad unit "home" gives the UUID text
     * followed by "_home". The same value is passed to the page and used in click notifications.
     */
    public String getIdentifier() {
        return requestId.toString() + UUID_SPLIT_CHAR + adUnitID;
    }

    public VideoRequestListener getVideoRequestListener() {
        return videoRequestListener;
    }

    ImageView getCloseImageButton() {
        return closeImageButton;
    }

    protected synchronized boolean hasDetectedTouch() {
        return touchDetected;
    }

    /**
     * Detaches the button and hides it, but leaves closeAllowed as it is.
     */
    void hideCloseButton() {
        if (closeImageButton != null) {
            if (closeImageButton.getParent() != null) {
                ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
            }

            closeImageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The broadcast receiver and a one-thread scheduler are created only once a view exists; clear
     * shuts the scheduler down.
     */
    protected void initForOrientation() {
        if (adView != null) {
            // Setup broadcast receiver for configuration, screen off and user present events
            registerConfigReceiver();
            orientationExecutor = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * Only the two full-screen types count; every other type, UNDEFINED included, returns false.
     */
    public boolean isFullScreen() {
        return adType.equals(AdType.INTERSTITIAL) || adType.equals(AdType.REWARDED);
    }

    /**
     * Same test as checkReadyToShow but without logging.
     */
    public boolean isReadyToShow() {
        return adRequestState == AdZoneAdRequestState.READYTOSHOW;
    }

    public boolean isVideoAd() {
        return videoAd;
    }

    void markAsVideoAd() {
        this.videoAd = true;
    }

    /**
     * The flag is set before the view is touched, so it stays true even when adView is null and
     * the call returns false. If the creative uses a custom close, the button is kept transparent
     * but VISIBLE; otherwise it is shown opaque.
     */
    synchronized boolean allowClose() {
        closeAllowed = true;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Allow ad to close");

        try {
            // Get the ad view's handler
            Object handlerObj = adView.getTag(R.id.FM_MRAIDHandler);

            if (handlerObj != null && handlerObj instanceof MraidHandler) {
                updateCloseButton((!((MraidHandler) handlerObj).isUsingCustomClose()));
            } else {
                // we'd only get here if the handler was not brought up for the adview
                // Just show the close button
                updateCloseButton(true);
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30502 +
                    " Ad view not available to allow close button " + e.getMessage());
            return false;
        }

        return true;
    }

    void notifyMraidBridge() {
        AdZoneLogger.sharedLogger().debug("AdRequest", " notifyMRAIDBridge MRAID Calls");
        // Can run from the delayed post in notifyShowSuccess after clear, which is why adView is
        // checked again.
        if (adView == null) {
            AdZoneLogger.sharedLogger().debug("AdRequest", " adView is Closed");
            return;
        }

        Object handlerObj = adView.getTag(R.id.FM_MRAIDHandler);

        if (handlerObj != null && handlerObj instanceof MraidHandler) {
            ((MraidHandler) handlerObj).notifyBridge(adView);
        }
    }

    /**
     * The listener is called before clear, so it can still read the view and response; afterwards
     * every reference is dropped and AdZone forgets the request.
     */
    protected void notifyLoadFailure(AdZoneError error) {
        changeState(AdZoneAdRequestState.FAILED);
        if (adRequestListener != null) adRequestListener.OnFailed(this, error);
        clear();
        AdZone.unregisterRequest(this);
    }

    // notify app about the ad load success
    protected void notifyLoadSuccess() {
        // Turns the start timestamp from requestAd into elapsed time; for example, a start of 1000
        // and a current time of 1350 give 350 ms.
        timeToNotifyOnAdLoaded = System.currentTimeMillis() - timeToNotifyOnAdLoaded;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Metrics: time to notify OnLoaded callback " + timeToNotifyOnAdLoaded + " milliseconds.");

        if (adRequestListener != null) {
            adRequestListener.OnLoaded(this);
        }

        AdZoneLogger.sharedLogger().debug("AdRequest", "notifyLoadSuccess end.");
    }

    /**
     * Same order as notifyLoadFailure, but the listener receives OnShowFailed.
     */
    protected void notifyShowFailure(AdZoneError error) {
        changeState(AdZoneAdRequestState.FAILED);
        if (adRequestListener != null) adRequestListener.OnShowFailed(this, error);
        clear();
        AdZone.unregisterRequest(this);
    }

    protected void notifyShowSuccess() {
        // Same elapsed-time calculation as notifyLoadSuccess, using whatever start value
        // timeToDisplayAd holds.
        timeToDisplayAd = System.currentTimeMillis() - timeToDisplayAd;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Metrics: time to notify OnShown callback " + timeToDisplayAd + " milliseconds.");

        // OnShown is not delivered when the view is already gone.
        if (adView == null) {
            return;
        }

        try {
            // Notify the mraid nativebridge after a brief delay
            AdZoneLogger.sharedLogger().debug("AdRequest", " notifyMRAIDBridge after a delay.");

            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one. That case is caught and logged, and OnShown still fires.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyMraidBridge();
                }
            }, 500);
        } catch (Exception ex) {
            Log.d("AdRequest", "Failed to create notifier on page load " + ex.getMessage());
        }

        if (adRequestListener != null) {
            adRequestListener.OnShown(this);
        }
    }

    /**
     * Focus changes go both to the page's fm object and to the MraidHandler; any exception is
     * logged rather than thrown.
     */
    protected void notifyWindowFocusChange(boolean hasFocus) {
        try {
            if (adView != null) {
                if (hasFocus) {
                    FMSDKUtils.evaluateJavascript("window.fm.nativeDidBecomeActive();", adView, "AdRequest", null);
                } else {
                    FMSDKUtils.evaluateJavascript("window.fm.nativeWillMoveToBackground();", adView, "AdRequest", null);
                }
                // Obtain the mraid handler
                Object mraidHandlerObj = adView.getTag(R.id.FM_MRAIDHandler);

                // The handler gets the same focus value that was sent to the page.
                if (mraidHandlerObj != null && mraidHandlerObj instanceof MraidHandler) {
                    // Forward the focus change to the mraid handler
                    ((MraidHandler) mraidHandlerObj).onWindowFocusChanged(hasFocus);
                }
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "mraid: failed to set visiblity flag " + e.getMessage());
        }
    }

    /**
     * mContext is null after clear, so a broadcast that arrives after cleanup does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (mContext != null) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                try {
                    // The orientation task is scheduled on every configuration change, whether or
                    // not the rotation changed. If any exception is thrown here, the catch block
                    // updates the screen size at once instead.
                    int rotation = ((WindowManager) mContext.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (rotation != lastRotation) {
                        AdZoneLogger.sharedLogger().debug("AdRequest", "Device Orientation changed from " + lastRotation + " to " + rotation);
                        lastRotation = rotation;
                    }

                    scheduleOrientationTask();
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().error("AdRequest",
                            "Encountered errors on configuration change, " + e.getMessage());
                    notifyOrientationChanged();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Screen off hides the ad and moves it to the background; unlocking (USER_PRESENT)
                // reverses both.
                setVisibility(false);
                notifyWindowFocusChange(false);
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                setVisibility(true);
                notifyWindowFocusChange(true);
            }
        }
    }

    /**
     * Returns false without opening anything when the URI or view is missing, or when no touch has
     * been recorded.
     */
    protected boolean openUriFromAd(Uri uri) {
        AdZoneLogger.sharedLogger().debug("AdRequest", "open uri " + uri);

        if (uri == null || adView == null) return false;

        // If no user interaction on adview return
        if (!hasDetectedTouch()) {
            return false;
        }

        // The touch is used up before the activity starts, so each touch allows one open even if
        // starting the activity then fails.
        resetAdViewTouch();

        try {
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
            // A view context that is not an Activity throws here; the catch block returns false.
            Activity activity = (Activity) adView.getContext();
            activity.startActivity(activityIntent);

            // Notify creative
            String slotUID = getIdentifier();

            // The identifier is wrapped in single quotes inside the JavaScript call; OnClicked
            // fires only after the activity has started.
            FMSDKUtils.evaluateJavascript(String.format("window.fm.nativeDidReceiveClick('%s');", slotUID),
                    adView, "AdRequest", null);

            if (adRequestListener != null) {
                adRequestListener.OnClicked(this);
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to open uri " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Subclass hook for rendering the ad.
     */
    protected abstract void renderAd();

    // Dependant methods
    protected void requestAd(boolean shouldCacheResponse) {
        // The timestamp is written on every call, but a load starts only from DEFAULT, so later
        // calls never start a second load.
        timeToNotifyOnAdLoaded = System.currentTimeMillis();

        if (adRequestState == AdZoneAdRequestState.DEFAULT) {
            changeState(AdZoneAdRequestState.LOADING);
            AdRequestLoader.getInstance().loadAd(this, shouldCacheResponse);
        }
    }

    /**
     * Called from openUriFromAd, so the next link needs a fresh touch.
     */
    protected synchronized void resetAdViewTouch() {
        AdZoneLogger.sharedLogger().debug("AdRequest",
                "Consumed user touch, reset to false to monitor user interaction");
        touchDetected = false;
    }

    public void setVideoRequestListener(VideoRequestListener listener) {
        videoRequestListener = listener;
    }

    /**
     * Only the MraidHandler is told; the view's own Android visibility is not changed.
     */
    protected void setVisibility(boolean isVisible) {
        if (adView == null) {
            return;
        }

        try {
            // Obtain the mraid handler
            Object mraidHandlerObj = adView.getTag(R.id.FM_MRAIDHandler);

            if (mraidHandlerObj != null && mraidHandlerObj instanceof MraidHandler) {
                // Pass the visibility flag to the mraid handler
                ((MraidHandler) mraidHandlerObj).setVisible(isVisible);
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "mraid: failed to set visiblity flag " + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void showAdCreative() {
        // Does nothing unless the state is READYTOSHOW and a view exists.
        if (!isReadyToShow() || adView == null) {
            return;
        }

        // Show the ad
        adView.setVisibility(View.VISIBLE);

        // SHOWN is set before the success notification, so a later checkReadyToShow reports the ad
        // as already shown.
        changeState(AdZoneAdRequestState.SHOWN);

        notifyShowSuccess();
    }

    protected void stripWebView(boolean allowToPauseTimers) {
        if (adView != null) {
            adView.stopLoading();
            // Detach the clients
            adView.setWebViewClient(null);
            adView.setWebChromeClient(null);
            // Pause the web view
            adView.onPause();

            // Loading is stopped and the clients are detached first, so no further page callbacks
            // reach this request while the handler is released.
            Object handlerObj = adView.getTag(R.id.FM_MRAIDHandler);

            if (handlerObj != null && handlerObj instanceof MraidHandler) {
                ((MraidHandler) handlerObj).release();
            }

            // Pause the web view timers only when allowed by the caller and the configuration
            if (allowToPauseTimers && AdZoneConfigurations.sharedConfigurations().needToPauseWebviewTimersOnAdClose()) {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Pause webview timers while cleaning up Ad view.");
                // pauseTimers affects every WebView in the process, which is why the caller and
                // the configuration must both allow it.
                adView.pauseTimers();
            }
        }
    }

    /******************************************************************************************************
     * Enums
     ******************************************************************************************************/

    public enum AdZoneAdRequestState {
        /**
         * The labels are returned by toString, for example "Ready to Show".
         */
        DEFAULT("Default"),
        LOADING("Loading"),
        FAILED("Failed"),
        READYTOSHOW("Ready to Show"),
        SHOWN("Shown");

        private final String label;

        AdZoneAdRequestState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The declaration order matters: ordinals are sent to the page in attachWebView and read back
     * by the two static lookups.
     */
    public enum AdType {
        UNDEFINED("Undefined"),
        INTERSTITIAL("Interstitial"),
        REWARDED("Rewarded"),
        BANNER("Banner"),
        MRECT("Mrect"),
        LEADERBOARD("Leaderboard"),
        SKYSCRAPER("Skyscraper");

        private static final AdType[] ALL_TYPES = AdType.values();
        private final String label;

        AdType(String label) {
            this.label = label;
        }

        /**
         * Looks a type up by ordinal; for example, 3 gives BANNER. Values of 7 or more give null.
         */
        public static AdType adTypeFromInt(int i) {
            AdType adType = null;

            if (i < ALL_TYPES.length) {
                switch (ALL_TYPES[i]) {
                    case UNDEFINED:
                        adType = UNDEFINED;
                        break;
                    case INTERSTITIAL:
                        adType = INTERSTITIAL;
                        break;
                    case REWARDED:
                        adType = REWARDED;
                        break;
                    case BANNER:
                        adType = BANNER;
                        break;
                    case MRECT:
                        adType = MRECT;
                        break;
                    case LEADERBOARD:
                        adType = LEADERBOARD;
                        break;
                    case SKYSCRAPER:
                        adType = SKYSCRAPER;
                        break;
                }
            }

            return adType;
        }

        /**
         * Only BANNER through SKYSCRAPER (ordinals 3 to 6) have an expandable counterpart. For
         * example, 4 gives MRECT, while 0, 1, 2 and any value of 7 or more give null.
         */
        public static AdZoneExpandableType adZoneExpandableTypeFromAdType(int i) {
            AdZoneExpandableType adZoneExpandableType = null;

            if (i < ALL_TYPES.length) {
                switch (ALL_TYPES[i]) {
                    case BANNER:
                        adZoneExpandableType = AdZoneExpandableType.BANNER;
                        break;
                    case MRECT:
                        adZoneExpandableType = AdZoneExpandableType.MRECT;
                        break;
                    case LEADERBOARD:
                        adZoneExpandableType = AdZoneExpandableType.LEADERBOARD;
                        break;
                    case SKYSCRAPER:
                        adZoneExpandableType = AdZoneExpandableType.SKYSCRAPER;
                        break;
                }
            }

            return adZoneExpandableType;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Runs on the scheduler thread and posts the real work to the Activity's UI thread; when the
     * view's context is not an Activity, nothing happens.
     */
    private class OrientationTask implements Runnable {
        @Override
        public void run() {
            try {
                if (adView != null && adView.getContext() instanceof Activity) {
                    // Force the notifyOrientationChanged method to run in UI thread
                    ((Activity) adView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyOrientationChanged();
                        }
                    });
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Failed to execute delay on Orientation task.");
            }
        }
    }
}
