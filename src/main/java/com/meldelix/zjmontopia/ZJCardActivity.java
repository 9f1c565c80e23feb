/*
 * Hosts the game's web page in a ZJCardWebView and connects it to native services: billing, sound,
 * ad and tracking managers, push-notification launches and dialogs. onCreate registers a chain of
 * named steps with the application's multi-step manager. Each step is a method looked up by name
 * that runs once its prerequisite step is completed, so web view setup, user init, authentication,
 * splash removal and the social session check happen in that order. The page calls native code
 * through four JavaScript bridge objects, which are inner classes that reach the activity through
 * the static instance or the enclosing this. Lifecycle callbacks pause and resume the web view,
 * sound and stats transactions, and managed dialogs are built by numeric id.
 */
package com.meldelix.zjmontopia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldelix.sdk.msc.XPromoActivity;
import com.meldelix.sdk.util.Log;
import com.meldelix.zjmontopia.burstly.BurstlyManager;
import com.meldelix.zjmontopia.casper.CasperManager;
import com.meldelix.zjmontopia.config.ZJCardConfig;
import com.meldelix.zjmontopia.controller.ZJCardController;
import com.meldelix.zjmontopia.controller.ZJCardSocialController;
import com.meldelix.zjmontopia.controller.ZJCardTransactionController;
import com.meldelix.zjmontopia.metaps.MetapsManager;
import com.meldelix.zjmontopia.network.ZJCardTransactionManager;
import com.meldelix.zjmontopia.network.transaction.ZJApplicationStatsTransaction;
import com.meldelix.zjmontopia.payments.BillingService;
import com.meldelix.zjmontopia.payments.ResponseHandler;
import com.meldelix.zjmontopia.payments.ZJCardPurchaseObserver;
import com.meldelix.zjmontopia.services.Updater;
import com.meldelix.zjmontopia.sound.GameSoundManager;
import com.meldelix.zjmontopia.view.dialog.ErrorDialog;
import com.meldelix.zjmontopia.view.dialog.LoadingDialog;
import com.meldelix.zjmontopia.view.webkit.ZJCardWebChromeClient;
import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;
import com.meldelix.zjmontopia.view.webkit.ZJCardWebViewClient;

import java.util.HashMap;
import java.util.Iterator;

import jp.appAdForce.android.AdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the web view, splash removal and the sound list; the screen flow, bridges,
 * dialogs and lifecycle handling live here.
 */
public abstract class ZJCardActivity extends FragmentActivity {
    private static final String TAG = ZJCardActivity.class.getSimpleName();
    /**
     * Set by the constructor, so it points at the most recently constructed activity, even before
     * its onCreate has run; the bridges, dialogs and launchFromPush reach the activity through it.
     */
    private static ZJCardActivity sInstance;

    /**
     * Ids for the managed dialogs built in onCreateDialog and shown with showDialog; an id not
     * handled there yields a null dialog.
     */
    public static final int DIALOG_LOADING = 1;
    public static final int DIALOG_ERROR = 2;
    public static final int DIALOG_PURCHAGE_ERROR = 3;
    public static final int DIALOG_FACEBOOK_LOGOUT = 4;
    public static final int DIALOG_CHANGED_USER = 5;
    public static final int DIALOG_UPDATER = 6;

    /**
     * Read by the page through JSPaymentInterface.isEnabled; it stays false until
     * setBillingSupported is called, since onCreate never assigns it.
     */
    public boolean mBillingSupported = false;
    /**
     * True between onResume and onPause; the sound bridge drops play, loop and sequence requests
     * while it is false.
     */
    protected boolean mIsActive = false;
    protected MetapsManager mMetapsManager = null;
    protected AdManager mAdManager = null;
    protected CasperManager mCasperManager = null;
    protected BurstlyManager mBurstlyManager = null;

    private BillingService mBillingService;
    private ZJCardPurchaseObserver mZJCardPurchaseObserver;
    /**
     * Created in onCreate on the main thread; web view work requested from other threads is posted
     * through it, so those methods need onCreate to have run first.
     */
    private Handler mHandler;
    private ZJCardWebView mWebView;

    protected abstract void registerSounds();

    public abstract void removeSplash();

    public abstract ZJCardWebView findWebView();

    public static ZJCardActivity getInstance() {
        return sInstance;
    }

    public ZJCardActivity(){
        super();
        sInstance = this;
    }

    protected BurstlyManager getBurstlyManager() {
        return mBurstlyManager;
    }

    protected MetapsManager getMetapsManager() {
        return mMetapsManager;
    }

    protected CasperManager getCasperManager() {
        return mCasperManager;
    }

    /**
     * When no manager was assigned, a new AdManager is built on every call and not stored in the
     * field, so each caller gets its own instance.
     */
    protected AdManager getAdManager() {
        return (mAdManager != null) ? mAdManager : new AdManager(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before addDebugButton, which looks up rootLayout in this layout.
        setContentView(R.layout.main);

        // In-app Billing
        mHandler = new Handler();
        // The observer is registered with ResponseHandler here and again in every onStart, and
        // unregistered only in onDestroy.
        mZJCardPurchaseObserver = new ZJCardPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        ResponseHandler.register(mZJCardPurchaseObserver);

        if (mBillingService.checkBillingSupported()) {
        } else {
        }

        // initSound initializes GameSoundManager before calling the subclass's registerSounds, so
        // subclasses can rely on the manager being ready there.
        initSound();

        ZJCardTransactionManager.init();
        // Installs the transaction controller singleton as the manager's listener before onStart
        // queues its first stats transaction.
        ZJCardTransactionManager.getManager().setZMListener(ZJCardTransactionController.getInstance());

        // Each start of the game screen runs the step chain and the page's login anew, with the
        // session that its own initUser gets; other steps (RegisterPushNotifications) stay.
        for (String step : new String[] { "InitWebView", "InitWebViewFinished", "InitUser", "InitUserFinished", "Authenticate", "AuthenticateFinished",
                "RemoveSplash", "CheckFacebookSession", "LoginFinished", "HandlePushNotification" }) {
            ZJCardApplication.getMultiStepManager().uncompleteStep(step);
            ZJCardApplication.getMultiStepManager().unregisterStep(step);
        }
        // Steps name their method as a string, so renaming initWebView, initUser, authenticate,
        // removeSplash or checkFacebookSession must be mirrored in these calls. InitWebView is
        // given no prerequisite; every other step waits on the Finished step named last in its
        // call.
        ZJCardApplication.getMultiStepManager().registerStep("InitWebView", this, "initWebView");
        ZJCardApplication.getMultiStepManager().registerStep("InitUser", ZJCardApplication.getController(), "initUser", "InitWebViewFinished");
        ZJCardApplication.getMultiStepManager().registerStep("Authenticate", this, "authenticate", "InitUserFinished");
        // RemoveSplash and CheckFacebookSession both wait on AuthenticateFinished, so the single
        // completion in authenticate releases both.
        ZJCardApplication.getMultiStepManager().registerStep("RemoveSplash", this, "removeSplash", "AuthenticateFinished");
        ZJCardApplication.getMultiStepManager().registerStep("CheckFacebookSession", ZJCardSocialController.getInstance(), "checkFacebookSession",
                "AuthenticateFinished");

        addDebugButton();

        // AdManager
        AdManager ad = getAdManager();
        // Sends the conversion on every onCreate, including recreations after a configuration
        // change.
        if(ad != null){
            ad.sendConversion();
        }

        // XPromo
        setDebugModeForXPromo();
    }

    /**
     * Run by the InitWebView step, or directly by showMaintenancePage when no web view exists yet;
     * either way, completing InitWebViewFinished at its end is what releases the InitUser step.
     */
    public void initWebView() {
        Log.d(TAG, "initWebView");

        mWebView = findWebView();

        // MetapsManager
        MetapsManager metaps = getMetapsManager();
        // The ad and tracking managers receive the web view before the clients and bridges are
        // installed; each one is optional and skipped when its field is null.
        if (metaps != null) {
            metaps.onInitWebView(mWebView);
        }

        // CasperManager
        CasperManager casper = getCasperManager();
        if (casper != null) {
            casper.onInitWebView(mWebView);
        }

        BurstlyManager burstly = getBurstlyManager();
        if (burstly != null) {
            burstly.onInitWebView(mWebView);
        }

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setWebChromeClient(new ZJCardWebChromeClient());

        ZJCardWebViewClient webViewClient = new ZJCardWebViewClient();
        // The client dispatches to the application controller; launchFromPush installs an equal
        // client again before loading the push page.
        webViewClient.invokeObject = ZJCardApplication.getController();
        mWebView.setWebViewClient(webViewClient);
        // The page sees these objects under the names android, android_sound, android_payment and
        // android_loading_dialog; only their @JavascriptInterface methods can be called from
        // script.
        mWebView.addJavascriptInterface(new JSInterface(), "android");
        mWebView.addJavascriptInterface(new JSSoundInterface(), "android_sound");
        mWebView.addJavascriptInterface(new JSPaymentInterface(), "android_payment");
        mWebView.addJavascriptInterface(new JSLoadingDialogInterface(), "android_loading_dialog");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        // Database storage goes under a private app directory, which getDir creates when it is
        // absent.
        mWebView.getSettings().setDatabasePath(getApplicationContext().getDir("strage", MODE_PRIVATE).getPath());

        // the default UA does not have version
        String defaultUA = mWebView.getSettings().getUserAgentString();
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        // Fallback used when the package lookup fails; a null versionName would be formatted as
        // the text null.
        String packageVersionName = "0.0.0";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            packageVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to get PackageInfo", e);
        }
        // Appends two tags to the default user agent; for package com.example.game at version
        // 1.2.0, those two values follow the tag names given in the format string.
        String customUA = String.format("%s MeldelixBundleIdentifier/%s MeldelixBundleVersion/%s", defaultUA, packageName, packageVersionName);
        mWebView.getSettings().setUserAgentString(customUA);

        // Until this step completes, the controller's initUser does not run.
        ZJCardApplication.getMultiStepManager().completeStep("InitWebViewFinished");
    }

    /**
     * Run by the Authenticate step only after InitUserFinished, so it passes the session id that
     * the controller holds once initUser is done.
     */
    public void authenticate() {
        Log.d(TAG, "authenticate");
        mWebView.authenticate(ZJCardApplication.getController().getSessionId());

        // This completion releases RemoveSplash and CheckFacebookSession.
        ZJCardApplication.getMultiStepManager().completeStep("AuthenticateFinished");

        // IntentLaunchType(Push Notification)
        if (hasPushIntent()) {
            // Registered only for push launches and registered after authentication completes; it
            // waits on LoginFinished, which no method in this class completes, and the next
            // onCreate unregisters it.
            ZJCardApplication.getMultiStepManager().registerStep("HandlePushNotification", this, "handlePushNotification", "LoginFinished");
        }
    }

    /**
     * True only when intentLaunchType is exactly pushNotification and pushAppData is non-empty; a
     * missing or empty type, or any other type, gives false.
     */
    protected boolean hasPushIntent() {
        Intent startIntent = getIntent();
        String intentLaunchType = startIntent.getStringExtra("intentLaunchType");

        if (intentLaunchType == null || intentLaunchType.length() == 0) {
            return false;
        }

        if (intentLaunchType.equals("pushNotification")) {
            String appData = startIntent.getStringExtra("pushAppData");
            if (appData == null || appData.length() == 0) {
                return false;
            }
            return true;
        }

        return false;
    }

    public void handlePushNotification() {
        // Checked again because this step runs later, after LoginFinished, and the extras may have
        // been removed by then.
        if (hasPushIntent()) {
            Intent startIntent = getIntent();
            String appData = startIntent.getStringExtra("pushAppData");
            if (appData == null || appData.length() == 0) {
                return;
            }

            try {
                JSONObject jo = new JSONObject(appData);
                if (jo.has("sendkey")) {
                    ZJCardApplication.getController().getPushNotificationManager().returnPushNotificationInfo(jo);
                }

                // Example: appData {"eid":"7","sendkey":"k","aps":{…},"x":null} first goes to the
                // push manager because of sendkey, then yields params {eid=7, sendkey=k}. aps is
                // skipped by name and x is dropped as JSON null, while any other nested value
                // becomes its JSON text through optString.
                if (jo.has("eid")) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    Iterator<?> itr = jo.keys();

                    while (itr.hasNext()) {
                        String key = (String) itr.next();
                        if (jo.has(key) && !jo.isNull(key)) {
                            if (key == null || "aps".equals(key)) {
                                // do nothing
                            } else {
                                String value = jo.optString(key);
                                params.put(key, value);
                            }
                        }
                    }

                    // The page loads before the extras are cleared; a payload with sendkey but no
                    // eid keeps its extras, so hasPushIntent stays true for it.
                    launchFromPush(params);

                    // Clear the push extras so the notification is handled only once
                    startIntent.removeExtra("intentLaunchType");
                    startIntent.removeExtra("pushAppData");
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, and the extras are left in place.
                Log.e(TAG, "Failed to parse notification appData as JSON", e);
            }

        }
    }

    protected void launchFromPush(HashMap<String, String> params) {
        // Installs a fresh controller-backed client, then loads the Entry/PushNotified page with
        // the push parameters through the static instance's web view.
        ZJCardWebViewClient webViewClient = new ZJCardWebViewClient();
        webViewClient.invokeObject = ZJCardApplication.getController();
        mWebView.setWebViewClient(webViewClient);
        getInstance().getWebView().load("Entry", "PushNotified", params);
    }

    public void reload() {
        Log.d(TAG, "reload");
        mWebView.reload();
    }

    /**
     * Retry path from the error dialog. After login it sends the page to entry/start. Before login
     * it loads no page; instead it stops the transaction manager, empties its queue and asks the
     * controller to resync.
     */
    public void welcomebackHome() {
        if (ZJCardApplication.getMultiStepManager().isStepComplete("LoginFinished")) {
            mWebView.load("entry", "start");
        } else {

            ZJCardTransactionManager.getManager().stop();
            ZJCardTransactionManager.getManager().resetAndEmptyQueue();
            ZJCardController controller = ZJCardApplication.getController();
            if (controller != null) {
                controller.resync();
            }
        }
    }

    public void showMaintenancePage() {
        // May run before the step chain reached the web view; initWebView then also completes
        // InitWebViewFinished, which releases the InitUser step.
        if (mWebView == null) {
            initWebView();
        }

        // Posted to the main thread through mHandler, so callers on other threads can use it; the
        // URL is the ZGameServerHostname value from ZJCardConfig, loaded as given.
        mHandler.post(new Runnable() {
            public void run() {
                removeSplash();

                mWebView.loadUrl(ZJCardConfig.getInstance().getString("ZGameServerHostname"));
            }

        });
    }

    /**
     * Null results are ignored, and the count is applied only when a web view exists and zmc_count
     * is present; a non-numeric zmc_count raises JSONException, which is printed and dropped.
     */
    public void handleUpdateZMCBadgeCountResult(JSONObject result) {
        if (result != null) {
            Log.d(TAG, "updateZMCCount successful " + result.toString());
            try {
                ZJCardWebView webView = getWebView();
                if (webView != null && result.has("zmc_count")) {
                    int zmcCount = result.getInt("zmc_count");
                    updateZMCBadgeCount(zmcCount);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateZMCBadgeCount(int zmcCount) {
        Log.d(TAG, "updateZMCBadgeCount");
        // see if we have a webview instance
        if (mWebView != null) {
            // For zmcCount 3 the URL is javascript:localStorage._zmc_count = 3;if (typeof
            // updateZMCBadgeCount == 'function') {updateZMCBadgeCount();}, so the page's function
            // is called only when it is defined.
            final String script = String.format("javascript:localStorage._zmc_count = %d;" + "if (typeof updateZMCBadgeCount == 'function') {" + "updateZMCBadgeCount();" + "}",
                    zmcCount);
            // Posted so that the load happens on the main thread; mWebView is read when the
            // runnable runs, not when it is posted.
            mHandler.post(new Runnable() {
                public void run() {
                    mWebView.loadUrl(script);
                }
            });
        }
    }

    /**
     * Every completed purchase reloads the current page, whatever the item, quantity or payload.
     */
    public void onPurchaseCompleted(String itemId, int quantity, long purchaseTime, String developerPayload) {
        reload();
    }

    public void onPurchaseUserCanceled() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats the registration from onCreate each time the activity becomes visible.
        ResponseHandler.register(mZJCardPurchaseObserver);

        // applicationCameToForeground
        ZJApplicationStatsTransaction statsTransaction = new ZJApplicationStatsTransaction();
        statsTransaction.applicationCameToForeground();
        // The foreground event is queued with true as the second argument, and the background
        // event in onStop with false.
        ZJCardTransactionManager.getManager().addTransaction(statsTransaction, true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // applicationWentToBackground
        ZJApplicationStatsTransaction statsTransaction = new ZJApplicationStatsTransaction();
        statsTransaction.applicationWentToBackground();
        ZJCardTransactionManager.getManager().addTransaction(statsTransaction, false);
    }

    @Override
    protected void onDestroy() {
        // Stops loading and detaches both clients before destroy; the field is then set to null so
        // later null checks skip the destroyed view.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
        }

        mWebView = null;
        super.onDestroy();

        // Unbind in App billing service
        mBillingService.unbind();
        // Runs after super.onDestroy and unbinds billing; this is the only place the observer
        // registered in onCreate and onStart is removed.
        ResponseHandler.unregister(mZJCardPurchaseObserver);

        releaseSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseSound();

        if (mWebView != null) {
            mWebView.setVisibility(View.INVISIBLE);
            // WebView's pauseTimers affects every web view in the process, halting their
            // JavaScript timers until resumeTimers in onResume.
            mWebView.pauseTimers();
        }

        mIsActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.resumeTimers();
        }

        mIsActive = true;

        // MetapsManager
        MetapsManager metaps = getMetapsManager();
        if (metaps != null) {
            metaps.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Sound resumes on focus gain rather than in onResume, so after a resume it waits until
        // the window actually has focus.
        if (hasFocus) {
            resumeSound();
        }
    }

    /**
     * Managed dialogs: the activity builds each id once, on its first showDialog, and reuses it
     * afterwards, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ErrorDialog errorDialog;
        switch (id) {
        case DIALOG_LOADING:
            dialog = new LoadingDialog(this);
            break;
        case DIALOG_ERROR:
            errorDialog = new ErrorDialog(this);
            dialog = errorDialog;
            errorDialog.setErrorTitle(getString(R.string.error_title));
            errorDialog.setErrorMessage(getString(R.string.error_message));
            // The reload button comes from ErrorDialog's own layout; it retries through
            // welcomebackHome and then dismisses the dialog.
            Button btnReload = (Button) errorDialog.findViewById(R.id.btnReload);
            btnReload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    welcomebackHome();
                    dismissDialog(DIALOG_ERROR);
                }
            });
            break;
        case DIALOG_PURCHAGE_ERROR:
            errorDialog = new ErrorDialog(this);
            errorDialog.setErrorTitle(getString(R.string.purchase_error_title));
            errorDialog.setErrorMessage(getString(R.string.purchase_error_message));
            Button btnReloadPurchase = (Button) errorDialog.findViewById(R.id.btnReload);
            btnReloadPurchase.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the generic error, the purchase error sends the page to entry/mypage
                    // rather than retrying the login flow.
                    mWebView.load("entry", "mypage");
                    dismissDialog(DIALOG_PURCHAGE_ERROR);
                }
            });
            dialog = errorDialog;
            break;
        case DIALOG_FACEBOOK_LOGOUT:
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.facebook_logout_title));
            alertDialog.setMessage(getString(R.string.facebook_logout_message));
            alertDialog.setPositiveButton(getString(R.string.label_logout), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The loading dialog stays open until dismissDialog is called, for example
                    // through the page's android_loading_dialog.dismiss.
                    ZJCardActivity.getInstance().showDialog(ZJCardActivity.DIALOG_LOADING);
                    ZJCardSocialController.getInstance().logoutFacebook();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog = alertDialog.create();
            break;
        case DIALOG_CHANGED_USER:
            AlertDialog.Builder alertChangedUserDialog = new AlertDialog.Builder(this);
            alertChangedUserDialog.setMessage(getString(R.string.changed_user_message));
            alertChangedUserDialog.setPositiveButton(getString(R.string.changed_user_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(DIALOG_CHANGED_USER);
                }
            });
            dialog = alertChangedUserDialog.create();
            break;
        case DIALOG_UPDATER:
            AlertDialog.Builder updaterDialog = new AlertDialog.Builder(this);
            updaterDialog.setMessage(getString(R.string.updater_message));
            updaterDialog.setPositiveButton(getString(R.string.updater_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    // Opens the updater's market URL through the controller's external-site
                    // handler, passed under the key url.
                    parameters.put("url", Updater.getInstance().getMarketURL());
                    ZJCardApplication.getController().showExternalSite(parameters);
                }
            });
            dialog = updaterDialog.create();
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_LOADING:
            // The cast holds because DIALOG_LOADING always maps to a LoadingDialog in
            // onCreateDialog; the animation restarts on every show, not only on creation.
            LoadingDialog d = (LoadingDialog) dialog;
            d.startAnimation();
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results reach the social controller; canceled or failed results are
        // dropped here.
        if (resultCode == Activity.RESULT_OK) {
            ZJCardSocialController.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isBillingSupported() {
        return mBillingSupported;
    }

    public void setBillingSupported(boolean billingSupported) {
        mBillingSupported = billingSupported;
    }

    public BillingService getBillingService() {
        return mBillingService;
    }

    public void setBillingService(BillingService billingService) {
        mBillingService = billingService;
    }

    public ZJCardWebView getWebView() {
        return mWebView;
    }

    protected void initSound() {
        GameSoundManager.getInstance().init(this);
        registerSounds();
    }

    protected void pauseSound() {
        GameSoundManager.getInstance().pause();
    }

    protected void resumeSound() {
        GameSoundManager.getInstance().resume();
    }

    protected void stopSound() {
        GameSoundManager.getInstance().stop();
    }

    protected void releaseSound() {
        GameSoundManager.getInstance().release();
    }

    /**
     * Click handler for the debug button added by addDebugButton(); null means no button.
     * 
     * @return
     */
    protected View.OnClickListener getDebugHandler() {
        return null;
    }

    protected void addDebugButton() {
        // Adds a 40 by 40 pixel button at the top right of rootLayout, but only in debug
        // configuration, only when a subclass supplies a handler, and only when the root view
        // exists.
        if (ZJCardConfig.getInstance().isDebug()) {
            View.OnClickListener handler = getDebugHandler();
            if (handler != null) {
                ViewGroup root = (ViewGroup) findViewById(R.id.rootLayout);
                if (root != null) {
                    ImageButton btn = new ImageButton(this);
                    btn.setOnClickListener(handler);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40, 40);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    root.addView(btn, params);
                }
            }
        }
    }

    /**
     * Turns XPromo debug mode on in debug configuration only; nothing here turns it off.
     */
    protected void setDebugModeForXPromo() {
        if (ZJCardConfig.getInstance().isDebug()) {
            XPromoActivity.setDebugMode(true);
        }
    }

    /**
     * Bridge exposed to the page as android: tracking, preference writes, screen metrics and
     * toasts.
     */
    class JSInterface {

        // tracking
        @JavascriptInterface
        public void sendTackingFtueComplete(String gameId, String snId, String snUid) {
            Log.d(TAG, "sendTackingFtueComplete : " + gameId + "," + snId + "," + snUid);

            CasperManager casper = getCasperManager();
            if (casper != null) {
                casper.ftueComplete(gameId, snId, snUid);
            }
        }

        @JavascriptInterface
        public void sharedPreferencesPutString(String key, String value) {
            // The key names both the preferences file and the entry inside it, so each key gets
            // its own file; commit writes synchronously.
            SharedPreferences sp = ZJCardActivity.this.getSharedPreferences(key, MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(key, value);
            edit.commit();
        }

        @JavascriptInterface
        public void sharedPreferencesPutBoolean(String key, boolean value) {
            SharedPreferences sp = ZJCardActivity.this.getSharedPreferences(key, MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(key, value);
            edit.commit();
        }

        @JavascriptInterface
        public int getDeviceWidth() {
            DisplayMetrics metrics = new DisplayMetrics();
            ZJCardActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager wm = (WindowManager) ZJCardActivity.this.getSystemService(Context.WINDOW_SERVICE);
            android.view.Display disp = wm.getDefaultDisplay();
            return (int) (disp.getWidth() / metrics.scaledDensity);
        }

        @JavascriptInterface
        public int getDeviceHeight() {
            DisplayMetrics metrics = new DisplayMetrics();
            ZJCardActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager wm = (WindowManager) ZJCardActivity.this.getSystemService(Context.WINDOW_SERVICE);
            android.view.Display disp = wm.getDefaultDisplay();
            return (int) (disp.getHeight() / metrics.scaledDensity);
        }

        @JavascriptInterface
        public int getDeviceDpi() {
            // densityDpi divided by scaledDensity: 320 dpi with scaledDensity 2.0 gives 160.
            DisplayMetrics metrics = new DisplayMetrics();
            ZJCardActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return (int) (metrics.densityDpi / metrics.scaledDensity);
        }

        @JavascriptInterface
        public int getOptimizedDpi() {
            // Scales the DPI to a 320-unit-wide reference: with 160 and a width of 360, 160 * 320
            // / 360 gives 142 after integer division, and multiplying first keeps more precision.
            return getDeviceDpi() * 320 / getDeviceWidth();
        }

        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(ZJCardActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Bridge exposed to the page as android_sound; the enabled flag can always be read and set,
     * while playback requests are dropped when the activity is not active.
     */
    class JSSoundInterface {

        @JavascriptInterface
        public void setEnabled(boolean enabled) {
            GameSoundManager.getInstance().setEnabled(enabled);
        }

        @JavascriptInterface
        public boolean isEnabled() {
            return GameSoundManager.getInstance().isEnabled();
        }

        @JavascriptInterface
        public void loop(String path) {
            if (mIsActive) {
                GameSoundManager.getInstance().loop(path);
            }
        }

        @JavascriptInterface
        public void sequence(String jsonStr) {
            if (mIsActive) {
                GameSoundManager.getInstance().sequence(jsonStr);
            }
        }

        @JavascriptInterface
        public void play(String path) {
            if (mIsActive) {
                GameSoundManager.getInstance().play(path);
            }
        }
    }

    class JSPaymentInterface {

        @JavascriptInterface
        public boolean isEnabled() {
            // Goes through the static instance, so it reports the flag of the most recently
            // constructed activity.
            return ZJCardActivity.getInstance().isBillingSupported();
        }

        @JavascriptInterface
        public boolean restoreTransaction() {
            // Returns false without contacting billing when it is unsupported; true only means the
            // restore request was issued.
            if (!isEnabled()) {
                return false;
            }
            ZJCardActivity.getInstance().getBillingService().restoreTransactions();
            return true;
        }
    }

    class JSLoadingDialogInterface {

        /**
         * show opens the managed loading dialog through showDialog, and onPrepareDialog restarts
         * its animation each time.
         */
        @JavascriptInterface
        public void show() {
            if (ZJCardConfig.getInstance().isDebug()) {
                Log.d("JSLoadingDialogInterface", "show");
            }
            ZJCardActivity.this.showDialog(DIALOG_LOADING);
        }

        @JavascriptInterface
        public void dismiss() {
            if (ZJCardConfig.getInstance().isDebug()) {
                Log.d("JSLoadingDialogInterface", "dismiss");
            }
            // dismissDialog throws IllegalArgumentException when the dialog was never shown
            // through showDialog; the catch logs that and carries on.
            try {
                ZJCardActivity.this.dismissDialog(DIALOG_LOADING);
            } catch (Exception e) {
                Log.e("JSLoadingDialogInterface", "failed to dismiss Dialog", e);
            }
        }

    }
}
