/*
 * Drives the splash screen's startup as a singleton: it loads version data, moves or downloads
 * resources, moves or downloads a DLL, then opens the main activity and starts resource
 * extraction. VersionManager, ResourceMover and DllLoader report through the shared Handler by
 * message code. Most cases record a LoadEvent and call advance, which re-reads versionLoaded,
 * resReady, dllMoveStarted, stage and loadEvent to choose the next step. Failures retry through
 * shouldRetry against one shared retryCount. start must run first, because it sets the context and
 * builds the handler and VersionManager.
 */
package zt.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import app.main.R;
import zt.update.SplashConfig.LoadEvent;
import zt.update.SplashConfig.Stage;
import zt.util.PreferenceUtils;

public class SplashLoader {
    public SplashView splashView;
    public ResourceExtractor extractor;
    public Stage stage = Stage.first;
    public VersionManager versions;
    public DllLoader dllLoader;
    public ResourceMover resMover;
    public boolean autoLoad = true;
    public boolean ignoreCache = false;
    public LoadEvent loadEvent;
    public boolean versionLoaded = false;
    public boolean resReady = false;
    boolean dllMoveStarted = false;
    /**
     * Retries used so far across all failure kinds; shouldRetry allows more while it is below 2,
     * and resetRetry (called from loadDll) clears it.
     */
    int retryCount;

    private String prefix = "";
    private String suffix = "";
    Class<?> activityClass;
    private static SplashLoader instance;
    private Context context;
    private Handler handler;

    /**
     * Lazily creates the single shared instance on first call, with no locking.
     */
    public static SplashLoader getInstance() {
        if (instance == null) {
            instance = new SplashLoader();
        }
        return instance;
    }

    public SplashLoader() {
    }

    /**
     * Clears the retry count so the download gets a fresh budget, then refreshes version data and
     * downloads from the remote DLL URL; the loader is created once and reused.
     */
    private void loadDll() {
        resetRetry();
        versions.refresh();
        Reporter.getInstance().onLoadDll();
        if (dllLoader == null) {
            dllLoader = new DllLoader(context, handler);
        }
        dllLoader.download(versions.remoteDll.dllUrl);
    }

    /**
     * Extraction starts before the switch to activityClass, and stage gotoMain makes a later start
     * call go through showBlankThenMain.
     */
    private void gotoMain() {
        startExtractor();
        Reporter.getInstance().onEnterMain();
        stage = Stage.gotoMain;
        context.startActivity(new Intent(context, activityClass));
        ((Activity) context).finish();
        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.normal);
    }

    /**
     * Returns true while fewer than two retries are used; callers increment retryCount themselves.
     * Once retries are exhausted and stage is past first, it reports version, DLL load or resource
     * move failures as load failures and any other event as a retry failure.
     */
    private boolean shouldRetry() {
        boolean retry = false;
        if (retryCount < 2) {
            retry = true;
        } else if (stage != Stage.first) {
            if (loadEvent == LoadEvent.LoadVersionFailed || loadEvent == LoadEvent.LoadDLLFailed || loadEvent == LoadEvent.MoveResFailed) {
                Reporter.getInstance().onLoadFailed();
            } else {
                Reporter.getInstance().onRetryFailed();
            }
        }
        return retry;
    }

    /**
     * Relative URLs are wrapped between prefix and suffix.
     */
    public String buildUrl(String url) {
        return prefix + url + suffix;
    }

    /**
     * After gotoMain, the blank-screen path takes over and nothing else runs. Otherwise the
     * handler is built before Reporter and VersionManager receive it, and the URL is used as given
     * or wrapped by buildUrl before resolveUrl; a null result stops after reporting.
     */
    public void start(Context context, Class<?> clz, String versionUrl, boolean isFullUrl) {
        this.context = context;
        this.activityClass = clz;
        setFullscreen();
        SplashConfig.init();
        SplashConfig.packageName = this.context.getPackageName();
        if (!showBlankThenMain()) {
            int layoutId = context.getResources().getIdentifier("downloaddll", "layout", context.getPackageName());
            ((Activity) this.context).setContentView(layoutId);
            initHandler();
            Reporter.getInstance().init(context, handler);
            Reporter.getInstance().onStart();
            if (SplashConfig.fullUrl || isFullUrl) {
                SplashConfig.versionUrl = versionUrl;
            } else {
                SplashConfig.versionUrl = buildUrl(versionUrl);
            }
            SplashConfig.versionUrl = SplashConfig.resolveUrl(SplashConfig.versionUrl);
            if (SplashConfig.versionUrl == null) {
                Reporter.getInstance().onInvalidUrl();
            } else {
                versions = new VersionManager(context, handler);
                versions.loadVersion();
            }
        }
    }

    /**
     * Keeps the screen on and requests immersive full screen; any exception, such as a context
     * that is not an Activity, is swallowed.
     */
    public void setFullscreen() {
        try {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } catch (Exception e) {
        }
    }

    /**
     * On a repeat start after gotoMain, this shows the blank layout and calls gotoMain again after
     * 500 ms, returning true so start skips its normal flow.
     */
    public boolean showBlankThenMain() {
        try {
            if (stage == Stage.gotoMain) {
                int blankId = context.getResources().getIdentifier("black", "layout", context.getPackageName());
                ((Activity) context).setContentView(blankId);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        gotoMain();
                    }
                }, 500);
                return true;
            }
        } catch (Exception exp) {
        }
        return false;
    }

    /**
     * This is the central step, re-run after each async event, and does nothing until version data
     * has loaded. When the remote apk version matches the base or installed one, resources are
     * moved, then downloaded once, then the DLL is moved, and at splashFinish the DLL outcome
     * chooses gotoMain or loadDll. Otherwise, at splashFinish, a SplashView shows the remote
     * version.
     */
    public void advance() {
        if (!versionLoaded) {
            return;
        }
        if (versions.compareVersion(SplashConfig.baseVersion, versions.remoteApk.apkVersion) == 0 || versions.compareVersion(SplashConfig.apkVersion, versions.remoteApk.apkVersion) == 0) {
            startResMove();
            // resReady is set only by message 14, so the first pass stops here and message 14
            // calls advance again.
            if (resReady) {

                if (!resMover.downloadStarted) {
                    resMover.downloadRes();
                }
                if (resReady) {
                    Reporter.getInstance().onVersionChecked();
                    // dllMoveStarted prevents a second DLL move, since advance runs again on every
                    // later message.
                    if (!dllMoveStarted && needsDllUpdate()) {
                        dllMoveStarted = true;
                        versions.versions.dllVersion = PreferenceUtils.getString(context,"DLLVERSION");
                        prepareDll();
                    }
                    if (stage == Stage.splashFinish) {
                        // A finished move enters main, while a failed move falls back to
                        // downloading.
                        if (loadEvent == LoadEvent.MoveDLLFinish) {
                            gotoMain();
                        }
                        if (loadEvent == LoadEvent.MoveDLLFailed) {
                            loadDll();
                        }
                        if (!dllMoveStarted) {
                            // When no move ran, -1 from checkDllVersion leads to a download if
                            // allowed; any other result saves the DLL version and enters main.
                            if (versions.checkDllVersion() == -1) {
                                if (SplashConfig.allowDllDownload) {
                                    loadDll();
                                } else {
                                    Reporter.getInstance().onDllUnavailable();
                                }
                            } else {
                                versions.saveDllVersion();
                                gotoMain();
                            }
                        }
                    }
                }
            }
        } else {
            if (stage == Stage.splashFinish) {
                Reporter.getInstance().onVersionChecked();
                splashView = new SplashView(context);
                splashView.show(versions.remoteApk.apkVersion);
            }
        }
    }

    /**
     * Runs only while resMover is null. With both autoLoad and ignoreCache off, the move is
     * skipped and message 14 is posted directly, which marks resources ready.
     */
    public void startResMove() {
        if (resMover == null) {
            versions.prepareResources();
            resMover = new ResourceMover(context, handler);
            // Equivalent to autoLoad || ignoreCache.
            if (autoLoad || (!autoLoad && ignoreCache)) {
                resMover.moveRes();
                versions.onResMoveStarted();
            } else {
                handler.sendEmptyMessage(14);
            }
        }
    }

    /**
     * True when checkResVersion is not -1 and either autoLoad or ignoreCache is set.
     */
    public boolean needsResUpdate() {
        return ((autoLoad && versions.checkResVersion() != -1) || (!autoLoad && ignoreCache && versions.checkResVersion() != -1));
    }

    /**
     * With autoLoad any result but -1 counts, while the manual path (autoLoad off, ignoreCache on)
     * requires checkDllVersion to be exactly 0.
     */
    public boolean needsDllUpdate() {
        return ((autoLoad && versions.checkDllVersion() != -1) || (!autoLoad && ignoreCache && versions.checkDllVersion() == 0));
    }

    void prepareDll() {
        versions.refresh();
        if (dllLoader == null) {
            dllLoader = new DllLoader(context, handler);
        }
        dllLoader.moveDll();
    }

    /**
     * Creates and starts the extractor once per process through the singleton, so a repeated
     * gotoMain does not restart extraction.
     */
    void startExtractor() {
        if (getInstance().extractor == null) {
            getInstance().extractor = new ResourceExtractor(context);
            getInstance().extractor.start();
        }
    }

    public void resetRetry() {
        retryCount = 0;
    }

    public void verifyDll() {
        versions.saveDllVersion();
    }

    /**
     * Message codes: 1 progress, 2/3 version loaded or failed, 4/5 DLL download finished or
     * failed, 9/10 DLL move finished or failed, 11 start download, 12 download failure, 14/15
     * resource move finished or failed, 17 resource download failed.
     */
    public void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 14:
                        loadEvent = LoadEvent.MoveResFinish;
                        resMover.onMoveFinished();
                        // resReady must be set before advance so that advance gets past the
                        // resource step.
                        resReady = true;
                        advance();
                        break;
                    case 15:
                        loadEvent = LoadEvent.MoveResFailed;
                        if (shouldRetry()) {
                            retryCount++;
                            if (resMover != null)
                                resMover.moveRes();
                        }
                        break;
                    case 17:
                        loadEvent = LoadEvent.DownResFailed;
                        if (shouldRetry()) {
                            retryCount++;
                            if (resMover != null)
                                resMover.downloadRes();
                        }
                        break;
                    case 2:
                        loadEvent = LoadEvent.LoadVersionFinish;
                        versions.refresh();
                        versionLoaded = true;
                        advance();
                        break;
                    case 3:
                        loadEvent = LoadEvent.LoadVersionFailed;
                        if (shouldRetry()) {
                            retryCount++;
                            versions.loadVersion();
                        }
                        break;
                    case 4:
                        // The remote DLL version is adopted before verifyDll persists it, and
                        // control goes straight to main without advance.
                        versions.versions.dllVersion = versions.remoteDll.dllVersion;
                        loadEvent = LoadEvent.LoadDLLFinish;
                        dllLoader.release();
                        verifyDll();
                        gotoMain();
                        break;
                    case 5:
                        loadEvent = LoadEvent.LoadDLLFailed;
                        if (shouldRetry()) {
                            retryCount++;
                            dllLoader.retryDownload();
                        }
                        break;
                    case 9:
                        loadEvent = LoadEvent.MoveDLLFinish;
                        dllLoader.release();
                        verifyDll();
                        advance();
                        break;
                    case 10:
                        loadEvent = LoadEvent.MoveDLLFailed;
                        advance();
                        break;
                    case 11:
                        // start DLL download
                        loadDll();
                        break;
                    case 1:
                        // download progress in percent
                        Reporter.getInstance().setProgress((float) msg.arg1 / msg.arg2 * 100);
                        break;
                    case 12:
                        Reporter.getInstance().onDllDownloadFailed();
                        advance();
                        // The result is ignored; the call matters only for its failure report once
                        // retries are exhausted.
                        shouldRetry();
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which is empty
                // for a plain Handler.
                return false;
            }
        });
    }

    /**
     * The splash view exists only if advance showed it.
     */
    public void stopPlayer() {
        if (splashView != null) {
            splashView.stop();
        }
    }
}
