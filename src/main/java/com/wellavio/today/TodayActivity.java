package com.wellavio.today;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.wellavio.today.api.GooglePlusStatusApi;
import com.wellavio.today.logic.DropboxStatusLogic;
import com.wellavio.today.logic.FacebookStatusLogic;
import com.wellavio.today.logic.FestivalLogic;
import com.wellavio.today.logic.FlickrStatusLogic;
import com.wellavio.today.logic.GalleryStatusLogic;
import com.wellavio.today.logic.GooglePlusStatusLogic;
import com.wellavio.today.logic.IStatusesLogic;
import com.wellavio.today.logic.IabLogic;
import com.wellavio.today.logic.InstgramStatusLogic;
import com.wellavio.today.logic.OneDriveStatusLogic;
import com.wellavio.today.logic.PushLogic;
import com.wellavio.today.logic.StatusLogic;
import com.wellavio.today.logic.TwitterStatusLogic;
import com.wellavio.today.logic.UserLogic;
import com.wellavio.today.logic.WeiboStatusLogic;
import com.wellavio.today.materialloadingprogressbar.CircleProgressBar;
import com.wellavio.today.model.Festival;
import com.wellavio.today.model.Status;
import com.wellavio.today.service.TagService;
import com.wellavio.today.ui.CloseAdDialog;
import com.wellavio.today.ui.DatePickerDialogNoYear;
import com.wellavio.today.ui.SlidingMenuAdapter;
import com.wellavio.today.ui.SlidingMenuItem;
import com.wellavio.today.ui.StatusesAdapter;
import com.wellavio.today.util.AccessTokenKeeper;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.IntentUtils;
import com.wellavio.today.util.TimeUtils;
import com.wellavio.today.util.Utils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.widget.LoginButton;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import twitter4j.auth.AccessToken;

public class TodayActivity extends ActionBarActivity implements
                                IStatusesLogic.RequestStatusesCallback,
                                AdapterView.OnItemClickListener,
                                IabLogic.IabListener {
    private static final String TAG = "Today:D:TodayActivity";
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerLV;
    private ActionBarDrawerToggle mDrawerToggle;
    private PlaceholderFragment mFbLoginPlaceholderFragment;
    private StatusLogic mStatusesLogic;
    private StatusesAdapter mStatusesAdapter;
    private StickyListHeadersListView mStatusesListView;
    private CircleProgressBar mCircleProgressBar;
    private TextView mHeaderView;
    private TextView mRemoveAdView;
    private SlidingMenuAdapter mSlidingMenuAdapter;
    private AdView mAdView;
    private AdView mCloseAdView;
    private String[] mDates;
    private boolean mIsLoading;
    private boolean isFacebookLoginSessionLogined;
    private String mDisplayDate;
    private long mLastLeaveTime;
    private LoginButton mWeiboLoginButton;
    private AuthInfo mWeiboAuthInfo;
    private CloseAdDialog mCloseAdDialog;
    private IabLogic mIabLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today);
        initView();
        initWeiboLogin();
        initData();
        initUmeng();
        // Both flags are cleared only after initView has read isFirstRun, so the badged drawer
        // icon and the auto-opened drawer appear on the first launch only.
        ConfigManager.getInstance(this).setIsThisVersionFirstRun(false);
        ConfigManager.getInstance(this).setFirstRun(false);
        ((TodayApplication) getApplication()).getGATracker();
        initAdmob();
        initCloseAd();
        mIabLogic = new IabLogic(this);
        IntentUtils.startTodayService(this);
    }

    private void initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
        mCircleProgressBar = (CircleProgressBar) findViewById(R.id.progressBar);
        mCircleProgressBar.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        initDrawerLayout();
        initHeaderText();
    }

    private void initData() {
        mStatusesLogic = StatusLogic.getInstance(this);

        mStatusesLogic.registerStatusLogic(GalleryStatusLogic.getInstance(this));

        if (ConfigManager.getInstance(this).isFacebookLogin()) {
            mStatusesLogic.registerStatusLogic(FacebookStatusLogic.getInstance(this));
        }

        if (ConfigManager.getInstance(this).isInstagramLogin()) {
            MobclickAgent.onEvent(this, "013");
            mStatusesLogic.registerStatusLogic(InstgramStatusLogic.getInstance(this));
        }

        if (ConfigManager.getInstance(this).isFlickrLogin()) {
            MobclickAgent.onEvent(this, "014");
            mStatusesLogic.registerStatusLogic(FlickrStatusLogic.getInstance(this));
        }

        if (ConfigManager.getInstance(this).isDropboxLogin()) {
            MobclickAgent.onEvent(this, "028");
            mStatusesLogic.registerStatusLogic(DropboxStatusLogic.getInstance(this));
        }

        if (ConfigManager.getInstance(this).isOneDriveLogin()) {
            MobclickAgent.onEvent(this, "036");
            mStatusesLogic.registerStatusLogic(OneDriveStatusLogic.getInstance(this));
        }

        if (ConfigManager.getInstance(this).isTwitterLogin()) {
            MobclickAgent.onEvent(this, "056");
            mStatusesLogic.registerStatusLogic(TwitterStatusLogic.getInstance(this));
        }

        if (ConfigManager.getInstance(this).isGooglePlusLogin()) {
            MobclickAgent.onEvent(this, "076");
            mStatusesLogic.registerStatusLogic(GooglePlusStatusLogic.getInstance(this));
        }

        if (ConfigManager.getInstance(this).isWeiboLogin()) {
            MobclickAgent.onEvent(this, "082");
            mStatusesLogic.registerStatusLogic(WeiboStatusLogic.getInstance(this));
        }

        // With Facebook logged in, the first load waits for the Facebook session to open
        // (setFacebookLoginCompleted), so the feed does not load once without Facebook and then
        // again with it.
        if (!ConfigManager.getInstance(this).isFacebookLogin()) {
            loadDay();
        }
    }

    private void initUmeng() {
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);

        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.onAppStart();
        pushAgent.enable();

        pushAgent.setRegisterCallback(new IUmengRegisterCallback() {
            @Override
            public void onRegistered(String s) {
                Log.d(TAG, "UmengId: " + s);
            }
        });

        // Starts TagService on every create.
        processTags();
    }

    private void initWeiboLogin() {
        mWeiboLoginButton = (LoginButton) findViewById(R.id.weibo_login_button);
        mWeiboAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "statuses_to_me_read");
        mWeiboLoginButton.setWeiboAuthInfo(mWeiboAuthInfo, new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                // Only a valid token is saved and registered. A cancel changes nothing, and an
                // error is shown as a toast.
                if (accessToken != null && accessToken.isSessionValid()) {
                    ConfigManager.getInstance(TodayActivity.this).setWeiboLogin(true);
                    AccessTokenKeeper.writeAccessToken(getApplicationContext(), accessToken);
                    setWeiboLoginCompleted();
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Toast.makeText(TodayActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The exit-ad dialog is shown only when Utils.isSimplified() is false and the online
        // parameter is present and not "0". If the parameter is missing, back behaves normally.
        String enable = OnlineConfigAgent.getInstance().getConfigParams(this, "leave_ad_enable");
        if (!Utils.isSimplified()
                && enable != null
                && !"0".equals(enable)) {
            MobclickAgent.onEvent(this, "046");
            mCloseAdDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private void initHeaderText() {
        String headerText = "";
        // A birthday takes priority over a festival; with neither, the header is left unchanged.
        if (UserLogic.getInstance(this).todayIsBirthday()) {
            headerText = UserLogic.getInstance(this).getUserName() + getResources().getString(R.string.happy_birthday_with_comma);

        } else {
            Festival festival = FestivalLogic.getInstance(this).getTodayFestival();
            if (festival != null) {
                headerText = festival.name;
            }
        }

        // The header view is inflated and added once, the first time there is text. It is never
        // removed, so a later empty result leaves the previous text in place.
        if (!headerText.equals("")) {
            if (mHeaderView == null) {
                mHeaderView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_today_header, null);
                mStatusesListView.addHeaderView(mHeaderView);
            }
        }

        if (!headerText.equals("")) {
            mHeaderView.setText(headerText);
        }
    }

    private void refreshHeaderText() {
        initHeaderText();
    }

    private void initDrawerLayout() {
        mFbLoginPlaceholderFragment = new PlaceholderFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, mFbLoginPlaceholderFragment)
                .commit();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


        // The badged toggle icon is used on first run only.
        if (ConfigManager.getInstance(this).isFirstRun()) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    R.drawable.drawer_toggle_with_badge,
                    R.string.connect,
                    R.string.connected);
        } else {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    R.drawable.drawer_toggle,
                    R.string.connect,
                    R.string.connected);
        }
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        mStatusesListView = (StickyListHeadersListView) findViewById(R.id.list);
        mDrawerLV = (ListView) findViewById(R.id.left_drawer);
        View footerView = LayoutInflater.from(this)
                .inflate(R.layout.view_drawer_listview_footer, null);
        mRemoveAdView = (TextView) footerView.findViewById(R.id.remove_ad);
        mRemoveAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIabLogic.purchase();
            }
        });
        View contactUs = footerView.findViewById(R.id.contact_us);
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(TodayActivity.this, "018");
                // Starting the mail intent is wrapped in try/catch so a device with no mail app
                // does not crash; the drawer closes either way.
                try {
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse("mailto:feedback@today.example"));
                    data.putExtra(Intent.EXTRA_SUBJECT, "Today 1.9.46 feedback");
                    data.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(data);
                } catch (Exception e) {
                }
                mDrawerLayout.closeDrawers();
            }
        });

        View rateUs = footerView.findViewById(R.id.rate_us);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(TodayActivity.this, "042");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.wellavio.today"));
                try {
                    startActivity(goToMarket);
                } catch (Exception e) {
                }
            }
        });
        mDrawerLV.addFooterView(footerView);

        mSlidingMenuAdapter = new SlidingMenuAdapter(this);
        mDrawerLV.setAdapter(mSlidingMenuAdapter);
        updateSlidingMenu();
        mDrawerLV.setOnItemClickListener(this);

        // Below KitKat, home-as-up is not enabled in initView; instead the drawer is opened once
        // on first run so the sources can be found.
        if (ConfigManager.getInstance(this).isFirstRun()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public void onSetupCompleted(boolean result) {
        if (!result) {
            MobclickAgent.onEvent(this, "019");
            mRemoveAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPurchaseCompleted() {
        MobclickAgent.onEvent(this, "020");
        ConfigManager.getInstance(this).setPremium(true);
        findViewById(R.id.ad_container).setVisibility(View.GONE);
        mRemoveAdView.setText(R.string.removed_ad);
        mDrawerLayout.closeDrawers();
        Toast.makeText(this, "Congratulations, you can enjoy the Ad-Free experience now!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onQueryCompleted(boolean isPurchased) {
        // A negative query leaves the premium flag and the ad container as they are.
        if (!isPurchased) {
            return;
        }
        ConfigManager.getInstance(this).setPremium(true);
        findViewById(R.id.ad_container).setVisibility(View.GONE);
        mRemoveAdView.setText(R.string.removed_ad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon after the drawer's saved open state has been restored.
        mDrawerToggle.syncState();
    }

    private void initAdmob() {
        // The banner is built only when canShowBannerAd allows it; otherwise mAdView stays null,
        // and the lifecycle methods check for that.
        if (ConfigManager.getInstance(this).canShowBannerAd(this)) {
            initAdmobBannerAd();
        }
    }

    private void initAdmobBannerAd() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
        mAdView.setAdSize(AdSize.BANNER);

        final ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad_container);
        adContainer.addView(mAdView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Premium is checked again when the ad arrives, so a purchase made while the
                // request was pending keeps the container hidden.
                if (!ConfigManager.getInstance(getApplicationContext()).isPremium()) {
                    adContainer.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(getApplicationContext(), "007");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String errorReason = "";
                // Error codes not listed here are logged as an empty string.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorReason = "Internal error";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorReason = "Invalid request";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorReason = "Network Error";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorReason = "No fill";
                        break;
                }
                Log.e("admob", errorReason);
            }
        });
    }

    /**
     * The exit ad is requested at startup so the back-press dialog can show it without waiting.
     */
    private void initCloseAd() {
        mCloseAdView = new AdView(this);
        mCloseAdView.setAdUnitId("YOUR_ADMOB_CLOSE_AD_UNIT_ID");
        mCloseAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        AdRequest adRequest = new AdRequest.Builder().build();
        mCloseAdView.loadAd(adRequest);
        mCloseAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String errorReason = "";
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorReason = "Internal error";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorReason = "Invalid request";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorReason = "Network Error";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorReason = "No fill";
                        break;
                }
                Log.e("admob", errorReason);
            }
        });
        mCloseAdDialog = new CloseAdDialog(this);
        mCloseAdDialog.setAdView(mCloseAdView);
        // Only the positive button leaves the activity; the negative button just logs.
        mCloseAdDialog.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MobclickAgent.onEvent(TodayActivity.this, "048");
                finish();
            }
        });
        mCloseAdDialog.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MobclickAgent.onEvent(TodayActivity.this, "047");

            }
        });
    }

    private void processTags() {
        Intent intent = new Intent(this, TagService.class);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mCloseAdView != null) {
            mCloseAdView.destroy();
        }
    }

    private void loadDay() {
        if (!mIsLoading) {
            mStatusesListView.setVisibility(View.GONE);
            mCircleProgressBar.setVisibility(View.VISIBLE);
            mDisplayDate = TimeUtils.getTodayInFbFormat();
            mDates= new String[]{
                    TimeUtils.getTodayInFbFormat(),
                    TimeUtils.getYearsAgoTodayInFbFormat(1),
                    TimeUtils.getYearsAgoTodayInFbFormat(2),
                    TimeUtils.getYearsAgoTodayInFbFormat(3),
                    TimeUtils.getYearsAgoTodayInFbFormat(4)
            };
            // Sorts the date strings lexicographically, so mDates[0] is the smallest string. The
            // date picker takes its starting year, month and day from that entry.
            Arrays.sort(mDates, 0, mDates.length);
            // Set before the request and cleared only in onCompleted once a non-empty list
            // arrives. Until then, every other loadDay call, the resume reload and the date picker
            // reload are ignored.
            mIsLoading = true;
            mStatusesLogic.loadStatusByDate(mDates, this);
        }
    }

    private void loadDay(int month, int dayOfMonth) {
        if (!mIsLoading) {
            mStatusesListView.setVisibility(View.GONE);
            mCircleProgressBar.setVisibility(View.VISIBLE);
            mDisplayDate = TimeUtils.getTodayInFbFormat(month, dayOfMonth);
            mDates= new String[]{
                    TimeUtils.getTodayInFbFormat(month, dayOfMonth),
                    TimeUtils.getYearsAgoTodayInFbFormat(1, month, dayOfMonth),
                    TimeUtils.getYearsAgoTodayInFbFormat(2, month, dayOfMonth),
                    TimeUtils.getYearsAgoTodayInFbFormat(3, month, dayOfMonth),
                    TimeUtils.getYearsAgoTodayInFbFormat(4, month, dayOfMonth)
            };
            Arrays.sort(mDates, 0, mDates.length);
            mIsLoading = true;
            mStatusesLogic.loadStatusByDate(mDates, this);
        }
    }

    /**
     * Can be called more than once per load, once per source. Each call re-reads the whole merged
     * list for mDates, so the counts and analytics values below cover every registered source so
     * far, not just the one that finished.
     */
    @Override
    public void onCompleted(int source) {
        refreshHeaderText();
        List<Status> statuses = mStatusesLogic.getStatusByDate(mDates);
        int count = 0;
        int galleryStatusCount = 0;
        int galleryVideoStatusCount = 0;
        int facebookStatusCount = 0;
        int instagramStatusCount = 0;
        int flickrStatusCount = 0;
        int dropboxStatusCount = 0;
        int oneDriveStatusCount = 0;
        int facebookVideoStatusCount = 0;
        int instagramVideoStatusCount = 0;
        int twitterStatusCount = 0;
        int googleStatusCount = 0;
        int weiboStatusCount = 0;
        // Status sources: -1 none, 0 Facebook, 1 gallery, 4 Weibo, 5 Instagram,
        // 6 Flickr, 7 Dropbox, 9 OneDrive, 10 Twitter, 11 Google+
        for (Status status : statuses) {
            // Statuses with source -1 are excluded from the total. Video counts are kept only for
            // gallery, Facebook and Instagram.
            if (status.getSource() != Status.SOURCE_IDLE) {
                count ++;
            }
            if (status.getSource() == Status.SOURCE_GALLERY) {
                galleryStatusCount ++;
            }

            if (status.getSource() == Status.SOURCE_GALLERY && status.isVideoValid()) {
                galleryVideoStatusCount ++;
            }
            if (status.getSource() == Status.SOURCE_FACEBOOK) {
                facebookStatusCount ++;
                if (status.isVideoValid()) {
                    facebookVideoStatusCount ++;
                }
            }

            if (status.getSource() == Status.SOURCE_INSTAGRAM) {
                instagramStatusCount ++;
                if (status.isVideoValid()) {
                    instagramVideoStatusCount ++;
                }
            }

            if (status.getSource() == Status.SOURCE_FLICKR) {
                flickrStatusCount ++;
            }

            if (status.getSource() == Status.SOURCE_DROPBOX) {
                dropboxStatusCount ++;
            }

            if (status.getSource() == Status.SOURCE_ONE_DRIVE) {
                oneDriveStatusCount ++;

            }

            if (status.getSource() == Status.SOURCE_TWITTER) {
                twitterStatusCount ++;
            }

            if (status.getSource() == Status.SOURCE_GPLUS) {
                googleStatusCount ++;
            }

            if (status.getSource() == Status.SOURCE_WEIBO) {
                weiboStatusCount ++;
            }
        }

        // Each event is sent only for a non-zero count, with the count as both the map value and
        // the numeric event value.
        if (count > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("total", String.valueOf(count));
            MobclickAgent.onEventValue(this, "006", mapValue, count);
        }

        if (galleryStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("gallery", String.valueOf(galleryStatusCount));
            MobclickAgent.onEventValue(this, "009", mapValue, galleryStatusCount);
        }

        if (galleryVideoStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("gallery_video", String.valueOf(galleryVideoStatusCount));
            MobclickAgent.onEventValue(this, "060", mapValue, galleryVideoStatusCount);
        }

        if (facebookStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("facebook", String.valueOf(facebookStatusCount));
            MobclickAgent.onEventValue(this, "010", mapValue, facebookStatusCount);
        }

        if (facebookVideoStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("facebook_video", String.valueOf(facebookVideoStatusCount));
            MobclickAgent.onEventValue(this, "049", mapValue, facebookVideoStatusCount);
        }

        if (instagramStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("instagram", String.valueOf(instagramStatusCount));
            MobclickAgent.onEventValue(this, "011", mapValue, instagramStatusCount);
        }

        if (instagramVideoStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("instagram_video", String.valueOf(instagramVideoStatusCount));
            MobclickAgent.onEventValue(this, "052", mapValue, instagramVideoStatusCount);
        }

        if (flickrStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("flickr", String.valueOf(flickrStatusCount));
            MobclickAgent.onEventValue(this, "016", mapValue, flickrStatusCount);
        }

        if (dropboxStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("dropbox", String.valueOf(dropboxStatusCount));
            MobclickAgent.onEventValue(this, "029", mapValue, dropboxStatusCount);
        }

        if (oneDriveStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("one drive", String.valueOf(oneDriveStatusCount));
            MobclickAgent.onEventValue(this, "041", mapValue, oneDriveStatusCount);
        }

        if (twitterStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("twitter", String.valueOf(twitterStatusCount));
            MobclickAgent.onEventValue(this, "059", mapValue, twitterStatusCount);
        }

        if (googleStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("google", String.valueOf(googleStatusCount));
            MobclickAgent.onEventValue(this, "077", mapValue, googleStatusCount);
        }

        if (weiboStatusCount > 0) {
            Map<String, String> mapValue = new HashMap<String, String>();
            mapValue.put("weibo", String.valueOf(weiboStatusCount));
            MobclickAgent.onEventValue(this, "083", mapValue, weiboStatusCount);
        }

        // An empty result leaves the progress bar showing and the list hidden, and keeps
        // mIsLoading set.
        if (!statuses.isEmpty()) {
            mCircleProgressBar.setVisibility(View.GONE);
            mStatusesListView.setVisibility(View.VISIBLE);

            // One adapter is created on the first non-empty result and refilled afterwards, so the
            // list keeps its header and scroll wiring.
            if (mStatusesAdapter == null) {
                mStatusesAdapter = new StatusesAdapter(this, statuses);
                mStatusesListView.setAdapter(mStatusesAdapter);
            } else {
                mStatusesAdapter.setData(statuses);
                mStatusesAdapter.notifyDataSetChanged();
            }

            mIsLoading = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches Google+ photos on a background thread on every resume, so the network call stays
        // off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GooglePlusStatusApi.getPhotos(TodayActivity.this);
            }
        }).start();
        // Reloads only when the shown date differs from today. That happens after the day rolls
        // over, or after the user picked another date, which this resets back to today.
        if (isLeaveTooLong()) {
            if (mDisplayDate != null
                    && !mDisplayDate.equals(TimeUtils.getTodayInFbFormat())
                    && !mIsLoading) {
                loadDay();
            }
        }
        // Rebuilds the Twitter access token from the saved config on every resume.
        if (ConfigManager.getInstance(this).isTwitterLogin()) {
            String token = ConfigManager.getInstance(this).getTwitterToken();
            String tokenSecret = ConfigManager.getInstance(this).getTwitterTokenSecret();
            TwitterStatusLogic.getInstance(this).setAccessToken(new AccessToken(token, tokenSecret));
        }
        MobclickAgent.onPageStart("Today");
        MobclickAgent.onResume(this);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * True when the activity has never been paused (mLastLeaveTime is 0), when the pause was on
     * another day, or when it lasted more than 4 hours. Example: paused at 10:00 and resumed at
     * 15:00 the same day is 5 h > 4 h, so true. Math.abs also treats a clock that moved backwards
     * by more than 4 hours as too long.
     */
    private boolean isLeaveTooLong() {
        boolean isLeaveTooLong = true;
        if (mLastLeaveTime > 0) {
            long now = System.currentTimeMillis();
            if (TimeUtils.isSameDay(mLastLeaveTime, now)
                    && Math.abs(now - mLastLeaveTime)
                        <= TimeUnit.HOURS.toMillis(4)) {
                isLeaveTooLong = false;
            }
        }
        return isLeaveTooLong;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Today");
        MobclickAgent.onPause(this);
        if (mAdView != null) {
            mAdView.pause();
        }

        // Marks when the user left, for isLeaveTooLong on the next resume.
        mLastLeaveTime = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem != null) {
            if (menuItem.getItemId() == R.id.action_select_date) {
                MobclickAgent.onEvent(this, "002");
                // The picker needs a loaded date to start from; before the first loadDay mDates is
                // null and the menu item does nothing.
                if (mDates != null && mDates.length >= 1) {
                    String[] ymd = TimeUtils.getYMD(mDates[0]);
                    if (ymd != null && ymd.length == 3) {
                        DatePickerDialogNoYear.Callback callback = new DatePickerDialogNoYear.Callback() {
                            @Override
                            public void onDateSet(int year, int month, int day) {
                                loadDay(month, day);
                            }
                        };
                        // Subtracts 1 from the parsed month because DatePickerDialog months are
                        // zero-based: a month part of 3 is passed as 2. Integer.parseInt throws if
                        // any part is not numeric.
                        DatePickerDialog dlg = new DatePickerDialogNoYear(this, callback,
                                Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                        dlg.show();
                    }
                }
            } else {
                MobclickAgent.onEvent(this, "003");
                // Every other item, including the home button, goes to the drawer toggle. The
                // method always reports the item as handled.
                mDrawerToggle.onOptionsItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows without a SlidingMenuItem tag are ignored. A connected source has enable false, so
        // tapping it does nothing. Index 8 entries (gallery, WeChat) match no branch.
        SlidingMenuItem item = (SlidingMenuItem)view.getTag();
        // Item indexes: 0 Facebook, 1 Instagram, 2 Flickr, 3 Dropbox,
        // 4 OneDrive, 5 Twitter, 6 Google+, 7 Weibo
        if (item != null && item.index == 0) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "004");
                mFbLoginPlaceholderFragment.mAuthButton.performClick();
            }
        } else if (item != null && item.index == 1) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "012");
                IntentUtils.startInstagramLoginActivityForResult(this);
            }
        } else if (item != null && item.index == 2) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "015");
                IntentUtils.startFlickrLoginActivityForResult(this);
            }
        } else if (item != null && item.index == 3) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "027");
                IntentUtils.startDropboxLoginActivityForResult(this);
            }
        } else if (item != null && item.index == 4) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "035");
                IntentUtils.startOneDriveLoginActivityForResult(this);
            }
        } else if (item != null && item.index == 5) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "055");
                IntentUtils.startTwitterLoginActivityForResult(this);
            }
        } else if (item != null && item.index == 6) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "075");
                IntentUtils.startGPlusLoginActivityForResult(this);
            }
        } else if (item != null && item.index == 7) {
            if (item.enable) {
                MobclickAgent.onEvent(this, "086");
                mWeiboLoginButton.performClick();
            }
        }
    }

    /**
     * A Facebook result only registers the source here; loading happens when the session opens.
     * For the other sources the source is registered, the day reloaded, the menu rebuilt and the
     * drawer closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            mStatusesLogic.registerStatusLogic(FacebookStatusLogic.getInstance(this));
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            MobclickAgent.onEvent(this, "013");
            StatusLogic.getInstance(this).registerStatusLogic(InstgramStatusLogic.getInstance(this));
            loadDay();
            updateSlidingMenu();
            mDrawerLayout.closeDrawers();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            MobclickAgent.onEvent(this, "014");
            StatusLogic.getInstance(this).registerStatusLogic(FlickrStatusLogic.getInstance(this));
            loadDay();
            updateSlidingMenu();
            mDrawerLayout.closeDrawers();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            MobclickAgent.onEvent(this, "028");
            StatusLogic.getInstance(this).registerStatusLogic(DropboxStatusLogic.getInstance(this));
            loadDay();
            updateSlidingMenu();
            mDrawerLayout.closeDrawers();
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            MobclickAgent.onEvent(this, "036");
            StatusLogic.getInstance(this).registerStatusLogic(OneDriveStatusLogic.getInstance(this));
            // Requests all OneDrive statuses before the reload.
            OneDriveStatusLogic.getInstance(this).requestAllStatuses();
            loadDay();
            updateSlidingMenu();
            mDrawerLayout.closeDrawers();
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            MobclickAgent.onEvent(this, "056");
            StatusLogic.getInstance(this).registerStatusLogic(TwitterStatusLogic.getInstance(this));
            loadDay();
            updateSlidingMenu();
            mDrawerLayout.closeDrawers();
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            MobclickAgent.onEvent(this, "076");
            StatusLogic.getInstance(this).registerStatusLogic(GooglePlusStatusLogic.getInstance(this));
            loadDay();
            updateSlidingMenu();
            mDrawerLayout.closeDrawers();
        } else if (requestCode == 7 && resultCode == RESULT_OK) {
            MobclickAgent.onEvent(this, "082");
            StatusLogic.getInstance(this).registerStatusLogic(WeiboStatusLogic.getInstance(this));
            loadDay();
            updateSlidingMenu();
            mDrawerLayout.closeDrawers();
        }
        // Every result is also forwarded to the Facebook fragment and the Weibo button, whose SDKs
        // finish their own login flows from it.
        mFbLoginPlaceholderFragment.onActivityResult(requestCode, resultCode, data);
        mWeiboLoginButton.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs each time the Facebook session reports open, which can happen on every resume of the
     * login fragment. On a fresh login it registers the source and loads. If Facebook was already
     * marked logged in, it loads only on the first open since this activity started, because
     * initData skipped the initial load for that case.
     */
    public void setFacebookLoginCompleted() {
        setResult(RESULT_OK);
        if (!ConfigManager.getInstance(this).isFacebookLogin()) {
            mStatusesLogic.registerStatusLogic(FacebookStatusLogic.getInstance(this));
            loadDay();
        } else {
            if (!isFacebookLoginSessionLogined) {
                loadDay();
            }
        }
        isFacebookLoginSessionLogined = true;
        ConfigManager.getInstance(this).setFacebookLogin(true);
        updateSlidingMenu();
        mDrawerLayout.closeDrawers();

        // Register the Facebook user for push with the Umeng registration id
        PushAgent pushAgent = PushAgent.getInstance(this);
        // The Facebook user is registered for push only if the Umeng registration has already
        // finished; otherwise this step is skipped for this login.
        if (pushAgent.isRegistered()) {
            String umengId = pushAgent.getRegistrationId();
            String accessToken = FacebookStatusLogic.getInstance(this).getSession().getAccessToken();
            PushLogic.getInstance(this).registerFacebookUser(umengId, accessToken);
        }
    }

    /**
     * Reverses a Facebook login: clears the flag, drops the source and reloads without it.
     * isFacebookLoginSessionLogined is reset so a later open loads again.
     */
    public void setFacebookLoginFailed() {
        isFacebookLoginSessionLogined = false;
        ConfigManager.getInstance(this).setFacebookLogin(false);
        mStatusesLogic.removeStatusLogic(FacebookStatusLogic.getInstance(this));
        loadDay();
    }

    public void setWeiboLoginCompleted() {
        StatusLogic.getInstance(this).registerStatusLogic(WeiboStatusLogic.getInstance(this));
        loadDay();
        updateSlidingMenu();
        mDrawerLayout.closeDrawers();
    }

    /**
     * Rebuilds the whole menu from the saved login flags. Each entry is enabled only while its
     * source is not connected. Display order differs from the item index that onItemClick
     * dispatches on.
     */
    private void updateSlidingMenu() {
        mSlidingMenuAdapter.clear();
        boolean isFacebookLogin = ConfigManager.getInstance(this).isFacebookLogin();
        boolean isInstagramLogin = ConfigManager.getInstance(this).isInstagramLogin();
        boolean isFlickrLogin = ConfigManager.getInstance(this).isFlickrLogin();
        boolean isDropboxLogin = ConfigManager.getInstance(this).isDropboxLogin();
        boolean isOneDriveLogin = ConfigManager.getInstance(this).isOneDriveLogin();
        boolean isTwitterLogin = ConfigManager.getInstance(this).isTwitterLogin();
        boolean isGooglePlusLogin = ConfigManager.getInstance(this).isGooglePlusLogin();
        boolean isWeiboLogin = ConfigManager.getInstance(this).isWeiboLogin();
        // This branch offers only Weibo plus two fixed entries. The fixed entries use index 8 and
        // are never enabled.
        if (Utils.isSimplified()) {
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.weibo,
                    isWeiboLogin ? R.string.connected : R.string.connect,
                    R.drawable.weibo_logo,
                    7,
                    !isWeiboLogin));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.phone_gallery,
                    R.string.connected,
                    R.drawable.gallery_logo,
                    8,
                    false));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.wechat_photos,
                    R.string.connected,
                    R.drawable.wechat_logo,
                    8,
                    false));
        } else {
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.facebook,
                    isFacebookLogin ? R.string.connected : R.string.connect,
                    R.drawable.facebook_logo,
                    0,
                    !isFacebookLogin));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.instagram,
                    isInstagramLogin ? R.string.connected : R.string.connect,
                    R.drawable.instagram_logo,
                    1,
                    !isInstagramLogin));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.twitter,
                    isTwitterLogin ? R.string.connected : R.string.connect,
                    R.drawable.twitter_logo,
                    5,
                    !isTwitterLogin));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.gplus,
                    isGooglePlusLogin ? R.string.connected : R.string.connect,
                    R.drawable.gplus_logo,
                    6,
                    !isGooglePlusLogin));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.flickr,
                    isFlickrLogin ? R.string.connected : R.string.connect,
                    R.drawable.flickr_logo,
                    2,
                    !isFlickrLogin));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.dropbox,
                    isDropboxLogin ? R.string.connected : R.string.connect,
                    R.drawable.dropbox_logo,
                    3,
                    !isDropboxLogin));
            mSlidingMenuAdapter.add(new SlidingMenuItem(
                    R.string.one_drive,
                    isOneDriveLogin ? R.string.connected : R.string.connect,
                    R.drawable.one_drive_logo,
                    4,
                    !isOneDriveLogin));
        }
        mSlidingMenuAdapter.notifyDataSetChanged();
    }

    /**
     * A placeholder fragment holding the Facebook login button.
     */
    public static class PlaceholderFragment extends Fragment {
        private UiLifecycleHelper uiHelper;
        private com.facebook.widget.LoginButton mAuthButton;
        private Session.StatusCallback callback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state,
                             Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        };
        /**
         * Fragments need a public no-argument constructor so the framework can re-create them.
         */
        public PlaceholderFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // UiLifecycleHelper must receive every fragment lifecycle call below to track the
            // Facebook session.
            uiHelper = new UiLifecycleHelper(getActivity(), callback);
            uiHelper.onCreate(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            MobclickAgent.onPageStart("FacebookLogin");
            // For scenarios where the main activity is launched and user
            // session is not null, the session state change notification
            // may not be triggered. Trigger it if it's open/closed.
            Session session = Session.getActiveSession();
            if (session != null &&
                    (session.isOpened() || session.isClosed()) ) {
                onSessionStateChange(session, session.getState(), null);
            }

            uiHelper.onResume();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onPause() {
            super.onPause();
            uiHelper.onPause();
            TodayActivity activity = (TodayActivity) getActivity();
            // The login fragment also stamps the leave time, so an absence counts even when only
            // the fragment's pause runs. This cast assumes the fragment is hosted by
            // TodayActivity.
            activity.mLastLeaveTime = System.currentTimeMillis();
            MobclickAgent.onPageEnd("FacebookLogin");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            uiHelper.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            uiHelper.onSaveInstanceState(outState);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_facebook_login, container, false);
            mAuthButton = (com.facebook.widget.LoginButton) rootView.findViewById(R.id.authButton);
            mAuthButton.setFragment(this);
            // Read permissions are passed as an array split from one comma-separated string.
            String permissions = "user_status,user_photos,user_birthday,user_videos";
            mAuthButton.setReadPermissions(permissions.split(","));
            return rootView;
        }

        /**
         * Only open and closed states are acted on; intermediate states such as opening are
         * ignored.
         */
        final void onSessionStateChange(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
                onSessionOpened(session);
            } else if (state.isClosed()) {
                onSessionClosed();
            }
        }

        /**
         * Hands the session to FacebookStatusLogic before notifying the activity, which reads the
         * access token from it for push registration.
         */
        private void onSessionOpened(Session session) {
            MobclickAgent.onEvent(getActivity(), "005");
            FacebookStatusLogic.getInstance(getActivity()).setSession(session);
            TodayActivity activity = (TodayActivity)getActivity();
            activity.setFacebookLoginCompleted();
        }

        private void onSessionClosed() {
            TodayActivity activity = (TodayActivity)getActivity();
            activity.setFacebookLoginFailed();
        }
    }
}
