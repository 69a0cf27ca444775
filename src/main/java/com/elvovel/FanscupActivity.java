/*
 * Base screen for the app: it builds the shared window with its floating publish buttons, optional
 * navigation drawer and ad slots, and keeps the shared Session loaded and saved across the
 * activity lifecycle. onCreate restores the session, loads fonts and wires the buttons. On the
 * first Home or WizardStart screen it requests server constants. GetConstantsListener then picks
 * the ad server for banners, interstitials and roba ads, with per-country overrides, and replays
 * any banner or interstitial request made before the constants arrived. Static fields share ad
 * counters, server choices and login or promotion flags across every subclass instance. Subclasses
 * lay out their content through setContentView(int, boolean) or setContentViewWithNavigationDrawer
 * after super.onCreate, then call initAdBanner to place a banner.
 */
package com.elvovel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.Logout;
import com.elvovel.api.main.GetConstants;
import com.elvovel.api.main.GetInteractionPhrase;
import com.elvovel.api.main.GetRascaGana;
import com.elvovel.api.profile.GetDataProfile;
import com.elvovel.api.profile.GetNumMessageForUserFanscup;
import com.elvovel.api.profile.SetMessageReadFanscup;
import com.elvovel.model.UserProfile;
import com.elvovel.model.Viralization;
import com.elvovel.util.AsyncTaskHelper;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.banner.RevMobBanner;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.software.shell.fab.ActionButton;
import com.squareup.picasso.Picasso;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so each concrete screen subclasses it. As OnFragmentActionDelegate it receives
 * fragment events through onFragmentAction. As the bitmap cache listener it only logs how many
 * files were deleted.
 */
@SuppressLint("InlinedApi")
public abstract class FanscupActivity extends BaseActivity implements FanscupFragment.OnFragmentActionDelegate, BitmapDownloadManager.OnBitmapCacheDirCleanListener {

    /**
     * Created at most once per activity by initRevMobBanner, and added to adContainerView only
     * when RevMobBannerAdsDelegate reports that an ad was received.
     */
    private RevMobBanner revMobBanner;
    /**
     * The main button toggles the two secondary buttons; the camera and shouts buttons are visible
     * only while publishButtonsShowing is true.
     */
    private ActionButton actionButton, actionButtoncamera, actionButtonshouts;
    /**
     * countryCode is compared case-insensitively with the keys of the per-country ad server lists
     * in updateAdServerFromList; when it is null, no key matches and the default server is kept.
     */
    protected static String countryCode, DEFAULT_COUNTRY_CODE = "DEFAULT";
    /**
     * The last arguments passed to initAdBanner, cached statically so that GetConstantsListener
     * can run initAdBanner again once the server constants arrive.
     */
    private static String cacheTAGBanner;
    private static int cacheBannerLayout;


    /**
     * Ad networks a slot can be served from; the server constants map numeric codes to these
     * values in updateAdServers.
     */
    protected enum AdServer {
        REVMOB, ADGAGE, MOBILECORE, ADMOB, DFP;

        /**
         * Resolves an enum name. Unknown names, and null, which makes valueOf throw, are caught
         * and fall back to ADMOB, so the method never throws.
         */
        public static AdServer toAdServer(String myEnumString) {
            AdServer server;
            try {
                server = valueOf(myEnumString);
            } catch (Exception ex) {
                server = ADMOB;
            }
            return server;
        }
    }

    /**
     * Set to true only after GetConstantsListener has chosen interstitialServer. Until then
     * showInterstitial records the attempt and shows nothing.
     */
    protected static boolean INTERSTITIAL_API_LOADED;
    /**
     * onResume shows an interstitial on HomeActivity only while this is 0 and then increments it,
     * so that path fires once per process.
     */
    public static int interstitialCount;
    /**
     * Filled from "interstitial_steps" and set to 0 when the value is missing. 0 turns off
     * interstitials driven by the counter; with 5, one is requested on the 5th, 10th, 15th tracked
     * screen while counting is enabled.
     */
    private static int INTERSTITIAL_PAGES_STEPS = 0;
    protected static int PHOTO_PAGES_STEPS = 0;
    /**
     * Refresh and step intervals copied from the server constants (0 when absent). This class only
     * stores them; subclasses read them.
     */
    protected static int HOME_AD_REFRESH = 0, homeAdCounter = 0, NEWS_AD_REFRESH = 0;
    protected static String MOBILE_CORE_DEV_HASH = "YOUR_MOBILECORE_DEV_HASH";
    /**
     * Counts tracked screens; interstitialCounter increments it only while countInterstitial is
     * true.
     */
    public static int actionsForShowInterstitial = 0;
    /**
     * The static default is false. In this class it becomes true only in interstitial callbacks
     * (closed, failed, dismissed and similar), and showInterstitial sets it back to false.
     * Counting therefore pauses while an interstitial is pending or on screen.
     */
    public static boolean countInterstitial;
    /**
     * When true, the next HomeActivity or WizardStartActivity onCreate clears it and requests the
     * server constants, so they are fetched once.
     */
    public static boolean isFirstScreen;
    /**
     * Process-wide flags. stopGoingToReLogin blocks repeated relogin redirects and the profile
     * refetch in onResume. hasRascado picks which promotion dialog the drawer opens.
     */
    protected static boolean showMenuCommentsNumber, showRascaYGanaPopUp, dontShowAgainRascaYGanaInThisSession, stopGoingToReLogin, hasRascado;
    /**
     * Request code used for every activity this class starts for a result, so onActivityResult can
     * pass CODE_LOGOUT and CODE_ONLY_HOME back down the activity stack.
     */
    public static int REQUEST_LOGOUT = 17;
    public static int CODE_LOGOUT = 106;
    public static int CODE_ONLY_HOME = 107;
    /**
     * Unread message count shown as a badge on the profile drawer item; it is shared statically,
     * so a value fetched on one screen also shows on the others.
     */
    protected static int numCommentsUnread;
    /**
     * -1 turns banners off. 0 puts the banner in the layout passed to initAdBanner; any other
     * value puts it in adViewBottom. 1 also moves the action buttons above the banner. Defaults to
     * 1 when the constants omit it. Before the constants arrive the field holds 0.
     */
    protected static int POSITION_BANNER;
    /**
     * Started once in onCreate and shared statically by every activity for RevMob banners and
     * interstitials.
     */
    protected static RevMob revmob = null;
    /**
     * Chosen by GetConstantsListener; null until then. showInterstitial dispatches on it only
     * after INTERSTITIAL_API_LOADED is set.
     */
    private static AdServer interstitialServer = null;
    protected static AdServer robaServer;
    /**
     * Each flag is set when a load is attempted and cleared when it goes ahead, so a true value
     * means the attempt came before the constants and must be replayed.
     */
    private static boolean triedToLoadRoba = false, triedToLoadBanner = false, triedToLoadInterstitial = false;
    private UserProfile profile;
    /**
     * Kept so that showLoginDialog can avoid stacking a second dialog; onPause dismisses it and
     * clears the field.
     */
    private AlertDialog loginDialog = null;
    private AlertDialog participateDialog = null;

    /**
     * Backdrop shown behind the expanded action buttons; tapping it collapses them.
     */
    protected FrameLayout backgroundLayout;
    private boolean publishButtonsShowing = false;

    protected static boolean showViralization;
    public static Viralization viralization;
    public static int viralizationCount;
    protected static boolean askForFavoriteTeam;

    /**
     * Singleton session shared by every screen; onCreate restores it and onPause saves it.
     */
    protected static Session session = Session.getInstance();

    /**
     * Resource integer read at class load; any non-zero value makes onCreate mark the app as
     * ad-free, which skips all ad loading and ad lifecycle calls.
     */
    protected static final int appFreeOrNot = FanscupApplication.getContext().getResources().getInteger(R.integer.this_app_is_add_free);
    protected static boolean THIS_APP_IS_AD_FREE = false;

    private InterstitialAd googleInterstitial;

    /**
     * Key and value added as AdMob network extras to every Google banner and interstitial request
     * built here.
     */
    public static final String CUSTOM_TARGETING_TEAM_KEY = FanscupApplication.getContext().getString(R.string.config_custom_targeting_team_key);
    public static final String CUSTOM_TARGETING_TEAM_VALUE = FanscupApplication.getContext().getString(R.string.config_custom_targeting_team_value);

    /* INTERSTITIAL ADS */
    private static final String INTERSTITIAL_MEDIATION_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_interstitial_google);
    /**
     * Ad unit ids are read from resources through the application context when the class loads, so
     * that context must already be available before any subclass is first used.
     */
    private static final String INTERSTITIAL_DFP_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_interstitial_dfp);
    private static final String INTERSTITIAL_REVMOB_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_interstitial_revmob);
    /* BANNER ADS */
    protected static final String BANNER_MEDIATION_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_banner_google);
    /**
     * Banner unit ids; initAdMobBanner, initDFPBanner and initRevMobBanner each use one of these
     * three.
     */
    protected static final String BANNER_DFP_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_banner_dfp);
    protected static final String BANNER_REVMOB_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_banner_revmob);

    /* ROBA ADS */
    protected static final String ROBA_MEDIATION_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_roba_google);
    /**
     * Roba ad ids; only their declarations appear here, and subclasses use them together with
     * robaServer.
     */
    protected static final String ROBA_DFP_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_roba_dfp);
    protected static final String ROBA_REVMOB_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_roba_revmob);

    /* ADGAGE ADS */
    private SASInterstitialView adGageInterstitial;
    /**
     * Created on the first AdGage banner load and destroyed in onDestroy when ads are enabled.
     */
    private SASBannerView adGageBanner;
    /**
     * AdGage site, page and format ids for interstitial, roba and banner slots, all read from
     * resources at class load.
     */
    protected static final int ADGAGE_INTERSTITIAL_SITE_ID = FanscupApplication.getContext().getResources().getInteger(R.integer.adgage_interstitial_siteId);
    protected static final String ADGAGE_INTERSTITIAL_PAGE_ID = FanscupApplication.getContext().getResources().getString(R.string.adgage_interstitial_pageId);
    protected static final int ADGAGE_INTERSTITIAL_FORMAT_ID = FanscupApplication.getContext().getResources().getInteger(R.integer.adgage_interstitial_formatId);
    protected static final int ADGAGE_ROBA_SITE_ID = FanscupApplication.getContext().getResources().getInteger(R.integer.adgage_roba_siteId);
    protected static final String ADGAGE_ROBA_PAGE_ID = FanscupApplication.getContext().getResources().getString(R.string.adgage_roba_pageId);
    protected static final int ADGAGE_ROBA_FORMAT_ID = FanscupApplication.getContext().getResources().getInteger(R.integer.adgage_roba_formatId);
    protected static final int ADGAGE_BANNER_SITE_ID = FanscupApplication.getContext().getResources().getInteger(R.integer.adgage_banner_siteId);
    protected static final String ADGAGE_BANNER_PAGE_ID = FanscupApplication.getContext().getResources().getString(R.string.adgage_banner_pageId);
    protected static final int ADGAGE_BANNER_FORMAT_ID = FanscupApplication.getContext().getResources().getInteger(R.integer.adgage_banner_formatId);

    // Google Ads
    private AdView adView;
    /**
     * Built once per activity by the first Google banner init and then reused by later inits and
     * by refreshBanner, so its extras never change afterwards.
     */
    private AdRequest adRequest;

    /**
     * Chosen by GetConstantsListener; while null, initAdBanner falls through to AdMob.
     */
    private static AdServer bannerServer;

    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;

    /**
     * Container the banner is placed in. It is resolved once per activity in initAdBanner and
     * reused, so a later call with another layout id keeps the first container.
     */
    private LinearLayout adContainerView;

    /**
     * Starts as a dp value and is converted to pixels once in onCreate: with a display density of
     * 2.0, 46 becomes 92.
     */
    protected int tabsHeight = 46;
    protected float scaleTab = 1;

    /**
     * Loaded from assets in onCreate. fansicon draws the drawer icon glyphs, Roboto Medium the
     * drawer titles, and Roboto Condensed Regular the promotion code field.
     */
    private Typeface fansicon, fontRobotoCondensedBold, fontRobotoCondensedRegular, fontRobotoMedium;

    /**
     * Sets up the shared base layout; subclasses call this first and then place their own layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Uses the superclass call directly, because this class declares its own two-argument
        // setContentView. activity_main must contain background_layout and the three action
        // buttons found below.
        super.setContentView(R.layout.activity_main);

        if (fansicon == null) {
            fansicon = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
        }
        if (fontRobotoCondensedBold == null) {
            fontRobotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        }
        if (fontRobotoCondensedRegular == null) {
            fontRobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }
        if (fontRobotoMedium == null) {
            fontRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        }

        // Any non-zero resource value marks the app as ad-free.
        if (appFreeOrNot == 0) {
            THIS_APP_IS_AD_FREE = false;
        } else {
            THIS_APP_IS_AD_FREE = true;
        }

        // A saved-state bundle takes priority. Otherwise the session is read from shared
        // preferences only while getModified() is 0, and touch() follows that load.
        if (savedInstanceState != null) {
            session.restoreFromBundle(savedInstanceState);
        } else if (session.getModified() == 0) {
            session.restoreFromSharedPreferences(this);
            session.touch();
        }

        if (findViewById(R.id.globalProgressBar) != null) {
            findViewById(R.id.globalProgressBar).setVisibility(View.GONE);
        }
        // Boolean.FALSE is passed to the support method, which takes a Boolean object.
        setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

        // Must run before a subclass reads tabsHeight, which is in dp until this converts it.
        supportingDifferentDensityScreens();

        backgroundLayout = (FrameLayout) findViewById(R.id.background_layout);
        actionButton = (ActionButton) findViewById(R.id.action_button);
        actionButtoncamera = (ActionButton) findViewById(R.id.action_button_camera);
        actionButtonshouts = (ActionButton) findViewById(R.id.action_button_shouts);
        // Styles all three buttons and hides the secondary two, so only the main button is visible
        // at start.
        startFABS(actionButton, actionButtoncamera, actionButtonshouts);

        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (publishButtonsShowing) {
                    hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
                } else {
                    showFABS(actionButton, actionButtoncamera, actionButtonshouts);
                }
            }
        });

        // Opens a two-entry chooser; position 0 (camera) leads to upload mode 1 and position 1
        // (gallery) to mode 2, for real users only.
        actionButtoncamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
                trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/publishTabSelected/" + "publishPhoto");
                String[] list = {getString(R.string.image_from_camera), getString(R.string.image_from_gallery)};
                showMultimediaOptionsList(list, true);
            }
        });

        // On the shouts map screen the shout is sent through its fragment directly; from any other
        // screen the map opens with an extra asking it to show the publish form.
        actionButtonshouts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/publishTabSelected/" + "publishShout");
                hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
                if (FanscupActivity.this instanceof ShoutsMapActivity) {
                    ((ShoutsMapActivity) FanscupActivity.this).shoutsMapFragment.sendShout();
                } else {
                    Intent intent = new Intent(getBaseContext(), ShoutsMapActivity.class);
                    intent.putExtra("extraShowPublishShout", true);
                    startActivity(intent);
                }
            }
        });

        // Constants are fetched only from the first Home or WizardStart screen. The flag is
        // cleared first, so later screens skip the request. A site id of "-1" sends "fanscup" as
        // the app name instead.
        if (isFirstScreen && (getClass() == HomeActivity.class || getClass() == WizardStartActivity.class)) {
            isFirstScreen = false;
            String appName = FanscupApplication.getContext().getString(R.string.config_siteId);
            if (appName.equalsIgnoreCase("-1")) {
                appName = "fanscup";
            }
            GetConstants getConstants = new GetConstants(new GetConstantsListener(), appName);
            AsyncTaskHelper.startMyTask(getConstants);
        }

        // The phrase is requested only while none is stored and a token exists;
        // ViralizationListener stores it statically, so other screens reuse it.
        if (viralization == null) {
            String token = Session.getInstance().getToken(getBaseContext());
            if (token != null) {
                GetInteractionPhrase getInteractionPhrase = new GetInteractionPhrase(new ViralizationListener(), token);
                AsyncTaskHelper.startMyTask(getInteractionPhrase);
            }
        }

        // RevMob starts once per process; later activities reuse the static instance.
        if (revmob == null) {
            revmob = RevMob.start(this);
        }
    }

    /**
     * Collapses the publish menu: both secondary buttons hide, the main icon returns to "new", and
     * the backdrop goes. onBackPressed and the main button read publishButtonsShowing to choose
     * their branch.
     */
    private void hideFABS(ActionButton actionButton, ActionButton actionButtoncamera, ActionButton actionButtonshouts) {
        actionButtonshouts.hide();
        actionButtoncamera.hide();
        actionButton.setImageResource(R.drawable.ic_action_new);
        backgroundLayout.setVisibility(View.GONE);
        publishButtonsShowing = false;
    }

    /**
     * Expands the publish menu and swaps the main icon to "remove", so the same button acts as a
     * close control.
     */
    private void showFABS(ActionButton actionButton, ActionButton actionButtoncamera, ActionButton actionButtonshouts) {
        actionButtoncamera.show();
        actionButtonshouts.show();
        actionButton.setImageResource(R.drawable.ic_action_remove);
        backgroundLayout.setVisibility(View.VISIBLE);
        publishButtonsShowing = true;
    }

    /**
     * The main button takes the session header color; the other two are white and get a shadow
     * color. The secondary buttons are hidden here, and their hide animation is set only after
     * those first hide() calls.
     */
    private void startFABS(ActionButton actionButton, ActionButton actionButtoncamera, ActionButton actionButtonshouts) {
        actionButton.setButtonColor(session.getHeadersColor());
        actionButtoncamera.setButtonColor(getResources().getColor(R.color.white_white));
        actionButtonshouts.setButtonColor(getResources().getColor(R.color.white_white));

        actionButton.setShadowColor(getResources().getColor(R.color.black_black_alpha30));
        actionButtoncamera.setShadowColor(getResources().getColor(R.color.black_black_alpha30));
        actionButtonshouts.setShadowColor(getResources().getColor(R.color.black_black_alpha30));

        actionButton.setShadowRadius(5);
        actionButton.setShadowXOffset(0);
        actionButton.setShadowYOffset(3);

        actionButtoncamera.setShowAnimation(ActionButton.Animations.JUMP_FROM_DOWN);
        actionButtonshouts.setShowAnimation(ActionButton.Animations.JUMP_FROM_DOWN);
        actionButton.setShowAnimation(ActionButton.Animations.JUMP_FROM_DOWN);
        actionButton.setHideAnimation(ActionButton.Animations.JUMP_TO_DOWN);
        actionButton.playShowAnimation();

        actionButton.setImageResource(R.drawable.ic_action_new);
        actionButtoncamera.setImageResource(R.drawable.ic_camera_alt_grey600_24dp);
        actionButtonshouts.setImageResource(R.drawable.ic_bullhorn_grey600_36dp);

        actionButtoncamera.hide();
        actionButtonshouts.hide();

        actionButtoncamera.setHideAnimation(ActionButton.Animations.JUMP_TO_DOWN);
        actionButtonshouts.setHideAnimation(ActionButton.Animations.JUMP_TO_DOWN);
    }

    /**
     * Replaces the activity_main content set in onCreate with the given layout, then tints the
     * action bar with the session header color.
     */
    public void setContentView(int layoutResID, boolean showActionBarHomeAsBack) {
        super.setContentView(layoutResID);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(session.getHeadersColor()));
        if (showActionBarHomeAsBack) {
            showActionBarHomeAsBack();
        }
    }

    /**
     * Uses the toolbar, drawer and activity_content views from activity_main. initDrawer must run
     * before showActionBarMenuIcon, which needs mDrawerLayout. The given layout is inflated into
     * activity_content rather than replacing the window content.
     */
    protected void setContentViewWithNavigationDrawer(int layoutResId, boolean showActionBarHomeAsBack) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(R.string.app_name);
        mToolbar.setBackgroundColor(session.getHeadersColor());
        mToolbar.bringToFront();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initDrawer();
        if (showActionBarHomeAsBack) {
            showActionBarHomeAsBack();
        } else {
            showActionBarMenuIcon();
        }

        // Inflate the given layout into the activity content
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into the container, so the activity's own views sit
        // inside the drawer layout.
        ViewGroup parent = (ViewGroup) findViewById(R.id.activity_content);
        inflater.inflate(layoutResId, parent);
    }

    /**
     * On each return to the foreground this shows the first Home interstitial, advances the
     * viralization count, resumes the banner, reloads a missing profile and refreshes the drawer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        comScore.onEnterForeground();
        if (interstitialCount == 0 && getClass() == HomeActivity.class) {
            showInterstitial();
            interstitialCount++;
        }
        // Login, wizard, registration and init screens are excluded. The count rises while it is
        // at most viralization.times, and the message appears only when it equals times. With
        // times 3, resumes counted as 0, 1, 2 and 3 pass, the dialog shows at 3, and from 4 on
        // this block is skipped.
        if (viralization != null && viralization.enabled == 1 && viralizationCount <= viralization.times
                && !(this instanceof LoginActivity)
                && !(this instanceof WizardLoginActivity)
                && !(this instanceof WizardStartActivity)
                && !(this instanceof AddPlayersActivity)
                && !(this instanceof WizardAddPlayersActivity)
                && !(this instanceof WizardAddTeamsActivity)
                && !(this instanceof AddTeamsActivity)
                && !(this instanceof RegisterActivity)
                && !(this instanceof InitActivity)) {
            if (viralizationCount == viralization.times && showViralization) {
                showViralizationMessage();
            }
            viralizationCount++;
        }

        if (!THIS_APP_IS_AD_FREE && adView != null) {
            adView.resume();
        }
        // A missing profile triggers a fetch, a logged-in broadcast and RESULT_OK for the caller,
        // unless relogin has been stopped by invalidTokenGoToLogin.
        if ((session.getUserProfile() == null || session.getUserProfile().userName == null) && !stopGoingToReLogin) {
            getProfileData(new GetDataProfileListener());
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event-user-logged-in"));
            setResult(RESULT_OK);
        }
        // With a token and user id, the unread count is fetched first and GetNumMessageListener
        // rebuilds the drawer; without them the drawer is rebuilt at once with the count already
        // stored.
        if (mDrawerLayout != null) {
            setUserHeader();
            String token = session.getToken(getBaseContext());
            if (token == null) {
                initDrawer();
            } else {
                UserProfile userProfile = session.getUserProfile();
                if (userProfile == null) {
                    initDrawer();
                } else {
                    String userId = userProfile.userId;
                    if (userId == null) {
                        initDrawer();
                    } else {
                        GetNumMessageForUserFanscup getNumMessageForUserFanscup = new GetNumMessageForUserFanscup(new GetNumMessageListener(), token, userId);
                        AsyncTaskHelper.startMyTask(getNumMessageForUserFanscup);
                    }
                }
            }
        }
    }

    protected static boolean thisAppIsAdFree() {
        return THIS_APP_IS_AD_FREE;
    }

    /**
     * Tracks the screen by class name, except on the listed screens. Each tracked screen also
     * advances the interstitial counter.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!(this instanceof MatchActivity) &&
                !(this instanceof MultimediaDetailActivity) &&
                !(this instanceof ResultsActivity) &&
                !(this instanceof HomeActivity) &&
                !(this instanceof TeamPlayerProfileActivity) &&
                !(this instanceof TeamNewsActivity)) {
            trackActivityAsGoogleAnalyticsScreen();
        }
    }

    /**
     * Requests an interstitial every INTERSTITIAL_PAGES_STEPS counted actions. With steps 3,
     * counts 3, 6 and 9 trigger one. Each request clears countInterstitial, so counting pauses
     * until an ad callback enables it again. A steps value of 0 never triggers.
     */
    protected void interstitialCounter() {
        if (countInterstitial) {
            actionsForShowInterstitial++;
            if (INTERSTITIAL_PAGES_STEPS > 0 && actionsForShowInterstitial > 0 && actionsForShowInterstitial % INTERSTITIAL_PAGES_STEPS == 0) {
                showInterstitial();
            }
        }
    }

    /**
     * Pauses the banner, drops the login dialog, saves the session and turns off the exit
     * transition.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!THIS_APP_IS_AD_FREE && adView != null) {
            adView.pause();
        }
        if (loginDialog != null) {
            loginDialog.dismiss();
            loginDialog = null;
        }
        // Saving on every pause keeps the stored session current when the process ends while in
        // the background.
        getSession().saveToSharedPreferences(this);
        // Disable the transition
        overridePendingTransition(0, 0);
        comScore.onExitForeground();
    }

    /**
     * Back first collapses the publish menu, then closes an open drawer, and only then leaves the
     * screen.
     */
    public void onBackPressed() {
        if (publishButtonsShowing) {
            hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ad views are released only when ads are enabled, since otherwise none are created.
     */
    @Override
    protected void onDestroy() {
        if (!THIS_APP_IS_AD_FREE) {
            if (adView != null) {
                adView.destroy();
            }
            if (adGageBanner != null) {
                adGageBanner.onDestroy();
            }
        }
        super.onDestroy();
    }

    /**
     * A logout result from any screen started with REQUEST_LOGOUT is passed on through
     * logoutShowWizard. CODE_ONLY_HOME is passed on and the screen finished until the task root is
     * reached. With Home, then A, then B, choosing Home in B finishes B, then A, and leaves Home.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGOUT && resultCode == CODE_LOGOUT) {
            logoutShowWizard();
        } else if (resultCode == CODE_ONLY_HOME && !isTaskRoot()) {
            setResult(CODE_ONLY_HOME);
            finish();
        }
    }

    /**
     * Home pops one fragment if the back stack has any, otherwise finishes. Upload entries map
     * take photo, pick photo, take video and pick video to modes 1, 2, 3 and 4; non-real users get
     * the login dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                goBack();
            } else {
                finish();
            }
        } else if (itemId == R.id.take_photo) {
            if (session.isRealUserLoggedIn()) {
                startUploadActivity(1);
            } else {
                showLoginDialog();
            }
        } else if (itemId == R.id.pick_photo) {
            if (session.isRealUserLoggedIn()) {
                startUploadActivity(2);
            } else {
                showLoginDialog();
            }
        } else if (itemId == R.id.take_video) {
            if (session.isRealUserLoggedIn()) {
                startUploadActivity(3);
            } else {
                showLoginDialog();
            }
        } else if (itemId == R.id.pick_video) {
            if (session.isRealUserLoggedIn()) {
                startUploadActivity(4);
            } else {
                showLoginDialog();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns true only for the four handled actions, and only when a fragment is given. Scroll
     * tracking requires a current site id and also advances the interstitial counter through the
     * tracking override.
     */
    @Override
    public boolean onFragmentAction(FanscupFragment fragment, int action) {
        boolean handled = false;
        if (fragment != null) {
            switch (action) {
                case FanscupFragment.ACTION_COMMENT_INSERTING:
                    showActionProgressDialog(null);
                    handled = true;
                    break;
                case FanscupFragment.ACTION_COMMENT_INSERTED:
                    hideActionProgressDialog();
                    handled = true;
                    break;
                case FanscupFragment.ACTION_LOGIN:
                    showLoginDialog();
                    handled = true;
                    break;
                case FanscupFragment.ACTION_SCROLL:
                    String siteId = getSession().getCurrentSiteId();
                    if (siteId != null) {
                        trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName());
                    }
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onBitmapCacheDirCleanFinished(int filesDeleted) {
        Log.i("FanscupActivity", filesDeleted + " bitmap files removed from cache");
    }

    /**
     * Attaches the hamburger toggle; mDrawerLayout and mToolbar must already be set.
     */
    private void showActionBarMenuIcon() {
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Shows the home icon as an up arrow; onOptionsItemSelected handles its android.R.id.home
     * clicks.
     */
    protected void showActionBarHomeAsBack() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The dialog cannot be cancelled. The time is saved when the user cancels or shares; pressing
     * share with a null URL does nothing and saves nothing.
     */
    private void showViralizationMessage() {
        new AlertDialog.Builder(this)
                .setMessage(viralization.phrase)
                .setCancelable(false)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (viralization.url != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, viralization.url);
                            startActivity(shareIntent);
                            saveViralizationMessageToSharedPreferences();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveViralizationMessageToSharedPreferences();
                    }
                })
                .show();
    }

    /**
     * Stores the current time under "Last viralizator time" in PreferencesForDialogs; commit
     * writes synchronously.
     */
    private void saveViralizationMessageToSharedPreferences() {
        long now = System.currentTimeMillis();
        SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
        settings.edit().putLong("Last viralizator time", now).commit();
    }

    private void showNewAppVersionAvailable() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.new_version_available))
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = getApplicationContext().getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + "id=" + packageName));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * True only when an active network reports connected and a ping succeeds. The ping blocks, so
     * this must run off the UI thread, which OnlineCheck does.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //if we have online connectivity
        return netInfo != null && netInfo.isConnected()? executeCommand() : false;
    }

    /** Runs the blocking isOnline in the background; onPostExecute gets its answer on the UI thread. */
    protected abstract class OnlineCheck extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return isOnline();
        }
    }

    /**
     * Runs one ping to the configured host and waits for it to exit. Exit code 0 means a reply
     * came back; any other code, an interruption or an IO error gives false.
     */
    private boolean executeCommand() {
        boolean pingOk = false;

        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + getString(R.string.config_ping_host));
            int mExitValue = mIpAddrProcess.waitFor();
            Log.d("FanscupActivity", "PING: mExitValue " + Integer.toString(mExitValue));

            if (mExitValue == 0) {
                pingOk = true;
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            Log.d("FanscupActivity", "PING: Exception:" + ignore.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FanscupActivity", "PING: Exception:" + e.toString());
        }

        return pingOk;
    }

    /**
     * Subclasses reach the shared session through this accessor.
     */
    protected Session getSession() {
        return session;
    }

    /**
     * Interstitials never show on init or wizard screens. Before the constants load, the attempt
     * is only recorded so GetConstantsListener can replay it. Afterwards the attempt flag and
     * countInterstitial are cleared even in ad-free builds, which then show nothing.
     */
    protected void showInterstitial() {
        if (!(this instanceof InitActivity) &&
                !(this instanceof WizardAddPlayersActivity) &&
                !(this instanceof WizardFavoriteTeam) &&
                !(this instanceof WizardStartActivity) &&
                !(this instanceof WizardAddTeamsActivity) &&
                !(this instanceof WizardLoginActivity)) {

            triedToLoadInterstitial = true;
            if (INTERSTITIAL_API_LOADED) {
                triedToLoadInterstitial = false;
                countInterstitial = false;
                if (!THIS_APP_IS_AD_FREE) {
                    if (interstitialServer == AdServer.ADMOB) {
                        showInterstitialAdMob();
                    } else if (interstitialServer == AdServer.MOBILECORE) {
                        showInterstitialMobileCore();
                    } else if (interstitialServer == AdServer.REVMOB) {
                        showInterstitialRevMob();
                    } else if (interstitialServer == AdServer.ADGAGE) {
                        showInterstitialAdGage();
                    } else if (interstitialServer == AdServer.DFP) {
                        showInterstitialDFP();
                    }
                }
            }
        }
    }

    /**
     * The InterstitialAd is created once per activity, and its unit id is set only on creation, so
     * later loads reuse that first id. The ad is shown from onAdLoaded in
     * GoogleInterstitialAdsDelegate.
     */
    private void showInterstitialDFP() {
        if (googleInterstitial == null) {
            googleInterstitial = new InterstitialAd(this);
            googleInterstitial.setAdUnitId(INTERSTITIAL_DFP_ID);
            googleInterstitial.setAdListener(new GoogleInterstitialAdsDelegate());
        }
        Bundle bundle = new Bundle();
        bundle.putString(CUSTOM_TARGETING_TEAM_KEY, CUSTOM_TARGETING_TEAM_VALUE);
        AdMobExtras extras = new AdMobExtras(bundle);
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtras(extras)
                .build();
        googleInterstitial.loadAd(adRequest);
    }

    /**
     * Same flow as the DFP variant with the mediation unit id; the team targeting pair goes in as
     * AdMob extras.
     */
    private void showInterstitialAdMob() {
        if (googleInterstitial == null) {
            googleInterstitial = new InterstitialAd(this);
            googleInterstitial.setAdUnitId(INTERSTITIAL_MEDIATION_ID);
            googleInterstitial.setAdListener(new GoogleInterstitialAdsDelegate());
        }
        Bundle bundle = new Bundle();
        bundle.putString(CUSTOM_TARGETING_TEAM_KEY, CUSTOM_TARGETING_TEAM_VALUE);
        AdMobExtras extras = new AdMobExtras(bundle);
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtras(extras)
                .build();
        googleInterstitial.loadAd(adRequest);
    }

    /**
     * Creates the AdGage interstitial once per activity and attaches location updates. Both load
     * outcomes enable counting again.
     */
    private void showInterstitialAdGage() {
        if (adGageInterstitial == null) {
            adGageInterstitial = new SASInterstitialView(this);
        }
        setLocationListener(adGageInterstitial);
        adGageInterstitial.loadAd(ADGAGE_INTERSTITIAL_SITE_ID, ADGAGE_INTERSTITIAL_PAGE_ID, ADGAGE_INTERSTITIAL_FORMAT_ID, true, "", new SASAdView.AdResponseHandler() {

            @Override
            public void adLoadingCompleted(SASAdElement sasAdElement) {
                Log.i("[AdGageInterstitial]", "adLoadingCompleted");
                countInterstitial = true;
            }

            @Override
            public void adLoadingFailed(Exception e) {
                Log.i("[AdGageInterstitial]", "adLoadingFailed");
                countInterstitial = true;
            }
        });
    }

    /**
     * RevMob shows full screen by itself; RevMobInterstitialAdsDelegate enables counting again.
     */
    private void showInterstitialRevMob() {
        revmob.showFullscreen(this, INTERSTITIAL_REVMOB_ID, new RevMobInterstitialAdsDelegate());
    }

    /**
     * Counting resumes only when MobileCore reports back, no connection or quit; other responses
     * leave it paused.
     */
    private void showInterstitialMobileCore() {
        MobileCore.showInterstitial(FanscupActivity.this, new CallbackResponse() {
            @Override
            public void onConfirmation(CallbackResponse.TYPE response) {
                if (response == CallbackResponse.TYPE.INTERSTITIAL_BACK || response == CallbackResponse.TYPE.INTERSTITIAL_NO_CONNECTION ||
                        response == CallbackResponse.TYPE.INTERSTITIAL_QUIT) {
                    countInterstitial = true;
                }
            }
        });
    }

    /**
     * Shows the interstitial as soon as it loads. A load failure or the ad closing enables
     * counting again.
     */
    protected class GoogleInterstitialAdsDelegate extends AdListener {

        @Override
        public void onAdLoaded() {
            Log.d("Google Interstitial", "onAdLoaded");
            googleInterstitial.show();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("Google Interstitial", "onAdFailedToLoad with error code: " + errorCode);
            countInterstitial = true;
            // Ad failed to load
        }

        @Override
        public void onAdOpened() {
            Log.d("Google Interstitial", "onAdOpened");
        }

        @Override
        public void onAdClosed() {
            Log.d("Google Interstitial", "onAdClosed");
            //Ad finished and closed
            countInterstitial = true;
        }

        @Override
        public void onAdLeftApplication() {
            Log.d("Google Interstitial", "onAdLeftApplication");
        }
    }

    /**
     * Serves both AdMob and DFP banners, since both use adView, so a load always reorders the
     * layout as ADMOB.
     */
    protected class GoogleBannerAdsDelegate extends AdListener {
        private String LOG_TAG;
        public GoogleBannerAdsDelegate(String LOG_TAG){
            this.LOG_TAG = LOG_TAG;
        }
        @Override
        public void onAdLoaded() {
            Log.d(LOG_TAG, "onAdLoaded");
            layoutsReorderOnAdShown(AdServer.ADMOB);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(LOG_TAG, "onAdFailedToLoad with error code: " + errorCode);
            layoutsReorderOnAdFailed();
        }

        @Override
        public void onAdOpened() {
            Log.d(LOG_TAG, "onAdOpened");
        }

        @Override
        public void onAdClosed() {
            Log.d(LOG_TAG, "onAdClosed");
        }

        @Override
        public void onAdLeftApplication() {
            Log.d(LOG_TAG, "onAdLeftApplication");
        }
    }

    /**
     * Only dismissal and a click enable counting again; the other callbacks just log.
     */
    protected class RevMobInterstitialAdsDelegate extends RevMobAdsListener {

        @Override
        public void onRevMobSessionIsStarted() {
            Log.i("[RevMobInterstitial]", "RevMob session is started");
        }

        @Override
        public void onRevMobSessionNotStarted(String message) {
            Log.i("[RevMobInterstitial]", "RevMob session failed to start");
        }

        @Override
        public void onRevMobAdDisplayed() {
            Log.i("[RevMobInterstitial]", "onAdDisplayed");
        }

        @Override
        public void onRevMobAdReceived() {
            Log.i("[RevMobInterstitial]", "onAdReceived");
        }

        @Override
        public void onRevMobAdNotReceived(String message) {
            Log.i("[RevMobInterstitial]", "onAdNotReceived");
        }

        @Override
        public void onRevMobAdDismissed() {
            Log.i("[RevMobInterstitial]", "onAdDismissed");
            countInterstitial = true;
        }

        @Override
        public void onRevMobAdClicked() {
            Log.i("[RevMobInterstitial]", "onAdClicked");
            countInterstitial = true;
        }
    }

    /**
     * When an ad is received, the banner goes into the container on the UI thread; when displayed,
     * the layout is reordered. When no ad comes or the ad is dismissed, the container is hidden.
     */
    protected class RevMobBannerAdsDelegate extends RevMobAdsListener {

        @Override
        public void onRevMobSessionIsStarted() {
            Log.i("[RevMobBanner]", "RevMob session is started");
        }

        @Override
        public void onRevMobSessionNotStarted(String message) {
            Log.i("[RevMobBanner]", "RevMob session failed to start");
        }

        @Override
        public void onRevMobAdDisplayed() {
            Log.i("[RevMobBanner]", "onAdDisplayed");
            layoutsReorderOnAdShown(AdServer.REVMOB);
        }

        @Override
        public void onRevMobAdReceived() {
            Log.i("[RevMobBanner]", "onAdReceived");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainerView.setVisibility(View.VISIBLE);
                    adContainerView.removeAllViews();
                    adContainerView.addView(revMobBanner);
                }
            });
        }

        @Override
        public void onRevMobAdNotReceived(String message) {
            Log.i("[RevMobBanner]", "onAdNotReceived");
            layoutsReorderOnAdFailed();
        }

        @Override
        public void onRevMobAdDismissed() {
            Log.i("[RevMobBanner]", "onAdDismissed");
            layoutsReorderOnAdFailed();
        }

        @Override
        public void onRevMobAdClicked() {
            Log.i("[RevMobBanner]", "onAdClicked");
        }
    }

    /**
     * Reorders the layout to show the AdGage banner on success and hides the container on failure.
     */
    protected class AdGageBannerAdsDelegate implements SASAdView.AdResponseHandler {

        @Override
        public void adLoadingCompleted(SASAdElement SasAdElement) {
            Log.i("[AdGageBanner]", "adLoadingCompleted");
            layoutsReorderOnAdShown(AdServer.ADGAGE);
        }

        @Override
        public void adLoadingFailed(Exception e) {
            Log.i("[AdGageBanner]", "adLoadingFailed");
            layoutsReorderOnAdFailed();
        }
    }

    /**
     * Feeds network-provider locations to the ad view. Updates start when the view reports state
     * type 0 and stop on type 2, with a 10000 ms minimum interval and 0 m minimum distance. The
     * listener is final so the state callback can remove the same instance.
     */
    protected void setLocationListener(final SASAdView adView) {
        final LocationListener mLocationListener;
        final LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                adView.setLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        adView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
            @Override
            public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
                if (stateChangeEvent.getType() == 0) {
                    // start listening to location
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, mLocationListener);
                } else if (stateChangeEvent.getType() == 2) {
                    // stop listening to location
                    mLocationManager.removeUpdates(mLocationListener);
                }
            }
        });
    }

    /**
     * Only one login dialog shows at a time: a visible one makes this return, and a stale one is
     * replaced. Login opens LoginActivity with the menu-login extra.
     */
    protected void showLoginDialog() {
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                return;
            } else {
                loginDialog = null;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_required);
        builder.setMessage(R.string.login_required_msg);
        builder.setNegativeButton(R.string.close, null);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.putExtra("Extra login from menu", true);
                startActivity(intent);
            }
        });
        loginDialog = builder.create();
        loginDialog.show();
    }

    /**
     * Same single-instance rule as the login dialog; OK only closes it.
     */
    protected void showParticipationDialog() {
        if (participateDialog != null) {
            if (participateDialog.isShowing()) {
                return;
            } else {
                participateDialog = null;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.participate_in_your_team);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        participateDialog = builder.create();
        participateDialog.show();
    }

    /**
     * Pops a single fragment from the support back stack.
     */
    protected void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * Builds a tracking path while handling the choice. For a photo at position 1 with a real user
     * it becomes package/publishTabSelected/isPhoto/MODE_IMAGE_STORED/RealUser and upload mode 2
     * starts. Video positions 0 and 1 lead to modes 3 and 4. Non-real users get the login dialog
     * instead, and the path is tracked in every case.
     */
    private void showMultimediaOptionsList(final String[] list, final boolean isPhoto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View convertView = inflater.inflate(R.layout.add_multimedia_list, null);
        builder.setView(convertView);
        builder.setTitle(getString(R.string.upload));
        builder.setInverseBackgroundForced(true);
        final AlertDialog alertDialog = builder.create();
        ListView lv = (ListView) convertView.findViewById(R.id.list_multimedia);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                String page = getPackageName() + "/publishTabSelected/";
                if (isPhoto) {
                    page += "isPhoto/";
                    if (position == 0) {
                        page += "MODE_IMAGE_CAPTURE/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(1);
                        }

                    }
                    if (position == 1) {
                        page += "MODE_IMAGE_STORED/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(2);
                        }

                    }
                } else {
                    page += "isVideo/";
                    if (position == 0) {
                        page += "MODE_IMAGE_CAPTURE/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(3);
                        }

                    }
                    if (position == 1) {
                        page += "MODE_IMAGE_STORED/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(4);
                        }

                    }
                }
                trackActivityAsGoogleAnalyticsScreen(page);
                alertDialog.dismiss();
            }

        });
        alertDialog.show();
    }

    /**
     * Does nothing unless the token is non-empty, is not "dummyToken", and a username exists; in
     * that case the listener is never called.
     */
    protected void getProfileData(Method.OnMethodResponseListener listener) {
        String token = session.getToken(getBaseContext());
        String username = session.getUsername();
        if (token != null && token.length() > 0 && !token.equals("dummyToken") && username != null) {
            GetDataProfile getDataProfile = new GetDataProfile(listener, token, username);
            AsyncTaskHelper.startMyTask(getDataProfile);
        }
    }

    /**
     * Closes any active Facebook session and clears its token, so the next login starts fresh.
     */
    protected void closeFacebookSession() {
        com.facebook.Session fbSession = com.facebook.Session.getActiveSession();
        if (fbSession != null) {
            fbSession.closeAndClearTokenInformation();
        }
    }

    /**
     * Tracks under package/ClassName.
     */
    protected void trackActivityAsGoogleAnalyticsScreen() {
        String screen = getPackageName() + "/" + getClass().getSimpleName();
        trackActivityAsGoogleAnalyticsScreen(screen);
    }

    /**
     * Every tracked screen, from any path, passes through here and advances the interstitial
     * counter.
     */
    @Override
    protected void trackActivityAsGoogleAnalyticsScreen(String page) {
        super.trackActivityAsGoogleAnalyticsScreen(page);
        interstitialCounter();
    }

    /**
     * The mode (1 to 4) tells UploadActivity what to capture or pick; REQUEST_LOGOUT lets it
     * return a logout result.
     */
    protected void startUploadActivity(int mode) {
        Intent intent = new Intent(this, UploadActivity.class);
        intent.putExtra("mode", mode);
        startActivityForResult(intent, REQUEST_LOGOUT);
    }

    // Shows the "no content" message if the current layout has one
    protected void showNoContentTextView() {
        // Nothing happens when the current layout has no textViewNoContent.
        TextView textViewNoContent = (TextView) findViewById(R.id.textViewNoContent);
        if (textViewNoContent != null) {
            textViewNoContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts tabsHeight from dp to pixels by the display density and keeps that density in
     * scaleTab; an instance runs this once, in onCreate.
     */
    private void supportingDifferentDensityScreens() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.scaleTab = metrics.density;
        tabsHeight = (int) (tabsHeight * this.scaleTab);
    }

    /**
     * Opens login at most once per process, because the static flag stays set; the flag also stops
     * onResume from refetching the profile.
     */
    public void invalidTokenGoToLogin() {
        if (!stopGoingToReLogin) {
            stopGoingToReLogin = true;
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("Extra from external Log out", true);
            startActivity(i);
        }
    }

    /**
     * Finishes with CODE_LOGOUT so each screen below does the same through onActivityResult until
     * the stack unwinds.
     */
    protected void logoutShowWizard() {
        setResult(CODE_LOGOUT);
        finish();
    }

    /**
     * setBackground exists only from Jelly Bean, so older versions use the deprecated call.
     */
    protected void setButtonBackground(View view, int resource) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(getResources().getDrawable(resource));
        } else {
            view.setBackground(getResources().getDrawable(resource));
        }
    }

    /**
     * Rebuilds the drawer menu for the session state; the click handler relies on this order. Real
     * users get ten items: my team, feed, teams, players, my profile, notifications, shouts map,
     * rasca y gana, share and logout. Other users without a default team get complete profile
     * first and no my profile. Those with a default team get login first and neither my profile
     * nor logout (nine items).
     */
    @SuppressWarnings("deprecation")
    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        final ListView menuList = (ListView) findViewById(R.id.left_drawer);

        MenuActionAdapter adapterActions = new MenuActionAdapter(this);
        adapterActions.clear();

        // Both branches list the items in the same order apart from the first entry and the logout
        // rule, so the three switch blocks below can map positions directly.
        if (!session.hasDefaultTeam()) {
            if (!session.isRealUserLoggedIn()) {
                adapterActions.add(new MenuItemFanscup("\uE851", getString(R.string.wizard_complete_profile_lowercase)));
            }
            adapterActions.add(new MenuItemFanscup("\uE82A", getString(R.string.my_team)));
            adapterActions.add(new MenuItemFanscup("\uE855", getString(R.string.feed)));
            adapterActions.add(new MenuItemFanscup("\uE864", getString(R.string.teams)));
            adapterActions.add(new MenuItemFanscup("\uE862", getString(R.string.players)));
            if (session.isRealUserLoggedIn()) {
                adapterActions.add(new MenuItemFanscup("\uE851", getString(R.string.my_profile)));
            }
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.notifications)));
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.shouts_map)));
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.rasca_y_gana)));
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.share_this_app)));
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.logout)));

        } else {
            if (!session.isRealUserLoggedIn()) {
                adapterActions.add(new MenuItemFanscup("\uE851", getString(R.string.login)));
            }
            adapterActions.add(new MenuItemFanscup("\uE82A", getString(R.string.my_team)));
            adapterActions.add(new MenuItemFanscup("\uE855", getString(R.string.feed)));
            adapterActions.add(new MenuItemFanscup("\uE864", getString(R.string.teams)));
            adapterActions.add(new MenuItemFanscup("\uE862", getString(R.string.players)));
            if (session.isRealUserLoggedIn()) {
                adapterActions.add(new MenuItemFanscup("\uE851", getString(R.string.my_profile)));
            }
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.notifications)));
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.shouts_map)));
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.rasca_y_gana)));
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.share_this_app)));
            if (session.isRealUserLoggedIn()) {
                adapterActions.add(new MenuItemFanscup(null, getString(R.string.logout)));
            }
        }

        menuList.setAdapter(adapterActions);
        // Positions are matched against the lists built above, so adding or moving an item
        // requires changing the matching switch as well.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Real users have no leading login or register entry, so My Team sits at position
                // 0.
                if (session.isRealUserLoggedIn()) {
                    switch (position) {
                        case 0:
                            checkIfCloseDrawerAndStartActivity(HomeActivity.class, null);
                            break;
                        case 1:
                            checkIfCloseDrawerAndStartActivity(WhatIFollowActivity.class, null);
                            break;
                        case 2:
                            checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, true);
                            break;
                        case 3:
                            checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, false);
                            break;
                        case 4:
                            checkIfCloseDrawerAndStartActivity(ProfileActivity.class, null);
                            break;
                        case 5:
                            checkIfCloseDrawerAndStartActivity(NotificationsTeamsActivity.class, null);
                            break;
                        case 6:
                            checkIfCloseDrawerAndStartActivity(ShoutsMapActivity.class, null);
                            break;
                        // Members who already entered a code see the already-participated dialog
                        // instead of the code entry.
                        case 7:
                            mDrawerLayout.closeDrawers();
                            if (!hasRascado) {
                                showRascaYGanaDialog();
                            } else {
                                showNotPromotionDialog();
                            }
                            break;
                        // Shares the viralization URL when one is enabled and set, otherwise the
                        // Play Store page for this package.
                        case 8:
                            mDrawerLayout.closeDrawers();
                            String packageName = getApplicationContext().getPackageName();
                            String url = "https://play.google.com/store/apps/details?id=" + packageName;
                            if (viralization != null && viralization.enabled == 1 && viralization.url != null) {
                                url = viralization.url;
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            startActivityForResult(shareIntent, REQUEST_LOGOUT);
                            break;
                        // Sets the favorite-team question for the next start, stores it, then logs
                        // out.
                        case 9:
                            mDrawerLayout.closeDrawers();
                            askForFavoriteTeam = true;
                            SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
                            settings.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
                            onLogout();
                            break;
                        default:
                            break;
                    }
                } else if (session.hasDefaultTeam() && !session.isRealUserLoggedIn()) {
                    switch (position) {
                        case 0:
                            checkIfCloseDrawerAndStartActivity(LoginActivity.class, true);
                            break;
                        case 1:
                            checkIfCloseDrawerAndStartActivity(HomeActivity.class, null);
                            break;
                        case 2:
                            checkIfCloseDrawerAndStartActivity(WhatIFollowActivity.class, null);
                            break;
                        case 3:
                            checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, true);
                            break;
                        case 4:
                            checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, false);
                            break;
                        case 5:
                            checkIfCloseDrawerAndStartActivity(NotificationsTeamsActivity.class, null);
                            break;
                        case 6:
                            checkIfCloseDrawerAndStartActivity(ShoutsMapActivity.class, null);
                            break;
                        case 7:
                            mDrawerLayout.closeDrawers();
                            if (!hasRascado) {
                                showRascaYGanaDialog();
                            } else {
                                showNotPromotionDialog();
                            }
                            break;
                        case 8:
                            mDrawerLayout.closeDrawers();
                            String packageName = getApplicationContext().getPackageName();
                            String url = "https://play.google.com/store/apps/details?id=" + packageName;
                            if (viralization != null && viralization.enabled == 1 && viralization.url != null) {
                                url = viralization.url;
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            startActivityForResult(shareIntent, REQUEST_LOGOUT);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Remaining case, users who are not real users and have no default team:
                    // position 0 opens registration with extra false.
                    switch (position) {
                        case 0:
                            checkIfCloseDrawerAndStartActivity(RegisterActivity.class, false);
                            break;
                        case 1:
                            checkIfCloseDrawerAndStartActivity(HomeActivity.class, null);
                            break;
                        case 2:
                            checkIfCloseDrawerAndStartActivity(WhatIFollowActivity.class, null);
                            break;
                        case 3:
                            checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, true);
                            break;
                        case 4:
                            checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, false);
                            break;
                        case 5:
                            checkIfCloseDrawerAndStartActivity(NotificationsTeamsActivity.class, null);
                            break;
                        case 6:
                            checkIfCloseDrawerAndStartActivity(ShoutsMapActivity.class, null);
                            break;
                        case 7:
                            mDrawerLayout.closeDrawers();
                            if (!hasRascado) {
                                showRascaYGanaDialog();
                            } else {
                                showNotPromotionDialog();
                            }
                            break;
                        case 8:
                            mDrawerLayout.closeDrawers();
                            String packageName = getApplicationContext().getPackageName();
                            String url = "https://play.google.com/store/apps/details?id=" + packageName;
                            if (viralization != null && viralization.enabled == 1 && viralization.url != null) {
                                url = viralization.url;
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            startActivityForResult(shareIntent, REQUEST_LOGOUT);
                            break;
                        case 9:
                            mDrawerLayout.closeDrawers();
                            askForFavoriteTeam = true;
                            SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
                            settings.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
                            onLogout();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Going Home from a non-root screen finishes this activity with CODE_ONLY_HOME, so each caller
     * unwinds to the existing Home via onActivityResult and no new Home is started.
     */
    private void checkIfCloseDrawerAndStartActivity(Class<?> activityClass, Boolean extra) {
        // Non-root screens return to Home by unwinding rather than starting a new Home.
        if (activityClass == HomeActivity.class && !isTaskRoot()) {
            setResult(CODE_ONLY_HOME);
            finish();
            return;
        }
        // For the team and player list screens, the extra must match the current mode before this
        // returns without opening anything. Any other screen returns only when it is already the
        // target class. Both early returns leave the drawer open.
        if (activityClass == TeamPlayerListsActivity.class && this instanceof TeamPlayerListsActivity) {
            boolean isTeamActivity = ((TeamPlayerListsActivity) this).isTeam;
            if ((isTeamActivity && extra) || (!isTeamActivity && !extra)) {
                return;
            }
        } else {
            if (this.getClass() == activityClass) {
                return;
            }
        }
        mDrawerLayout.closeDrawers();
        startActivity(activityClass, extra);
    }

    /**
     * False when this screen has no drawer.
     */
    protected boolean isDrawerOpen() {
        return mDrawerLayout == null ? false : mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Colors the header and, outside phantom sessions, fills the name and avatar from the cached
     * profile, or fetches the profile when it lacks a user name.
     */
    private void setUserHeader() {
        FrameLayout backgroundHeaderLayout = (FrameLayout) findViewById(R.id.layoutHeader);
        backgroundHeaderLayout.setBackgroundColor(session.getHeadersColor());
        if (!session.isPhantomSession()) {
            profile = session.getUserProfile();
            if (profile != null && profile.userName != null)  {
                setHeaderName();
                setHeaderAvatar();
            } else {
                getProfileData(new GetDataProfileListener());
            }
        }
    }

    /**
     * Ignores responses after the activity starts finishing or with a status other than 200.
     * Otherwise it stores the avatar and profile in the session and refreshes the header only when
     * a drawer exists.
     */
    private class GetDataProfileListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            if (!isFinishing() && ResponseParser.getStatusCode(response) == 200) {
                profile = ResponseParser.getUserProfileOrToastError(getBaseContext(), response);
                session.setUserAvatar(profile.userPathPhoto);
                session.setUserProfile(profile);
                if (mDrawerLayout != null) {
                    setHeaderName();
                    setHeaderAvatar();
                }
            }
        }
    }

    /**
     * The subtitle joins real name and surname with a space; string concatenation writes a null
     * part as "null".
     */
    private void setHeaderName() {
        if (!session.isPhantomSession()) {
            TextView textViewTitle = (TextView) findViewById(R.id.textViewSlidingMenuHeaderTitle);
            textViewTitle.setText(profile.userName);

            TextView textViewSubTitle = (TextView) findViewById(R.id.textViewSlidingMenuHeaderSubTitle);
            String name = profile.userRealName + " " + profile.userRealSurname;
            textViewSubTitle.setText(name);
            textViewSubTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the default image first, then loads the avatar only when it is not empty and not the
     * text "null"; errors and loading also show the default.
     */
    private void setHeaderAvatar() {
        RoundedImageView headerUserAvatar = (RoundedImageView) findViewById(R.id.imageViewSlidingMenuHeaderAvatar);
        headerUserAvatar.setImageResource(R.drawable.user);

        String avatar = session.getUserAvatar();
        if (avatar != null && !avatar.equalsIgnoreCase("") && !avatar.equalsIgnoreCase("null")) {
            Picasso.with(getBaseContext())
                    .load(avatar)
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user)
                    .into(headerUserAvatar);
        }
    }

    /**
     * Every target starts with REQUEST_LOGOUT. ProfileActivity receives an array of user id, photo
     * path, user name and full name, plus the photo as PNG bytes when one is cached, and messages
     * are marked read. List, register, search and login screens receive the Boolean extra.
     */
    protected void startActivity(Class<?> activityClass, Boolean extra) {
        Intent intent = new Intent(this, activityClass);
        if (activityClass == ProfileActivity.class) {
            intent.putExtra("profileType", ProfileActivity.Type.OWN.getValue());
            String[] data = new String[4];
            UserProfile profile = session.getUserProfile();
            data[0] = profile.userId;
            data[1] = profile.userPathPhoto;
            data[2] = profile.userName;
            data[3] = profile.userRealName + " " + profile.userRealSurname;
            intent.putExtra("profileData", data);
            Bitmap photo = session.getUserProfile().userPhoto;
            if (photo != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG compression is lossless and ignores the quality value of 100.
                photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                intent.putExtra("profilePicture", byteArray);
            }
            // Marks messages read with no listener, so the result is not handled here.
            SetMessageReadFanscup setMessageReadFanscup = new SetMessageReadFanscup(null, session.getToken(this), profile.userId);
            AsyncTaskHelper.startMyTask(setMessageReadFanscup);
        } else if (activityClass == TeamPlayerListsActivity.class) {
            intent.putExtra("Extra to check if it is team or player activity", extra);
        } else if (activityClass == RegisterActivity.class) {
            intent.putExtra("Extra continue", extra);
        } else if (activityClass == SearchTeamPlayersActivity.class) {
            intent.putExtra("Extra to check if it is team or player activity", extra);
        } else if (activityClass == LoginActivity.class) {
            intent.putExtra("Extra login from menu", extra);
        }
        startActivityForResult(intent, REQUEST_LOGOUT);
    }

    /**
     * Broadcasts the logout, notifies the server when a token exists (read before session.logout),
     * logs out locally and closes Facebook. It then restarts at the wizard when no default team
     * remains or at init otherwise, and finishes with CODE_LOGOUT.
     */
    @SuppressLint("InlinedApi")
    private void onLogout() {
        LocalBroadcastManager.getInstance(FanscupActivity.this).sendBroadcast(new Intent("event-user-logged-out"));
        String token = session.getToken(getBaseContext());
        if (token != null) {
            Logout logout = new Logout(null, token);
            AsyncTaskHelper.startMyTask(logout);
        }
        session.logout(getBaseContext());
        closeFacebookSession();

        Intent intent;
        if (!session.hasDefaultTeam()) {
            intent = new Intent(this, WizardStartActivity.class);
        } else {
            intent = new Intent(this, InitActivity.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);
        setResult(CODE_LOGOUT);
        finish();
    }

    /**
     * Tells a user who already took part about the next promotion. With the current month 12 and
     * two-digit year 7, monthInt is 12, generateMonthAndYear receives (13, 7) and returns "0108",
     * and the switch picks january. The message ends with that code and "FANS" in bold.
     */
    private void showNotPromotionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setTitle(R.string.already_participate);
        String message = getString(R.string.already_participate_message);
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months run from 0, so 1 is added to get 1 to 12; the year keeps its last two
        // digits.
        int monthInt = cal.get(Calendar.MONTH) + 1;
        int yearInt = cal.get(Calendar.YEAR) % 100;
        String monthyear = generateMonthAndYear((monthInt + 1), yearInt);
        String namemonth;
        // Each case names the month after monthInt, so 12 maps to january and 1 to february.
        switch (monthInt) {
            case 12:
                namemonth = getString(R.string.january);
                break;
            case 1:
                namemonth = getString(R.string.february);
                break;
            case 2:
                namemonth = getString(R.string.march);
                break;
            case 3:
                namemonth = getString(R.string.april);
                break;
            case 4:
                namemonth = getString(R.string.may);
                break;
            case 5:
                namemonth = getString(R.string.june);
                break;
            case 6:
                namemonth = getString(R.string.july);
                break;
            case 7:
                namemonth = getString(R.string.august);
                break;
            case 8:
                namemonth = getString(R.string.september);
                break;
            case 9:
                namemonth = getString(R.string.october);
                break;
            case 10:
                namemonth = getString(R.string.november);
                break;
            case 11:
                namemonth = getString(R.string.december);
                break;
            default:
                namemonth = "next month";
        }
        String locale = Locale.getDefault().getLanguage();
        if (!locale.equalsIgnoreCase("ar") || !locale.equalsIgnoreCase("fa")) {
            message = String.format(message, namemonth);
        }
        builder.setMessage(Html.fromHtml(message + " <b>" + monthyear + "FANS</b>"));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds MMYY with two-digit zero padding. A month above 12 wraps to 1 and adds a year: (5, 9)
     * gives "0509" and (13, 7) gives "0108". A year of 100 or more prints all its digits.
     */
    private String generateMonthAndYear(int monthInt, int yearInt) {
        if (monthInt > 12) {
            monthInt = 1;
            yearInt++;
        }
        String month;
        if (monthInt < 10) {
            month = "0" + Integer.toString(monthInt);
        } else {
            month = Integer.toString(monthInt);
        }
        String year;
        if (yearInt < 10) {
            year = "0" + Integer.toString(yearInt);
        } else {
            year = Integer.toString(yearInt);
        }

        return month + year;
    }

    /**
     * Shows the current month's code, for example "0509FANS", which is 8 characters. The OK
     * listener is replaced after show() so invalid input keeps the dialog open. Only real users
     * can submit; a code that is not 8 characters shows a toast.
     */
    private void showRascaYGanaDialog() {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int monthInt = cal.get(Calendar.MONTH) + 1;
        int yearInt = cal.get(Calendar.YEAR) % 100;

        LayoutInflater inflater = getLayoutInflater();
        View insertCode = inflater.inflate(R.layout.insert_code, null);
        final EditText editTextCode = (EditText) insertCode.findViewById(R.id.code);
        editTextCode.setTypeface(fontRobotoCondensedRegular);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rasca_y_gana);
        builder.setMessage(Html.fromHtml(getString(R.string.try_this_code) + " <b>" + generateMonthAndYear(monthInt, yearInt) + "FANS</b>"));
        builder.setView(insertCode);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show(), so this must follow dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRealUserLoggedIn()) {
                    String code = editTextCode.getText().toString();
                    if (code != null && code.length() == 8) {
                        GetRascaGana getRascaGana = new GetRascaGana(new GetRascaYGanaListener(), session.getToken(getBaseContext()), code);
                        AsyncTaskHelper.startMyTask(getRascaGana);
                        dialog.dismiss();
                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), getString(R.string.code_8_characters), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                } else {
                    showLoginDialog();
                }
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A status other than 200 sends code 1003 to relogin, runs the background online check and
     * returns without recording participation. On 200 a missing "data" object means bad luck, and
     * only "premio" 1 means good luck. Participation is then recorded in memory and in
     * preferences.
     */
    private class GetRascaYGanaListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            if (isFinishing()) {
                return;
            }
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                }
                // isOnline runs a blocking ping, so it runs in the background and the toast
                // follows on the UI thread.
                AsyncTaskHelper.startMyTaskString(new OnlineCheck() {
                    @Override
                    protected void onPostExecute(Boolean online) {
                        if (!online) {
                            Toast.makeText(getBaseContext(), getString(R.string.checkInternetConnection), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return;
            }
            JSONObject data = null;
            try {
                data = response.getJSONObject("data");
            } catch (JSONException ignored) {

            }
            if (data == null) {
                luck(getString(R.string.bad_luck));
            } else {
                int award = 0;
                try {
                    award = data.getInt("premio");
                } catch (JSONException ignored) {
                }
                if (award == 1) {
                    luck(getString(R.string.good_luck));
                } else {
                    luck(getString(R.string.bad_luck));
                }
            }
            showRascaYGanaPopUp = true;
            hasRascado = true;
            SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
            settings.edit().putBoolean("Show pop up rasca y gana", showRascaYGanaPopUp).commit();
        }

        /**
         * Shows the result message in a dialog that cannot be cancelled.
         */
        private void luck(String luck) {
            new AlertDialog.Builder(FanscupActivity.this)
                    .setMessage(luck)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Caches the arguments and records the attempt so GetConstantsListener can replay it. -1 keeps
     * the attempt pending with no banner. Before the constants arrive POSITION_BANNER is 0 and
     * bannerServer null, so the banner loads from AdMob into the given layout.
     */
    protected void initAdBanner(String TAG, int layoutId) {

        triedToLoadBanner = true;

        cacheBannerLayout = layoutId;
        cacheTAGBanner = TAG;

        if (POSITION_BANNER != -1) {
            triedToLoadBanner = false;

            if (!THIS_APP_IS_AD_FREE) {

                // The container is resolved once per activity, so a later call with a different
                // layout keeps using the first one.
                if (adContainerView == null) {
                    if (POSITION_BANNER == 0 || this instanceof MultimediaDetailActivity) {
                        adContainerView = (LinearLayout) findViewById(layoutId);
                    } else {
                        adContainerView = (LinearLayout) findViewById(R.id.adViewBottom);
                    }
                }

                if (bannerServer == AdServer.ADMOB) {
                    initAdMobBanner();
                } else if (bannerServer == AdServer.REVMOB) {
                    initRevMobBanner();
                } else if (bannerServer == AdServer.ADGAGE) {
                    initAdGageBanner();
                } else if (bannerServer == AdServer.DFP) {
                    initDFPBanner();
                } else {
                    initAdMobBanner();
                }
            }
        }
    }

    /**
     * Replaces any previous adView, then adds the new one and loads it only when a container
     * exists. The request is built once per activity and reused.
     */
    private void initDFPBanner() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adView = new AdView(this);
        adView.setAdUnitId(BANNER_DFP_ID);
        adView.setAdSize(AdSize.BANNER);

        if (adContainerView != null) {
            adContainerView.addView(adView);

            Bundle bundle = new Bundle();
            bundle.putString(CUSTOM_TARGETING_TEAM_KEY, CUSTOM_TARGETING_TEAM_VALUE);
            AdMobExtras extras = new AdMobExtras(bundle);
            if (adRequest == null) {
                adRequest = new AdRequest.Builder()
                        .addNetworkExtras(extras)
                        .build();
            }

            adView.setAdListener(new GoogleBannerAdsDelegate("FanscupActivity"));
            adView.loadAd(adRequest);
        }
    }

    /**
     * Sizes the banner to 320 by 50 dp in pixels (640 by 100 at density 2.0), attaches location
     * updates, loads it, and adds it to the container.
     */
    private void initAdGageBanner() {
        if (adGageBanner == null) {
            adGageBanner = new SASBannerView(this);
        }

        if (adContainerView != null) {
            int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            adGageBanner.setLayoutParams(new ViewGroup.LayoutParams(dpWidth, dpHeight));
            setLocationListener(adGageBanner);
            adGageBanner.loadAd(ADGAGE_BANNER_SITE_ID, ADGAGE_BANNER_PAGE_ID, ADGAGE_BANNER_FORMAT_ID, true, "", new AdGageBannerAdsDelegate());
            adContainerView.addView(adGageBanner);
        }
    }

    /**
     * Creates the RevMob banner once; RevMobBannerAdsDelegate adds it to the container when an ad
     * arrives.
     */
    private void initRevMobBanner() {
        if (revMobBanner == null) {
            revMobBanner = revmob.createBanner(this, BANNER_REVMOB_ID, new RevMobBannerAdsDelegate());
        }
        if (adContainerView == null) {
            return;
        }
    }

    /**
     * Same steps as the DFP banner, using the mediation unit id.
     */
    private void initAdMobBanner() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adView = new AdView(this);
        adView.setAdUnitId(BANNER_MEDIATION_ID);
        adView.setAdSize(AdSize.BANNER);
        if (adContainerView != null) {
            adContainerView.addView(adView);

            Bundle bundle = new Bundle();
            bundle.putString(CUSTOM_TARGETING_TEAM_KEY, CUSTOM_TARGETING_TEAM_VALUE);
            AdMobExtras extras = new AdMobExtras(bundle);
            if (adRequest == null) {
                adRequest = new AdRequest.Builder()
                        .addNetworkExtras(extras)
                        .build();
            }
            adView.setAdListener(new GoogleBannerAdsDelegate("FanscupActivity"));
            adView.loadAd(adRequest);
        }
    }

    /**
     * Reloads the current Google banner with the cached request; nothing happens before a banner
     * has been built.
     */
    protected void refreshBanner() {
        if (adView != null && adRequest != null) {
            adView.loadAd(adRequest);
        }
    }

    /**
     * Runs on the UI thread because ad callbacks can arrive on other threads. It shows the
     * container and the network's banner; DFP uses the same adView as ADMOB. With POSITION_BANNER
     * 1, outside the multimedia detail screen, the action buttons move above the bottom banner.
     */
    private void layoutsReorderOnAdShown(final AdServer server) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adContainerView.setVisibility(View.VISIBLE);
                switch (server) {
                    case ADMOB:
                        adView.setVisibility(View.VISIBLE);
                        adView.bringToFront();
                        break;
                    case REVMOB:
                        revMobBanner.setVisibility(View.VISIBLE);
                        revMobBanner.bringToFront();
                        break;
                    case ADGAGE:
                        adGageBanner.setVisibility(View.VISIBLE);
                        adGageBanner.bringToFront();
                        break;
                }
                if (POSITION_BANNER == 1 && !(FanscupActivity.this instanceof MultimediaDetailActivity)) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.adViewBottom);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.rightMargin = (int) FanscupActivity.this.getResources().getDimension(R.dimen.fab_margin);
                    findViewById(R.id.action_buttons_container).setLayoutParams(layoutParams);
                }

            }
        });
    }

    /**
     * Hides the container. With POSITION_BANNER 1, outside the multimedia detail screen, the
     * action buttons are pinned to the bottom right again.
     */
    private void layoutsReorderOnAdFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adContainerView.setVisibility(View.GONE);
                if (POSITION_BANNER == 1 && !(FanscupActivity.this instanceof MultimediaDetailActivity)) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.rightMargin = (int) FanscupActivity.this.getResources().getDimension(R.dimen.fab_margin);
                    findViewById(R.id.action_buttons_container).setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled. Go opens the link. A permanent block leaves only Go, so the
     * dialog can be closed only by following it.
     */
    private void showBlockAppPopUp(String msg, final String link, boolean permanent) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int id) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        });
        if (!permanent) {
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface alertDialog, int id) {
                }
            });
        }
        dialog.show();
    }

    /**
     * Applies the server constants in a fixed order: ad steps, servers and banner position are set
     * before the pending banner is replayed, and INTERSTITIAL_API_LOADED is set before the pending
     * interstitial is replayed. Version and block checks come last. A status other than 200 or
     * missing data or type leaves every setting unchanged.
     */
    public class GetConstantsListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonResponse) {
            int statusCode = ResponseParser.getStatusCode(jsonResponse);
            if (statusCode != 200) {
                return;
            }
            JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), jsonResponse);
            if (data == null) {
                return;
            }
            JSONObject type;
            try {
                type = data.getJSONObject("type");
                if (type == null) {
                    return;
                }
            } catch (JSONException e) {
                Log.d("FanscupActivity", e.getMessage());
                return;
            }

            // optInt returns 0 when the field is missing, so no update prompt appears.
            int googlePlayAppVersion = type.optInt("android_version");

            try {
                INTERSTITIAL_PAGES_STEPS = type.getInt("interstitial_steps");
            } catch (Exception e) {
                INTERSTITIAL_PAGES_STEPS = 0;
            }

            try {
                PHOTO_PAGES_STEPS = type.getInt("photo_ad_steps");
            } catch (Exception e) {
                PHOTO_PAGES_STEPS = 0;
            }

            try {
                HOME_AD_REFRESH = type.getInt("home_ad_renew");
            } catch (Exception e) {
                HOME_AD_REFRESH = 0;
            }

            try {
                NEWS_AD_REFRESH = type.getInt("news_ad_renew");
            } catch (Exception e) {
                NEWS_AD_REFRESH = 0;
            }

            // The default server is read first and a country entry can override it. The result is
            // stored by enum name under "Server roba key" for other screens.
            try {
                String robaDefault = type.getString("roba_default");
                robaServer = updateAdServers(robaDefault);
            } catch (Exception e) {
                robaServer = AdServer.ADMOB;
            }
            robaServer = updateAdServerFromList(type, "roba_countries", robaServer);
            String server = robaServer.toString();
            SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
            settings.edit().putString("Server roba key", server).commit();

            try {
                String bannerDefault = type.getString("banner_default");
                bannerServer = updateAdServers(bannerDefault);
            } catch (Exception e) {
                bannerServer = AdServer.ADMOB;
            }
            // Country overrides use the same code mapping as the defaults.
            bannerServer = updateAdServerFromList(type, "banners_countries", bannerServer);

            try {
                POSITION_BANNER = type.getInt("banner_pos");
            } catch (Exception e) {
                POSITION_BANNER = 1;
            }
            // Replays a banner requested before the constants arrived, with the cached layout and
            // tag.
            if (triedToLoadBanner) {
                initAdBanner(cacheTAGBanner, cacheBannerLayout);
            }

            try {
                String interstitialDefaultServer = type.getString("interstitial_default");
                interstitialServer = updateAdServers(interstitialDefaultServer);
            } catch (Exception e) {
                interstitialServer = AdServer.ADMOB;
            }
            interstitialServer = updateAdServerFromList(type, "interstitial_countries", interstitialServer);
            INTERSTITIAL_API_LOADED = true;

            // Replays an interstitial requested before the constants loaded; it is shown through
            // this activity.
            if (triedToLoadInterstitial) {
                showInterstitial();
            }

            try {
                int currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                Log.d("VERSION", Integer.toString(currentAppVersion));
                // Prompts only when the store version code is higher than the installed one.
                if (googlePlayAppVersion > currentAppVersion) {
                    showNewAppVersionAvailable();
                }
            } catch (PackageManager.NameNotFoundException ignore) {
                Log.d("VERSION", "exception");
            }

            // Looks for this package among the block keys, ignoring case, and stops at the first
            // match. A missing msg, link or permanent field throws, is logged, and shows no popup.
            try {
                JSONObject packages = type.getJSONObject("block");
                if (packages != null && packages.length() > 0) {
                    JSONArray packagesNames = packages.names();
                    String thisPackageName = getPackageName();
                    boolean stop = false;
                    for (int i = 0; !stop && i < packagesNames.length(); i++) {
                        String currentPackage = packagesNames.getString(i);
                        if (thisPackageName.equalsIgnoreCase(currentPackage)) {
                            stop = true;
                            JSONObject object = packages.getJSONObject(currentPackage);
                            String msg = object.getString("msg");
                            String link = object.getString("link");
                            boolean permanent = false;
                            if (object.getInt("permanent") == 1) {
                                permanent = true;
                            }
                            showBlockAppPopUp(msg, link, permanent);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("BLOCK APP", "exception");
            }
        }
    }

    /**
     * Maps server codes to networks: "1001" RevMob, "1002" AdGage, "1003" MobileCore, "1004"
     * AdMob, "1005" DFP. Any other code gives AdMob.
     */
    private AdServer updateAdServers(String serverCode) {
        AdServer adServer;
        switch (serverCode) {
            case "1001":
                adServer = AdServer.REVMOB;
                break;
            case "1002":
                adServer = AdServer.ADGAGE;
                break;
            case "1003":
                adServer = AdServer.MOBILECORE;
                break;
            case "1004":
                adServer = AdServer.ADMOB;
                break;
            case "1005":
                adServer = AdServer.DFP;
                break;
            default:
                adServer = AdServer.ADMOB;
        }
        return adServer;
    }

    /**
     * Returns the server for the first country key equal to countryCode, ignoring case;
     * {"ES":"1005"} with countryCode "es" gives DFP. A missing list, empty list, no match or any
     * exception keeps the given default.
     */
    private AdServer updateAdServerFromList(JSONObject jsonObject, String apiCode, AdServer defaultAdServer) {
        try {
            JSONObject countriesList = jsonObject.getJSONObject(apiCode);
            JSONArray countryCodes = countriesList.names();
            if (countryCodes != null && countryCodes.length() > 0) {
                for (int i = 0; i < countryCodes.length(); i++) {
                    String country = countryCodes.getString(i);
                    if (country != null && country.equalsIgnoreCase(countryCode)) {
                        defaultAdServer = updateAdServers(countriesList.getString(country));
                        return defaultAdServer;
                    }
                }
            }
        } catch (Exception e) {

        }
        return defaultAdServer;
    }

    /**
     * Every outcome rebuilds the drawer. A missing num_messages field resets the count to 0, while
     * an error status or missing data keeps the previous static count.
     */
    private class GetNumMessageListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                Log.d("GetNumMessageListener", "GetNumMessageListener response error: " + Integer.toString(statusCode));
                initDrawer();
                return;
            }
            JSONObject data = ResponseParser.getJSONObjectDataOrToastError(FanscupActivity.this.getBaseContext(), response);
            if (data == null) {
                Log.d("GetNumMessageListener", "GetNumMessageListener data null");
                initDrawer();
                return;
            }
            try {
                numCommentsUnread = data.getInt("num_messages");
            } catch (JSONException e) {
                numCommentsUnread = 0;
            }
            initDrawer();
        }
    }

    /**
     * Stores the phrase statically only on status 200 with data, so a failed request leaves it
     * null and the next onCreate asks again.
     */
    private class ViralizationListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                Log.d("Viralization", "viralization response error: " + Integer.toString(statusCode));
                return;
            }
            JSONObject data = ResponseParser.getJSONObjectDataOrToastError(FanscupActivity.this.getBaseContext(), response);
            if (data == null) {
                Log.d("Viralization", "viralization data null");
                return;
            }
            viralization = new Viralization(data);
        }
    }

    /* ADAPTER FOR THE SIDE MENU(NAVIGATION DRAWER) */
    private class MenuActionAdapter extends ArrayAdapter<MenuItemFanscup> {

        /**
         * Resource 0 is passed because getView inflates menu_actions_item itself.
         */
        public MenuActionAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Recycled rows reuse the holder stored in the view tag. The top divider shows on the
         * first row, and the bottom divider on the last (position 9, or 8 in the nine-item list).
         * The badge shows on my profile, capped as "9+" above 9. The row for the current screen is
         * highlighted in the header color, and logout is grayed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = new ViewHolder();

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_actions_item, null);
                viewHolder.background = (LinearLayout) convertView.findViewById(R.id.menu_item_layout);
                viewHolder.icon = (TextView) convertView.findViewById(R.id.textViewMenuActionsIcon);
                viewHolder.icon.setTypeface(fansicon);
                viewHolder.title = (TextView) convertView.findViewById(R.id.textViewMenuActionsItem);
                viewHolder.title.setTypeface(fontRobotoMedium);
                viewHolder.topMargin = convertView.findViewById(R.id.top_divider);
                viewHolder.bottomMargin = convertView.findViewById(R.id.bottom_divider);
                viewHolder.separator = (LinearLayout) convertView.findViewById(R.id.separatorColor);
                viewHolder.numCommentsFrameLayout = (FrameLayout) convertView.findViewById(R.id.comments_count_menu_container);
                viewHolder.numComments = (TextView) convertView.findViewById(R.id.comments_count_menu_number);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                viewHolder.topMargin.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topMargin.setVisibility(View.GONE);
            }

            // Position 8 is the last row only in the nine-item list for users with a default team
            // who are not real users.
            if (position == 9 || (position == 8 && session.hasDefaultTeam() && !session.isRealUserLoggedIn())) {
                viewHolder.bottomMargin.setVisibility(View.VISIBLE);
            } else {
                viewHolder.bottomMargin.setVisibility(View.GONE);
            }

            String code = getItem(position).code;
            if (code != null) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.icon.setText(code);
            } else {
                viewHolder.icon.setVisibility(View.GONE);
            }

            String title = getItem(position).title;

            viewHolder.title.setText(title);

            // Rows are matched by title text, so a translation that makes two titles equal would
            // style both rows.
            if (title.equalsIgnoreCase(getString(R.string.notifications))) {
                viewHolder.separator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.separator.setVisibility(View.GONE);
            }

            // Hidden first because recycled rows may still show a badge from an earlier position.
            viewHolder.numCommentsFrameLayout.setVisibility(View.GONE);
            if (title.equalsIgnoreCase(getString(R.string.my_profile)) && numCommentsUnread > 0) {
                viewHolder.numCommentsFrameLayout.setVisibility(View.VISIBLE);
                if (numCommentsUnread > 9) {
                    viewHolder.numComments.setText("9+");
                } else {
                    viewHolder.numComments.setText(Integer.toString(numCommentsUnread));
                }
            }

            //Default raw. Not selected
            viewHolder.title.setTextColor(getResources().getColor(R.color.black_black));
            viewHolder.icon.setTextColor(getResources().getColor(R.color.gray4));
            viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_white));

            // All rows are reset to default colors above before the matching row is highlighted
            // here, so recycled rows never keep an old highlight.
            if (title.equalsIgnoreCase(getString(R.string.notifications)) && FanscupActivity.this instanceof NotificationsTeamsActivity) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.my_team)) && FanscupActivity.this instanceof HomeActivity) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.feed)) && FanscupActivity.this instanceof WhatIFollowActivity) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.my_profile)) && FanscupActivity.this instanceof ProfileActivity) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
                if (numCommentsUnread > 0) {
                    viewHolder.numCommentsFrameLayout.setVisibility(View.VISIBLE);
                    if (numCommentsUnread > 9) {
                        viewHolder.numComments.setText("9+");
                    } else {
                        viewHolder.numComments.setText(Integer.toString(numCommentsUnread));
                    }
                }
            } else if (title.equalsIgnoreCase(getString(R.string.notifications)) && FanscupActivity.this instanceof NotificationsTeamsActivity) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.shouts_map)) && FanscupActivity.this instanceof ShoutsMapActivity) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.teams)) && FanscupActivity.this instanceof TeamPlayerListsActivity && ((TeamPlayerListsActivity) FanscupActivity.this).isTeam) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.players)) && FanscupActivity.this instanceof TeamPlayerListsActivity && !((TeamPlayerListsActivity) FanscupActivity.this).isTeam) {
                viewHolder.title.setTextColor(session.getHeadersColor());
                viewHolder.icon.setTextColor(session.getHeadersColor());
                viewHolder.background.setBackgroundColor(getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.logout))) {
                viewHolder.title.setTextColor(getResources().getColor(R.color.black_alpha50));
            }

            return convertView;
        }

        /**
         * Caches the row's child views in the view tag so recycled rows skip the lookups.
         */
        private class ViewHolder {
            LinearLayout background;
            TextView icon;
            TextView title;
            View topMargin;
            View bottomMargin;
            LinearLayout separator;
            FrameLayout numCommentsFrameLayout;
            TextView numComments;
        }
    }

    /**
     * code is text drawn with the fansicon font in the icon view, or null to hide the icon; title
     * is the label that getView also matches to choose styling.
     */
    private class MenuItemFanscup {
        String code;
        String title;

        public MenuItemFanscup(String code, String title) {
            this.code = code;
            this.title = title;
        }
    }

}
