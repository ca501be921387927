/*
 * Tests screens that work without a coupon server. They cover the launcher entry and image loader
 * set-up, a coupon list built from rows already in the database, and the register gate in front of
 * coupon details. They also cover a used coupon's details, the tab bar, the prize page address and
 * register form checks. Each test builds activities with Robolectric.buildActivity(...).setup(),
 * which runs create, start and resume, then clicks views and reads started intents through
 * shadowOf. Robolectric gives each test a new application, so preferences and rows written in one
 * test do not reach the next.
 */
package th.brivonix.shopicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import th.brivonix.shopicc.activity.CouponDetailsActivity;
import th.brivonix.shopicc.activity.CouponListActivity;
import th.brivonix.shopicc.activity.LuckyDrawActivity;
import th.brivonix.shopicc.activity.RegisterActivity;
import th.brivonix.shopicc.activity.WebViewActivity;
import th.brivonix.shopicc.adapter.CouponListAdapter;
import th.brivonix.shopicc.model.CouponInfo;
import th.brivonix.shopicc.module.DatabaseOperations;
import th.brivonix.shopicc.utils.SharedPrefs;

/** The screens' jobs that need no coupon server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Builds a coupon with a fixed far-off expiry and the given usedFlag; the other fields stay
     * null or 0, so timeUse is 0 and no time-limit dialog applies.
     */
    private static CouponInfo coupon(String unid, String offer, String title, int used) {
        CouponInfo coupon = new CouponInfo();
        coupon.setUnid(unid);
        coupon.setOffer(offer);
        coupon.setTitle(title);
        coupon.setExpireDate("20271231");
        coupon.setUsedFlag(used);
        return coupon;
    }

    /**
     * The rows are written and the database closed before the list is built, so the list shows
     * them at once with no fetch. Coupon B is the only used one.
     */
    private static CouponListActivity listWithStoredCoupons() {
        DatabaseOperations db = new DatabaseOperations(RuntimeEnvironment.getApplication());
        db.open();
        db.insert(coupon("A", "50% off", "Iced Coffee", 0));
        db.insert(coupon("B", "Free bowl", "Boat noodles", 1));
        db.insert(coupon("C", "200 THB off", "Thai massage", 0));
        db.close();
        return Robolectric.buildActivity(CouponListActivity.class).setup().get();
    }

    @Test
    public void launcherIsTheCouponListAndTheImageLoaderIsReady() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(CouponListActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof ShopiccApplication);
        // ShopiccApplication must have set up the image loader before any screen is built.
        assertTrue(ImageLoader.getInstance().isInited());
        // Building the list from the launch intent checks that it starts from the launcher without
        // throwing.
        Robolectric.buildActivity(CouponListActivity.class, launch).setup();
    }

    @Test
    public void storedCouponsShowAtOnceWithCountersAndSearchFiltersThem() {
        CouponListActivity list = listWithStoredCoupons();
        ListView listView = (ListView) list.findViewById(R.id.cpl_listview);
        View bar = list.getActionBar().getCustomView();
        // actionbar_min counts unused coupons (A and C, so 2) and actionbar_max counts them all
        // (3).
        assertEquals("2", AppDriver.text(bar, R.id.actionbar_min));
        assertEquals("3", AppDriver.text(bar, R.id.actionbar_max));
        assertEquals(3, listView.getAdapter().getCount());

        EditText search = (EditText) list.findViewById(R.id.cpl_search_et);
        // Row 1 is coupon B, as the tap test below also shows.
        CouponInfo hidden = (CouponInfo) listView.getAdapter().getItem(1);
        // Matching ignores case: "ICED" keeps only coupon A's row.
        search.setText("ICED");
        assertEquals(1, listView.getAdapter().getCount());
        // A coupon that the filter hides, added again, stays hidden and is kept once.
        ((CouponListAdapter) listView.getAdapter()).addItem(hidden);
        // B does not match "ICED", so it stays hidden after addItem.
        assertEquals(1, listView.getAdapter().getCount());
        // "off" appears in the offers of A and C but not B, giving 2 rows.
        search.setText("off");
        assertEquals(2, listView.getAdapter().getCount());
        search.setText("");
        // An empty filter shows all three rows, with B counted once despite the addItem above.
        assertEquals(3, listView.getAdapter().getCount());
    }

    @Test
    public void tappingACouponOpensDetailsOnlyOnceRegistered() {
        CouponListActivity list = listWithStoredCoupons();
        ListView listView = (ListView) list.findViewById(R.id.cpl_listview);
        // Before registering, a tap on a coupon starts RegisterActivity instead of the details.
        listView.performItemClick(null, 0, 0);
        assertEquals(RegisterActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The profile button in the action bar leads to the same register screen.
        list.getActionBar().getCustomView().findViewById(R.id.actionbar_profile_bt).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // With register status "2" stored, the same kind of tap opens the details instead.
        SharedPrefs.setPreference(list, BaseCustomization.PREF_KEY_REGISTER_STATUS, "2");
        listView.performItemClick(null, 1, 1);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(CouponDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tapped row's coupon travels as a Serializable extra under INTENT_KEY_COUPON.
        assertEquals("B", ((CouponInfo) details.getSerializableExtra(BaseCustomization.INTENT_KEY_COUPON)).getUnid());
    }

    @Test
    public void detailsShowAUsedCouponAndBackReturnsOk() {
        CouponInfo used = coupon("B", "Free bowl", "Boat noodles", 1);
        used.setDescription("Buy two, get one");
        used.setUseCode("000042");
        used.setUseName("Somchai");
        used.setUseAt("Siam branch");
        // useDate is stored as yyyyMMddHHmmss, and the details screen shows it as dd-MM-yyyy
        // HH:mm:ss, as checked below.
        used.setUseDate("20261215093005");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponDetailsActivity.class)
                .putExtra(BaseCustomization.INTENT_KEY_COUPON, used);
        ActivityController<CouponDetailsActivity> screen = Robolectric.buildActivity(CouponDetailsActivity.class, intent).setup();
        Activity details = screen.get();

        assertEquals("Free bowl", AppDriver.text(details.getWindow().getDecorView(), R.id.details_offer_tv));
        assertEquals("000042", AppDriver.text(details.getWindow().getDecorView(), R.id.details_award_coupon_id_tv));
        assertEquals("Somchai", AppDriver.text(details.getWindow().getDecorView(), R.id.details_award_coupon_user_tv));
        assertEquals("15-12-2026 09:30:05", AppDriver.text(details.getWindow().getDecorView(), R.id.details_award_coupon_date_tv));
        assertEquals("Siam branch", AppDriver.text(details.getWindow().getDecorView(), R.id.details_award_coupon_place_tv));
        // A used coupon hides the action bar's use button.
        assertEquals(View.GONE, details.getActionBar().getCustomView().findViewById(R.id.actionbar_detail_use_tv).getVisibility());

        details.onBackPressed();
        // The list reads this result to refresh its counters, as ServerJobsTest shows by feeding
        // it back.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
        // Left before any fix arrived: the screen's GPS request ends with it.
        screen.pause().stop().destroy();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // No GPS listener may remain registered once the screen is destroyed.
        assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void tabBarOpensLuckyDrawAndAwardsAndHighlightsTheCurrentTab() {
        CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        // Tapping the tab already shown starts nothing.
        list.findViewById(R.id.tabHome).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        list.findViewById(R.id.tabLuckyDraw).performClick();
        Intent lucky = shadowOf(list).getNextStartedActivity();
        // intentName tells LuckyDrawActivity which tab it is showing.
        assertEquals("luckydraw", lucky.getStringExtra("intentName"));

        Activity luckyDraw = Robolectric.buildActivity(LuckyDrawActivity.class, lucky).setup().get();
        WebView web = (WebView) luckyDraw.findViewById(R.id.lucky_webview);
        // The lucky draw page is LUCKY_CONTROLLER_URL filled in with the stored device id, so the
        // list must already have saved PREF_KEY_DEVICEID.
        String deviceUrl = String.format(BaseCustomization.LUCKY_CONTROLLER_URL,
                SharedPrefs.getPreferenceString(list, BaseCustomization.PREF_KEY_DEVICEID, null));
        assertEquals(deviceUrl, shadowOf(web).getLastLoadedUrl());
        // The current tab gets a ColorDrawable background and the other tab has none.
        assertTrue(luckyDraw.findViewById(R.id.tabLuckyDraw).getBackground() instanceof ColorDrawable);
        assertNull(luckyDraw.findViewById(R.id.tabAwards).getBackground());

        luckyDraw.findViewById(R.id.lucky_information_bt).performClick();
        // The information button replaces the page with LUCKY_INFORMATION_URL.
        assertEquals(BaseCustomization.LUCKY_INFORMATION_URL, shadowOf(web).getLastLoadedUrl());
        luckyDraw.findViewById(R.id.tabLuckyDraw).performClick();
        assertNull(shadowOf(luckyDraw).getNextStartedActivity());
        luckyDraw.findViewById(R.id.tabAwards).performClick();
        Intent awards = shadowOf(luckyDraw).getNextStartedActivity();
        assertEquals("awards", awards.getStringExtra("intentName"));
        // The awards tab carries its own information URL in the same extra.
        assertEquals(BaseCustomization.AWARDS_INFORMATION_URL, awards.getStringExtra("informationURL"));
        luckyDraw.findViewById(R.id.tabHome).performClick();
        // The home tab returns to the coupon list.
        assertEquals(CouponListActivity.class.getName(), shadowOf(luckyDraw).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void awardButtonOpensThePrizeListAtTheServerGivenUrl() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_award_bt).performClick();
        Intent prizes = shadowOf(register).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), prizes.getComponent().getClassName());

        Activity web = Robolectric.buildActivity(WebViewActivity.class, prizes).setup().get();
        // Nothing is stored yet, so the page falls back to SERVER_LUCKY_URL.
        assertEquals(BaseCustomization.SERVER_LUCKY_URL, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // Stores a URL as the server reply would. A new screen built from the same intent picks it
        // up at creation.
        SharedPrefs.setPreference(register, BaseCustomization.PREF_KEY_LUCKY_URL, "http://promo-server.example/prizes2027");
        web = Robolectric.buildActivity(WebViewActivity.class, prizes).setup().get();
        assertEquals("http://promo-server.example/prizes2027", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void registerFormMarksEachFailingFieldAndToastsTheFirst() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // With an empty form every field fails and each marker shows, but only the first failure,
        // the name, is toasted.
        register.findViewById(R.id.register_button_bt).performClick();
        for (int marker : new int[] {R.id.register_wrong_name_tv, R.id.register_wrong_lastname_tv,
                R.id.register_wrong_email_tv, R.id.register_wrong_birthday_tv}) {
            assertEquals(View.VISIBLE, register.findViewById(marker).getVisibility());
        }
        assertEquals(register.getString(R.string.toast_error_name), ShadowToast.getTextOfLatestToast());

        AppDriver.fillRegisterForm(register, "Mali", "Srisuk", "mali@example", 1990, 2, 14);
        // The field shows the picked month index plus one, so index 2 reads as 3, in M/d/yyyy
        // order.
        assertEquals("3/14/1990", AppDriver.text(register.getWindow().getDecorView(), R.id.register_birthday_et));

        // Resetting makes sure the toast checked next comes from this click and not the earlier
        // one.
        ShadowToast.reset();
        // This e-mail address is rejected, while the one set below is accepted.
        register.findViewById(R.id.register_button_bt).performClick();
        assertEquals(View.INVISIBLE, register.findViewById(R.id.register_wrong_name_tv).getVisibility());
        assertEquals(View.INVISIBLE, register.findViewById(R.id.register_wrong_birthday_tv).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_wrong_email_tv).getVisibility());
        assertEquals(register.getString(R.string.toast_error_email), ShadowToast.getTextOfLatestToast());

        ((EditText) register.findViewById(R.id.register_email_et)).setText("mali@mail2.example");
        register.findViewById(R.id.register_button_bt).performClick();
        assertEquals(View.INVISIBLE, register.findViewById(R.id.register_wrong_email_tv).getVisibility());
    }
}
