/*
 * Hosts the kiosk's full-screen WebView, which loads the Prefs.url page, and lays a native offline
 * overlay over it whenever there is no connection or the main frame fails to load. Connectivity is
 * watched by a ConnectivityManager callback, by a 5-second retry runnable while the overlay shows,
 * and by checks in onCreate and onResume. All of these reach loadMain, which allows at most one
 * reload per 2.5 seconds, and the flags pageOk, loadError and showingOffline decide when a reload
 * is due. While resumed, a 20-second poll reads page localStorage and runs update, MDM and
 * diagnostic work; while paused, only the MDM poll runs. The page reaches native code through the
 * SmartScoreNative bridge and uploads files through a chooser that can add a camera capture.
 */
package com.daltafen.smartscore.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Both handlers use the main looper, so every runnable posted here runs on the UI thread and reads
 * the state fields without locking.
 */
public class WebActivity extends Activity {

    private WebView web;
    private FrameLayout root;
    private View offlineView;
    private TextView offlineStatus;
    private ConnectivityManager connMgr;
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * True from showOffline until hideOffline; retryRunnable keeps rescheduling itself only while
     * this holds, and onNetUp reloads when it is set.
     */
    private boolean showingOffline = false;
    /**
     * Set only in onPageFinished when no main-frame error arrived, and cleared by
     * onMainFrameError; onResume and onNetUp reload while it is false.
     */
    private boolean pageOk = false;        // er siden faktisk indlæst?
    /**
     * Reset by onPageStarted, loadMain and loadOfflineFromCache, so only an error after the latest
     * start keeps onPageFinished from counting the load as good.
     */
    private boolean loadError = false;     // fejl på main-frame siden seneste load
    /**
     * Wall-clock time of the last load request; loadMain ignores calls within 2500 ms of it, and
     * the retry button zeroes it to force a load.
     */
    private long lastLoadAt = 0;
    /**
     * Zero means no page has started yet, which makes the first gap in onPageStarted come out as
     * -1 and go unlogged.
     */
    private long lastPageStartMs = 0;        // elapsedRealtime ved seneste pageStarted
    /**
     * Starts at zero, so the first poll takes a snapshot unless the device booted less than one
     * interval ago.
     */
    private long lastSnapshotMs = 0;
    private final Handler netHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 5 s after showOffline. If a load succeeds, loadMain calls hideOffline, which clears
     * showingOffline and removes this runnable, so the chain stops. If loadMain is throttled or
     * there is still no network, showingOffline stays true and the runnable posts itself again.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!showingOffline) return;
            if (hasConnectivity()) loadMain();
            // selv om nettet stadig ikke er der, holdes skærmen — vi prøver igen næste gang
            if (showingOffline) netHandler.postDelayed(this, 5000);
        }
    };

    // Filvælger-bro
    private static final int REQ_FILE = 2001;
    /**
     * Pending answer to the page's file input, held from onShowFileChooser until onActivityResult
     * or a failed launch. Each holder answers it once and then sets it to null.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Non-null only while a camera capture was offered; onActivityResult returns it when the
     * chooser comes back OK without a data URI.
     */
    private Uri cameraOutputUri;

    /**
     * Stays null if construction throws in onCreate, which is why onDestroy checks it before
     * stopping it.
     */
    private TouchWatchdog touchWatchdog;
    /** Forgrunds-poll hvert 20. sek.: licens, spilstatus, opdatering, MDM og diagnose. */
    private final Handler licenseHandler = new Handler(Looper.getMainLooper());
    /**
     * The first run comes 3 s after onResume and then repeats every 20 s until onPause or
     * onDestroy removes it.
     */
    private final Runnable licensePoll = new Runnable() {
        @Override public void run() {
            captureLicense();
            captureGameActive();
            AppUpdater.maybeCheck(WebActivity.this);
            MdmManager.poll(WebActivity.this);
            // System-snapshot højst hvert 90. sek. under overvågning, ellers hvert 5. min.
            boolean mon = Prefs.monitorActive(WebActivity.this);
            long now = SystemClock.elapsedRealtime();
            long snapshotInterval = mon ? 90_000 : 300_000;
            // Example while monitoring: the interval is 90000; if the last snapshot was 95000 ms
            // ago, a snapshot is taken, and the poll 20 s later sees a gap of 20000 and skips.
            if (now - lastSnapshotMs > snapshotInterval) {
                lastSnapshotMs = now;
                DiagLog.log(WebActivity.this, "sys", DiagInfo.snapshot(WebActivity.this));
                // Under overvågning: FPS/jank ('gfx') i en baggrundstråd.
                if (mon) {
                    // The gfx sample runs on its own thread so it does not hold up the UI thread;
                    // any Throwable is swallowed and the thread simply ends.
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try { DiagLog.log(WebActivity.this, "gfx", DiagInfo.gfxJank(WebActivity.this)); } catch (Throwable ignored) {}
                        }
                    }, "gfx-snap").start();
                }
            }
            // Monitoring picks the faster upload path; both calls run on every poll, whether or
            // not a snapshot was taken.
            if (mon) DiagUploader.maybeUploadFast(WebActivity.this); else DiagUploader.maybeUpload(WebActivity.this);
            licenseHandler.postDelayed(this, 20_000);
        }
    };
    /** Baggrunds-poll hvert 20. sek. mens aktiviteten er sat på pause: kun MDM. */
    private final Runnable bgPoll = new Runnable() {
        // The poll is wrapped in try, so a failure still reaches the repost below and the
        // 20-second chain keeps running while paused.
        @Override public void run() {
            try { MdmManager.poll(WebActivity.this); } catch (Throwable ignored) {}
            licenseHandler.postDelayed(this, 20_000);
        }
    };

    // --- Hukommelse --------------------------------------------------

    /** Logger når systemet er lavt på hukommelse mens appen kører. */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the two running-state levels are logged; every other trim level passes through to
        // super without a log line.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            DiagLog.log(this, "mem", "onTrimMemory RUNNING_CRITICAL — systemet er KRITISK lavt på hukommelse mens appen kører");
        } else if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            DiagLog.log(this, "mem", "onTrimMemory RUNNING_LOW — systemet er lavt på hukommelse mens appen kører");
        }
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        DiagLog.log(this, "mem", "onLowMemory — systemet er KRITISK lavt på hukommelse");
    }

    @Override
    protected void onCreate(Bundle b) {
        // The order matters: diagnostics first, then the view tree, the WebView settings and
        // clients, and the network callback, and only then the first decision between loading and
        // showing the overlay.
        super.onCreate(b);
        // Skærmen skal ALDRIG gå i dvale mens appen kører.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Selvdiagnostisk log: version, tilstand og system-snapshot.
        DiagLog.log(this, "life", "WebActivity onCreate — app=" + LocationReporter.pkgVersion(this, getPackageName())
                + " mode=" + Prefs.mode(this) + " sdk=" + Build.VERSION.SDK_INT + " model=" + Build.MODEL);
        DiagLog.log(this, "sys", DiagInfo.snapshot(this));
        // Uploads the start-up log and snapshot at once instead of waiting for the poll's upload
        // check.
        DiagUploader.uploadNow(this);
        CameraHalFix.applyOnceAsync(this);

        // If the watchdog cannot be built or started, the error is logged and the activity runs on
        // without it.
        try {
            touchWatchdog = new TouchWatchdog(this, null);
            touchWatchdog.start();
        } catch (Throwable t) {
            DiagLog.log(this, "touch", "kunne ikke starte TouchWatchdog: " + t.getMessage());
        }

        // Rod-lag: WebView + (senere) offline-overlay
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1F17);

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        buildOfflineView();
        // The overlay is added after the WebView, so in the FrameLayout it draws on top; it starts
        // GONE until showOffline makes it visible.
        root.addView(offlineView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        offlineView.setVisibility(View.GONE);

        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // loadOfflineFromCache switches this to cache-first, and loadMain switches it back to
        // LOAD_DEFAULT before each network load.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        web.setBackgroundColor(0xFF0B1F17);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clearing the flag here means an error from an earlier load cannot keep this
                // load's onPageFinished from marking the page good.
                loadError = false;
                // Tid siden forrige pageStarted — afslører hurtige genindlæsninger.
                long nu = SystemClock.elapsedRealtime();
                // Example: a previous start at 100000 and this one at 104000 gives +4000ms, which
                // is under 10000, so the line is marked as a fast reload.
                long siden = (lastPageStartMs == 0) ? -1 : (nu - lastPageStartMs);
                lastPageStartMs = nu;
                DiagLog.log(WebActivity.this, "load", "pageStarted"
                        + (siden >= 0 ? " (+" + siden + "ms siden forrige)" : "")
                        + ((siden >= 0 && siden < 10_000) ? "  ⚠ HURTIG GENINDLÆSNING" : ""));
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires after a failed load, so this gate keeps pageOk false
                // and the overlay up when a main-frame error came first.
                if (!loadError) {
                    pageOk = true;
                    hideOffline();
                    captureLicense();   // læs licensen straks, før næste 20-sek.-poll
                    DiagLog.log(WebActivity.this, "load", "pageFinished ok");
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Forældet variant (før API 23) — kun fejl på hovedsiden tæller
                if (failingUrl != null && failingUrl.equals(view.getUrl())) {
                    DiagLog.log(WebActivity.this, "error", "onReceivedError " + errorCode + " " + description);
                    onMainFrameError();
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    DiagLog.log(WebActivity.this, "error", "onReceivedError(mainFrame) "
                            + (error != null ? (error.getErrorCode() + " " + error.getDescription()) : ""));
                    onMainFrameError();
                }
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Main-frame HTTP errors are only logged; they do not set loadError or show the
                // overlay, so the server's error page stays on screen.
                if (request != null && request.isForMainFrame() && errorResponse != null) {
                    DiagLog.log(WebActivity.this, "error", "HTTP " + errorResponse.getStatusCode() + " på hovedsiden");
                }
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Render-processen er borte: log, upload diagnose og genskab aktiviteten.
                boolean crashed = Build.VERSION.SDK_INT >= 26 && detail != null && detail.didCrash();
                DiagLog.log(WebActivity.this, "CRASH", "RENDERER GONE — "
                        + (crashed ? "render-proces CRASHEDE" : "systemet dræbte render-procesen (hukommelse?)"));
                DiagLog.log(WebActivity.this, "sys", DiagInfo.snapshot(WebActivity.this));
                DiagInfo.captureLogcatToDiag(WebActivity.this, 250, "renderer-crash");
                DiagUploader.uploadNow(WebActivity.this);
                // recreate builds a fresh activity and WebView; if it throws, the URL is reloaded
                // in the current WebView. Returning true tells WebView the loss is handled, so the
                // app process is not taken down.
                try { recreate(); }
                catch (Throwable t) { try { web.loadUrl(Prefs.url(WebActivity.this)); } catch (Throwable tt) {} }
                return true; // håndteret — appen lukkes ikke
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself load every navigation instead of handing
                // links to another app.
                return false;
            }
        });

        web.setWebChromeClient(new ChromeClient());
        // Bridge methods are called on a WebView background thread, not the UI thread, which is
        // why the bridge methods that start activities or post to views go through runOnUiThread.
        web.addJavascriptInterface(new NativeBridge(), "SmartScoreNative");

        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered before the first load decision, so a network that appears while the overlay
        // shows triggers onNetUp.
        registerNetworkCallback();

        if (hasConnectivity()) loadMain(); else showOffline();
    }

    // ---------------------------------------------------------------- netværk

    /** Fejl på hovedsiden: vis offline-skærmen. */
    private void onMainFrameError() {
        loadError = true;
        pageOk = false;
        runOnUiThread(this::showOffline);
    }

    /**
     * Needs only the INTERNET capability on the active network, not a validated connection; a
     * missing service, network or capabilities object, or any exception, yields false.
     */
    private boolean hasConnectivity() {
        try {
            if (connMgr == null) connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) return false;
            Network n = connMgr.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = connMgr.getNetworkCapabilities(n);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The callback methods run on a ConnectivityManager thread, so onNetUp moves its work to the
     * UI thread. onLost only logs; the overlay appears only when a load fails or no connectivity
     * is found at a check.
     */
    private void registerNetworkCallback() {
        try {
            if (connMgr == null) return;
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    DiagLog.log(WebActivity.this, "net", "netværk tilgængeligt");
                    onNetUp();
                }
                @Override public void onLost(Network network) {
                    DiagLog.log(WebActivity.this, "net", "netværk TABT");
                }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Each validated capability change calls onNetUp, and these can come in
                    // bursts; loadMain's 2.5-second throttle keeps them from piling up reloads.
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) onNetUp();
                }
            };
            connMgr.registerNetworkCallback(req, netCallback);
        } catch (Throwable t) { /* ignorer */ }
    }

    /**
     * Reloads only when the overlay shows or the page never finished cleanly, so a healthy page is
     * not reloaded on every network event.
     */
    private void onNetUp() {
        runOnUiThread(() -> {
            if (showingOffline || !pageOk) loadMain();
        });
    }

    private void loadMain() {
        long now = System.currentTimeMillis();
        // Example: lastLoadAt 10000 and now 11500 gives 1500, under 2500, so the call is dropped;
        // at 12600 the gap is 2600 and the load goes ahead.
        if (now - lastLoadAt < 2500) return; // undgå loading-storm
        lastLoadAt = now;
        loadError = false;
        // The overlay is hidden before loading; if this load fails, onMainFrameError shows it
        // again.
        hideOffline();
        if (web != null) {
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            web.loadUrl(Prefs.url(this));
        }
    }

    /** Indlæs fra gemt indhold (offline): brug cachen, og kun nettet hvis intet er gemt. */
    private void loadOfflineFromCache() {
        // No throttle check here, but setting lastLoadAt means an onNetUp arriving within 2.5 s is
        // throttled and does not replace the cache load. Cache-first mode stays until the next
        // loadMain.
        lastLoadAt = System.currentTimeMillis();
        loadError = false;
        hideOffline();
        if (web != null) {
            web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            web.loadUrl(Prefs.url(this));
        }
    }

    private void showOffline() {
        // Repeated calls log only once, on the change to offline, but each call restarts the retry
        // timer 5 s from now.
        if (!showingOffline) {
            DiagLog.log(this, "net", "viser OFFLINE-skærm (ingen forbindelse / main-frame-fejl)");
        }
        showingOffline = true;
        if (offlineView != null) offlineView.setVisibility(View.VISIBLE);
        if (offlineStatus != null) {
            offlineStatus.setText("Venter på netværk — SmartScore starter automatisk når forbindelsen er oppe.");
        }
        // Requesting focus lets key input reach the overlay's buttons instead of the WebView
        // underneath.
        if (offlineView != null) offlineView.requestFocus();
        netHandler.removeCallbacks(retryRunnable);
        netHandler.postDelayed(retryRunnable, 5000);
    }

    private void hideOffline() {
        showingOffline = false;
        if (offlineView != null) offlineView.setVisibility(View.GONE);
        netHandler.removeCallbacks(retryRunnable);
    }

    private void openNetworkSettings() {
        String[] actions = {
                Settings.ACTION_WIRELESS_SETTINGS,
                Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_SETTINGS
        };
        // The actions are tried in order and the first one that starts wins; if each throws, for
        // example because no activity handles it, nothing is opened.
        for (String a : actions) {
            try {
                Intent i = new Intent(a);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return;
            } catch (Throwable ignored) {}
        }
    }

    /** Offline-overlay med knapper til offline-start, netværksindstillinger og nyt forsøg. */
    private void buildOfflineView() {
        // The layout is clickable, so touches on the overlay are consumed and do not reach the
        // WebView beneath it. Building it also sets offlineStatus, which showOffline and the
        // buttons write to.
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(0xFF09090B);
        v.setClickable(true);
        int p = dp(32);
        v.setPadding(p, p, p, p);

        TextView title = new TextView(this);
        title.setText("SmartScore");
        title.setTextColor(0xFF34D399);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(16));

        TextView msg = new TextView(this);
        msg.setText("Ingen internetforbindelse");
        msg.setTextColor(0xFFFFFFFF);
        msg.setTextSize(22);
        msg.setGravity(Gravity.CENTER);

        offlineStatus = new TextView(this);
        offlineStatus.setText("Venter på netværk — SmartScore starter automatisk når forbindelsen er oppe.");
        offlineStatus.setTextColor(0xFFA1A1AA);
        offlineStatus.setTextSize(15);
        offlineStatus.setGravity(Gravity.CENTER);
        offlineStatus.setPadding(0, dp(10), 0, dp(26));

        // Primær handling: start offline med det gemte indhold (cachen) — ingen forbindelse påkrævet.
        Button offline = new Button(this);
        offline.setText("Start offline (brug gemt indhold)");
        offline.setAllCaps(false);
        offline.setTextColor(0xFFFFFFFF);
        offline.setTextSize(17);
        offline.setBackgroundColor(0xFF2563EB);
        offline.setPadding(dp(24), dp(14), dp(24), dp(14));
        // Bypasses hasConnectivity: the page is loaded from the cache whether or not a network
        // exists.
        offline.setOnClickListener(v2 -> {
            offlineStatus.setText("Starter offline med gemt indhold…");
            loadOfflineFromCache(); // henter fra cachen
        });

        TextView hintOff = new TextView(this);
        hintOff.setText("Starter spillet med lokalt gemt data (kartotek/igangværende spil). Nye data synkroniseres når nettet er tilbage.");
        hintOff.setTextColor(0xFF71717A);
        hintOff.setTextSize(12);
        hintOff.setGravity(Gravity.CENTER);
        hintOff.setPadding(dp(8), dp(8), dp(8), dp(4));

        Button net = new Button(this);
        net.setText("Åbn netværksindstillinger");
        net.setAllCaps(false);
        net.setTextColor(0xFFFFFFFF);
        net.setTextSize(17);
        net.setBackgroundColor(0xFF059669);
        net.setPadding(dp(24), dp(14), dp(24), dp(14));
        net.setOnClickListener(v2 -> openNetworkSettings());

        Button retry = new Button(this);
        retry.setText("Prøv igen");
        retry.setAllCaps(false);
        retry.setTextColor(0xFFE5E7EB);
        retry.setTextSize(16);
        retry.setBackgroundColor(0xFF27272A);
        retry.setPadding(dp(24), dp(12), dp(24), dp(12));
        retry.setOnClickListener(v2 -> {
            offlineStatus.setText(hasConnectivity() ? "Forbinder…" : "Stadig intet netværk — tjek kabel/WiFi.");
            // Zeroing lastLoadAt lets loadMain pass its throttle, so a press within 2.5 s of an
            // earlier load still reloads.
            lastLoadAt = 0;
            if (hasConnectivity()) loadMain();
        });

        // One params object with a 12 dp top margin is shared by the three buttons; the text views
        // use default params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        v.addView(title);
        v.addView(msg);
        v.addView(offlineStatus);
        v.addView(offline, lp);   // primær: start med gemt indhold (offline)
        v.addView(hintOff);
        v.addView(net, lp);
        v.addView(retry, lp);

        offlineView = v;
    }

    private int dp(int dp) {
        // Example: with density 2.0, dp(32) gives 64 pixels; fractional results are rounded to the
        // nearest pixel.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Hører origin til den konfigurerede SmartScore-side (samme scheme, vært og port)? */
    private boolean isAppOrigin(Uri origin) {
        try {
            if (origin == null) return false;
            // The base is parsed from Prefs.url on every call, so a changed URL setting takes
            // effect at once. Paths and queries are not compared.
            Uri base = Uri.parse(Prefs.url(this));
            String bs = base.getScheme(), os = origin.getScheme();
            if (bs == null || os == null || !bs.equalsIgnoreCase(os)) return false;
            String bh = base.getHost(), oh = origin.getHost();
            // A null host matches only another null host; otherwise hosts are compared without
            // regard to case.
            if (bh == null ? oh != null : (oh == null || !bh.equalsIgnoreCase(oh))) return false;
            return portOf(base) == portOf(origin);
        } catch (Throwable t) {
            return false;
        }
    }

    private static int portOf(Uri u) {
        if (u.getPort() != -1) return u.getPort();
        String sc = u.getScheme();
        if ("https".equalsIgnoreCase(sc)) return 443;
        if ("http".equalsIgnoreCase(sc)) return 80;
        return -1;
    }

    // ---------------------------------------------------------- filvælger-bro

    /**
     * Ønsker input-feltet et billede? Ja hvis en accept-type er et billede, eller hvis
     * ingen accept-typer er angivet.
     */
    private boolean wantsImage(WebChromeClient.FileChooserParams params) {
        try {
            String[] types = (params != null) ? params.getAcceptTypes() : null;
            // ingen typer -> billede
            if (types == null) return true;
            for (String t : types) {
                if (t == null) continue;
                // Example: ["image/png"] matches here and returns true at once, while [".pdf"]
                // falls through to the next loop.
                if (t.startsWith("image") || t.contains("image/")) return true;
            }
            // kun andre, ikke-tomme typer -> ikke billede
            boolean hasNonImage = false;
            for (String t : types) {
                if (t == null) continue;
                if (t.trim().length() > 0) hasNonImage = true;
            }
            // Example: [".pdf"] sets hasNonImage and returns false; an empty array leaves it false
            // and returns true.
            return !hasNonImage;
        } catch (Throwable t) {
            return true; // tvivl -> billede
        }
    }

    /** Åbn en filvælger, med kameraet som ekstra valg når tilladelsen er givet. */
    private void openFileChooser(boolean wantImage) {
        // Cleared first so that a URI from an earlier chooser can never be returned for this one.
        cameraOutputUri = null;
        Intent cam = null;
        try {
            if (hasCameraPermission()) {
                // The photo goes to a capture folder under the app's external pictures directory,
                // with a timestamped name, and is shared with the camera app through the
                // FileProvider authority of package name plus ".fileprovider".
                File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture");
                if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                File out = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
                cameraOutputUri = FileProvider.getUriForFile(
                        this, getPackageName() + ".fileprovider", out);
                cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // kun hvis en kamera-app kan håndtere intentet
                if (cam.resolveActivity(getPackageManager()) == null) cam = null;
            }
        } catch (Throwable t) { cam = null; }

        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType(wantImage ? "image/*" : "*/*");
        // The chooser always offers the GET_CONTENT picker; the camera capture is added as an
        // extra first choice only when a camera intent survived the checks above.
        Intent chooser = Intent.createChooser(content, "Vælg billede");
        if (cam != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
        }
        try {
            startActivityForResult(chooser, REQ_FILE);
        } catch (Throwable t) {
            // If the chooser cannot start, the page's callback is answered with null so the file
            // input is not left waiting.
            if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        }
    }

    /** Har appen kameratilladelse? */
    private boolean hasCameraPermission() {
        try {
            return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or arriving when no callback is pending, are ignored.
        if (requestCode != REQ_FILE) return;
        if (fileCallback == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // A returned data URI wins; an OK result with no data URI falls back to the camera
            // output file. A cancelled result answers null.
            if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (cameraOutputUri != null) {
                results = new Uri[]{cameraOutputUri};
            }
        }
        fileCallback.onReceiveValue(results);
        fileCallback = null;
        cameraOutputUri = null;
    }


    /**
     * Læser licensnøglen fra webappens localStorage; ved en ny nøgle gemmes den
     * og der rapporteres straks.
     */
    private void captureLicense() {
        if (web == null) return;
        try {
            // evaluateJavascript returns the result JSON-encoded, so the quotes around the string
            // are stripped before use. The callback runs on the UI thread.
            web.evaluateJavascript("(function(){try{return localStorage.getItem('skomager_license_key')||''}catch(e){return ''}})()",
                    new ValueCallback<String>() {
                        @Override public void onReceiveValue(String v) {
                            if (v == null) return;
                            String key = v.replace("\"", "").trim();
                            // An empty or "null" result is ignored, and so is a key equal to the
                            // stored one, so reportNow runs only when the key changes.
                            if (key.length() == 0 || "null".equals(key)) return;
                            if (key.equals(Prefs.lastLicenseKey(WebActivity.this))) return;
                            Prefs.setLastLicenseKey(WebActivity.this, key);
                            LocationReporter.reportNow(WebActivity.this);
                        }
                    });
        } catch (Throwable ignored) {}
    }

    /** Læser om et spil er i gang (localStorage) og gemmer flaget i Prefs. */
    private void captureGameActive() {
        if (web == null) return;
        try {
            // The script returns '1' when the stored value is longer than two characters and '0'
            // otherwise, including on any exception; the check below looks for that 1 inside the
            // quoted result.
            web.evaluateJavascript("(function(){try{var v=localStorage.getItem('skomager_active_game');return v&&v.length>2?'1':'0'}catch(e){return '0'}})()",
                    new ValueCallback<String>() {
                        @Override public void onReceiveValue(String v) {
                            boolean active = v != null && v.contains("1");
                            Prefs.setGameActive(WebActivity.this, active);
                        }
                    });
        } catch (Throwable ignored) {}
    }

    /**
     * Fjernsupport: når session og pin kendes, sendes linket til webappen. Ellers startes
     * support-appen ved første forsøg, og der prøves igen op til 6 gange med 2,5 sek. mellemrum.
     * Kun når appens egen side er indlæst (isAppOrigin).
     */
    private void onStartRemote(int attempt) {
        // A null URL becomes the string "null", which parses without a host and so fails
        // isAppOrigin.
        if (web == null || !isAppOrigin(Uri.parse(String.valueOf(web.getUrl())))) return;
        String uuid = Prefs.apuppetSession(this);
        String pin = Prefs.apuppetPin(this);
        boolean sessionKnown = (uuid.length() > 0 && pin.length() > 0);
        if (sessionKnown) {
            final String fjernlink = "https://remote-support.example/web-admin/?session=" + uuid + "&pin=" + pin;
            final String js = "if(window.__ssRemoteLink){window.__ssRemoteLink('" + fjernlink + "');}";
            // The script is posted to the WebView's thread, so it runs in order with other work on
            // the view.
            web.post(() -> {
                try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
            });
        } else if (attempt < 6) {
            if (attempt == 0) {
                try {
                    Intent launch = getPackageManager().getLaunchIntentForPackage(Prefs.apuppetPkg(this));
                    if (launch != null) { launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(launch); }
                } catch (Throwable ignored) {}
            }
            web.postDelayed(() -> onStartRemote(attempt + 1), 2500);
        }
    }

    /** JS-til-Java API'et (window.SmartScoreNative). */
    private final class NativeBridge {
        /** Gemmer VAR-optagelsen og åbner afspilningen lidt efter. */
        @JavascriptInterface
        public void openVarReplay() {
            // The recording is flushed first, and the replay screen opens 1100 ms later on the UI
            // thread.
            runOnUiThread(() -> {
                try { VarRecorder.get(WebActivity.this).flushForReplay(); } catch (Throwable ignored) {}
                web.postDelayed(() -> {
                    try { startActivity(new Intent(WebActivity.this, VarReplayActivity.class)); }
                    catch (Throwable ignored) {}
                }, 1100);
            });
        }

        /** Slår VAR-optagelse til/fra lokalt. */
        @JavascriptInterface
        public void setVarEnabled(boolean enabled) {
            try { VarRecorder.get(WebActivity.this).setLocalDisabled(!enabled); } catch (Throwable ignored) {}
        }

        /** Kameralisten som JSON. */
        @JavascriptInterface
        public String getCameras() {
            // On any failure the page still gets valid JSON with empty list and usb arrays.
            try { return CameraStreamController.camerasJson(WebActivity.this); } catch (Throwable t) { return "{\"list\":[],\"usb\":[]}"; }
        }

        /** Spejlvending af VAR-billedet. */
        @JavascriptInterface
        public void setVarMirror(boolean mirror) { try { VarRecorder.get(WebActivity.this).setMirror(mirror); } catch (Throwable ignored) {} }

        @JavascriptInterface
        public boolean getVarMirror() {
            try { return VarRecorder.get(WebActivity.this).isMirror(); } catch (Throwable t) { return false; }
        }

        /** Vælger kameraet til VAR-optagelse og rapporterer straks. */
        @JavascriptInterface
        public void setVarCameraId(String camera) {
            // The report runs in its own try, so it happens even when setting the camera throws.
            try { VarRecorder.get(WebActivity.this).setLocalCameraId(camera); } catch (Throwable ignored) {}
            try { LocationReporter.reportNow(WebActivity.this); } catch (Throwable ignored) {}
        }

        /** Åbner træningsskærmen. */
        @JavascriptInterface
        public void openTraining() {
            runOnUiThread(() -> {
                try { startActivity(new Intent(WebActivity.this, TrainingActivity.class)); }
                catch (Throwable ignored) {}
            });
        }

        /** Er der gemt VAR-optagelser, der kan afspilles? */
        @JavascriptInterface
        public boolean hasVarRecording() {
            try { return !VarRecorder.segments(WebActivity.this).isEmpty(); }
            catch (Throwable t) { return false; }
        }

        /** SmartScore kører i kiosktilstand. */
        @JavascriptInterface
        public boolean isKiosk() { return true; }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Giv SmartScore-siden alle ønskede ressourcer; andre sider afvises.
            runOnUiThread(() -> {
                try {
                    if (isAppOrigin(request.getOrigin())) request.grant(request.getResources());
                    else request.deny();
                }
                catch (Throwable t) {
                    try { request.deny(); } catch (Throwable ignored) {}
                }
            });
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Tillad geolokation for SmartScore-siden
            boolean allow = false;
            try { allow = origin != null && isAppOrigin(Uri.parse(origin)); } catch (Throwable ignored) {}
            // The third argument, false, means the decision is not retained, so the prompt comes
            // back on later requests.
            callback.invoke(origin, allow, false);
        }

        /** Fanger STARTREMOTE-signalet fra webappen og logger JS-fejl/advarsler. */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            final String msg = cm != null ? cm.message() : null;
            // The trigger is checked on every console message, whatever its level, before any
            // logging.
            if (msg != null && msg.contains("STARTREMOTE")) onStartRemote(0);
            try {
                if (cm != null && (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                        || cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING)) {
                    String lvl = (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) ? "JS-ERR" : "JS-WARN";
                    String where = (cm.lineNumber() > 0) ? ("  (@" + cm.sourceId() + ":" + cm.lineNumber() + ")") : "";
                    // Example: a 500-character message is cut to its first 400 characters plus an
                    // ellipsis; the source and line are added only when the line number is
                    // positive.
                    String m = (msg == null) ? "" : (msg.length() > 400 ? msg.substring(0, 400) + "…" : msg);
                    DiagLog.log(WebActivity.this, lvl, m + where);
                }
            } catch (Throwable ignored) {}
            // Returning false leaves the message to WebView's default console handling as well.
            return false;
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> callback,
                                         FileChooserParams fileChooserParams) {
            // A chooser still pending is answered with null before the new callback replaces it,
            // so no callback is left unanswered.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            boolean wantImage = wantsImage(fileChooserParams);
            WebActivity.this.openFileChooser(wantImage);
            // Returning true tells WebView that the callback will be answered, in onActivityResult
            // or after a failed launch.
            return true;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        goImmersive();
        VendorBars.applyFromPrefs(this);
        VendorBars.applyRecentFromPrefs(this);
        // Both chains are removed before licensePoll is posted, so repeated resumes never run two
        // polls at once.
        licenseHandler.removeCallbacks(bgPoll);
        licenseHandler.removeCallbacks(licensePoll);
        licenseHandler.postDelayed(licensePoll, 3_000);
        LocationReporter.maybeReport(this);
        // A page that never loaded cleanly is retried on each resume, or the overlay is shown when
        // there is no connectivity.
        if (!pageOk) {
            if (hasConnectivity()) loadMain();
            else showOffline();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        licenseHandler.removeCallbacks(licensePoll);
        licenseHandler.removeCallbacks(bgPoll);
        // The paused poll first runs 20 s after onPause and continues until onResume or onDestroy
        // removes it.
        licenseHandler.postDelayed(bgPoll, 20_000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars.apply is called again each time the window regains focus.
        if (hasFocus) goImmersive();
    }

    private void goImmersive() {
        Bars.apply(this);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first; only with no history left does it finish
        // the activity.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Every handler chain, the watchdog and the network callback are stopped before the
        // WebView is destroyed, so none of them can reach a destroyed view.
        licenseHandler.removeCallbacks(bgPoll);
        licenseHandler.removeCallbacks(licensePoll);
        try { if (touchWatchdog != null) touchWatchdog.stop(); } catch (Throwable ignored) {}
        netHandler.removeCallbacks(retryRunnable);
        try {
            if (connMgr != null && netCallback != null) connMgr.unregisterNetworkCallback(netCallback);
        } catch (Throwable ignored) {}
        if (web != null) {
            try { web.stopLoading(); web.destroy(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }
}
