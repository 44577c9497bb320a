/*
 * Robolectric tests of banner, exit-dialog and launch ads, and of ad removal through billing. Ads
 * are switched by system properties named "today.online." plus a parameter, which the tests set
 * and the @After hook clears. Each test builds fresh activities and answers the ad SDK through its
 * listeners by hand, so a test never waits on the network. Billing cases record a purchase or make
 * billing unavailable on InAppBillingService before the screen queries it.
 */
package com.wellavio.today;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.wellavio.today.logic.IabLogic;
import com.wellavio.today.ui.CloseAdDialog;
import com.wellavio.today.util.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() throws Exception {
        // Launch-ad time and the premium flag live in ConfigManager, so each test needs fresh
        // singleton state for its asserts on those values to hold.
        TestSupport.resetSingletons();
    }

    @After
    public void clearOnlineParams() {
        // System properties are shared by the whole JVM. Without this, a value such as
        // leave_ad_enable=2 from one test would change the screens of the next.
        for (String name : new String[]{"banner_ad_enable", "leave_ad_enable", "launch_ad_enable", "launch_ad_gap_day"}) {
            System.clearProperty("today.online." + name);
        }
    }

    private static TodayActivity today() {
        // setup() runs create, start and resume, so the screen is already showing and its ad
        // requests have started.
        return Robolectric.buildActivity(TodayActivity.class).setup().get();
    }

    private static ViewGroup adContainer(TodayActivity a) {
        return (ViewGroup) a.findViewById(R.id.ad_container);
    }

    @Test
    public void bannerShowsOnlyWhenAllowedAndLoaded() {
        TodayActivity a = today();
        ViewGroup container = adContainer(a);
        // The test expects the banner to be the container's first child; the cast fails if
        // anything else is added in front of it.
        AdView banner = (AdView) container.getChildAt(0);
        assertTrue(banner.isLoading());
        // The SDK's own answer here comes only after its 10 s timeout, so the test answers as it would.
        banner.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertTrue(ShadowLog.getLogsForTag("admob").stream().anyMatch(l -> l.msg.equals("No fill")));
        // A failed load hides the container. The listener may still report a later success, which
        // makes the container visible again.
        assertEquals(View.GONE, container.getVisibility());
        banner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, container.getVisibility());

        // With the property unset (above) or "1" the container holds the banner; "0" leaves it
        // empty.
        System.setProperty("today.online.banner_ad_enable", "1");
        assertEquals(1, adContainer(today()).getChildCount());
        System.setProperty("today.online.banner_ad_enable", "0");
        assertEquals(0, adContainer(today()).getChildCount());
    }

    @Test
    public void backOpensExitDialogOnlyWhenLeaveAdEnabled() {
        // null stands for the property being unset. In both cases a back press finishes at once
        // and no dialog is shown.
        for (String value : new String[]{null, "0"}) {
            if (value != null) {
                System.setProperty("today.online.leave_ad_enable", value);
            }
            TodayActivity a = today();
            a.onBackPressed();
            assertTrue(a.isFinishing());
            assertNull(ShadowDialog.getLatestDialog());
        }

        // With "2" the back press shows a CloseAdDialog holding an AdView instead of finishing.
        System.setProperty("today.online.leave_ad_enable", "2");
        TodayActivity a = today();
        a.onBackPressed();
        CloseAdDialog dialog = (CloseAdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((ViewGroup) dialog.findViewById(R.id.container)).getChildAt(0) instanceof AdView);
        dialog.findViewById(R.id.negative_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());

        // The same dialog object is clicked again, so the screen reuses its dialog on the second
        // back press.
        a.onBackPressed();
        dialog.findViewById(R.id.positive_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(a.isFinishing());
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchAdAtMostOncePerGapAndMainFinishesEitherWay() {
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        // Marking this version as already run sends MainActivity down the launch-ad path instead
        // of the first-run intros.
        config.setIsThisVersionFirstRun(false);
        System.setProperty("today.online.launch_ad_enable", "0");
        assertTrue(main().isFinishing());
        assertEquals(0, config.getLastTimeShowLaunchAd());

        System.setProperty("today.online.launch_ad_enable", "1");
        MainActivity failing = main();
        // The time is stamped when the ad request starts, before the ad has loaded or failed.
        long shown = config.getLastTimeShowLaunchAd();
        assertTrue(shown > 0);
        InterstitialAd ad = ReflectionHelpers.getField(failing, "mInterstitialAd");
        assertTrue(ad.isLoading());
        assertFalse(failing.isFinishing());
        ad.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        assertTrue(failing.isFinishing());

        // A launch right after is inside the gap: it finishes at once with no request, and the
        // stamp is unchanged.
        assertTrue(main().isFinishing());
        assertEquals(shown, config.getLastTimeShowLaunchAd());

        // The gap is its own parameter: one day later is not yet two gap days, then it is.
        System.setProperty("today.online.launch_ad_gap_day", "2");
        // The gap is 2 days and the last ad was 1 day and 1 s ago, so no ad is shown. At 2 days
        // and 1 s (next step) the ad is requested again and the stamp is renewed.
        config.setLastTimeShowLaunchAd(shown - TimeUnit.DAYS.toMillis(1) - 1000);
        assertTrue(main().isFinishing());
        config.setLastTimeShowLaunchAd(shown - TimeUnit.DAYS.toMillis(2) - 1000);
        MainActivity loading = main();
        assertTrue(config.getLastTimeShowLaunchAd() >= shown);
        ad = ReflectionHelpers.getField(loading, "mInterstitialAd");
        // A loaded ad also ends with Main finishing, just as the failed load did.
        ad.getAdListener().onAdLoaded();
        assertTrue(loading.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void noLaunchAdInSimplifiedChinese() {
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        config.setIsThisVersionFirstRun(false);
        // The zh-rCN qualifier alone keeps the launch ad off even when it is enabled, so the stamp
        // stays 0.
        System.setProperty("today.online.launch_ad_enable", "1");
        assertTrue(main().isFinishing());
        assertEquals(0, config.getLastTimeShowLaunchAd());
    }

    private static TextView removeAdView(TodayActivity a) {
        return (TextView) a.findViewById(R.id.remove_ad);
    }

    @Test
    public void removeAdsOnlyWhenTheAccountOwnsIt() {
        TodayActivity a = today();
        // With nothing owned, a tap leaves the label at remove_ad and premium off.
        removeAdView(a).performClick();
        assertEquals(a.getString(R.string.remove_ad), removeAdView(a).getText().toString());
        assertFalse(ConfigManager.getInstance(a).isPremium());

        InAppBillingService.recordPurchase(IabLogic.SKU_REMOVE_AD);
        AdView banner = (AdView) adContainer(a).getChildAt(0);
        // The banner is made visible first so that hiding it after the purchase can be seen.
        banner.getAdListener().onAdLoaded();
        removeAdView(a).performClick();
        assertEquals(a.getString(R.string.removed_ad), removeAdView(a).getText().toString());
        assertEquals(View.GONE, adContainer(a).getVisibility());
        // Once premium, later banner loads no longer show the container.
        banner.getAdListener().onAdLoaded();
        assertEquals(View.GONE, adContainer(a).getVisibility());

        // The query at start finds the purchase even when the stored flag is lost.
        ConfigManager.getInstance(a).setPremium(false);
        TodayActivity next = today();
        assertEquals(a.getString(R.string.removed_ad), removeAdView(next).getText().toString());
        assertTrue(ConfigManager.getInstance(a).isPremium());
    }

    @Test
    public void removeAdViewHiddenWhenBillingUnavailable() {
        // This must be called before the screen is built, because the start-up billing check
        // decides whether the view is shown.
        InAppBillingService.setBillingUnavailable();
        assertEquals(View.GONE, removeAdView(today()).getVisibility());
    }
}
