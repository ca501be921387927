/*
 * Tests the app against a local CouponServer started for each test on a temporary copy of the
 * sample data. It covers the first fetch and what it stores, connection and refusal errors, and a
 * server move. It also covers update checks, registration, redemption with a shop PIN, a
 * time-limited coupon and resending a push id. setUp clears MyLocationManager's singleton, starts
 * the server and gives the device its id, and tearDown stops the server. Between steps, editData
 * rewrites the server's file so the next request sees new data. Each wait uses AppDriver.waitFor
 * on a visible result, such as shown rows, dialog text or a stored preference.
 */
package th.brivonix.shopicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import couponserver.CouponServer;
import th.brivonix.shopicc.activity.CouponDetailsActivity;
import th.brivonix.shopicc.activity.CouponListActivity;
import th.brivonix.shopicc.activity.RegisterActivity;
import th.brivonix.shopicc.model.CouponInfo;
import th.brivonix.shopicc.module.DatabaseOperations;
import th.brivonix.shopicc.module.MyLocationManager;
import th.brivonix.shopicc.utils.DialogHelper;
import th.brivonix.shopicc.utils.GCMPrefsUtils;
import th.brivonix.shopicc.utils.SharedPrefs;

/** The jobs that talk to the coupon server, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so every test starts
     * from the unchanged sample data.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private CouponServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The location singleton outlives a test's application: start each test with a new one.
        Field instance = MyLocationManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target object as well as the new value.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFile("coupons.json");
        server = AppDriver.startServer(data);
        // This runs before any activity is built, so the app's first request already carries this
        // device id.
        AppDriver.giveDeviceImei();
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start one on the same fixed port.
        server.stop();
    }

    private CouponListActivity startList() throws Exception {
        final CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting ends at the first shown row or at any dialog, so a failing fetch also
                // returns, and callers check which one happened.
                return couponsShown(list) > 0 || AppDriver.dialogMessage() != null;
            }
        });
        return list;
    }

    private static int couponsShown(CouponListActivity list) {
        return ((ListView) list.findViewById(R.id.cpl_listview)).getAdapter().getCount();
    }

    private List<CouponInfo> storedCoupons() {
        DatabaseOperations db = new DatabaseOperations(app);
        db.open();
        List<CouponInfo> coupons = db.queryAllCoupons();
        db.close();
        return coupons;
    }

    /**
     * The key "coupons" appends value to the coupons array; any other key is set or replaced at
     * the top level. The whole file is rewritten each time.
     */
    private void editData(String key, Object value) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        if (key.equals("coupons")) json.getJSONArray("coupons").put(value);
        else json.put(key, value);
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject newCoupon(String unid, String offer) throws Exception {
        // timeuse 0 means these coupons never ask for time-limit confirmation.
        return new JSONObject().put("unid", unid).put("offer", offer).put("title", "Mango sticky rice")
                .put("expire", "20270101").put("timeuse", 0).put("codeno", "MG-1");
    }

    private static void awaitDialog(final String text) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String message = AppDriver.dialogMessage();
                // contains allows a partial match, for dialogs that wrap the text in more words.
                return message != null && message.contains(text);
            }
        });
    }

    @Test
    public void firstFetchStoresAndShowsTheCouponsWithThisDevicesLocation() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.7563);
        fix.setLongitude(100.5018);
        fix.setTime(System.currentTimeMillis());
        // A recent GPS fix that the app reads as this device's location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // A locale that writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        CouponListActivity list = startList();
        View bar = list.getActionBar().getCustomView();
        assertEquals("3", AppDriver.text(bar, R.id.actionbar_min));
        assertEquals("3", AppDriver.text(bar, R.id.actionbar_max));
        assertEquals(3, couponsShown(list));
        List<CouponInfo> stored = storedCoupons();
        assertEquals(3, stored.size());
        assertEquals("ลด 50% / 50% off", stored.get(0).getOffer());
        // Before use, useCode holds the coupon's code, the same text the use button later shows; a
        // redemption replaces it with the server's number.
        assertEquals("CF-2026-001", stored.get(0).getUseCode());

        JSONObject registration = server.registration(AppDriver.IMEI);
        // The expected text is the float value printed with 8 decimals in Locale.US. It passes
        // only if the request keeps a dot separator under the German default, and the float cast
        // reproduces the app's rounding in the last digits.
        assertEquals(String.format(Locale.US, "%.8f", (float) 13.7563), registration.getString("latitude"));
        assertEquals(String.format(Locale.US, "%.8f", (float) 100.5018), registration.getString("longitude"));
        // The lucky URL from the reply is saved under PREF_KEY_LUCKY_URL, which WebViewActivity
        // reads.
        assertEquals("http://promo-server.example/Promotion.nsf/prizelist.xsp?season=2026",
                SharedPrefs.getPreferenceString(app, BaseCustomization.PREF_KEY_LUCKY_URL, null));
    }

    @Test
    public void noConnectionAndARefusalShowTheErrorDialog() throws Exception {
        // An address with no server behind it gives the connection error dialog.
        SharedPrefs.setPreference(app, BaseCustomization.PREF_KEY_SERVER_URL, "http://offline.example/");
        startList();
        assertEquals("Can't connect to server", AppDriver.dialogMessage());

        // The server can't read a key that this address puts first, and refuses with code 1.
        SharedPrefs.setPreference(app, BaseCustomization.PREF_KEY_SERVER_URL, "http://server.example/servlet/iccregister?key=%25&");
        CouponListActivity list = startList();
        assertEquals("คำขอไม่ถูกต้อง / Invalid request", AppDriver.dialogMessage());
        // A refused request shows the server's message and adds no rows.
        assertEquals(0, couponsShown(list));
    }

    @Test
    public void code2StoresTheNewServerAddressWhichServesTheNextRequest() throws Exception {
        // With "moved" in the data, the server answers code 2 and the new address. The app saves
        // that address and stores no coupons.
        editData("moved", "http://server.example/v2/");
        Robolectric.buildActivity(CouponListActivity.class).setup();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "http://server.example/v2/".equals(SharedPrefs.getPreferenceString(app, BaseCustomization.PREF_KEY_SERVER_URL, null));
            }
        });
        assertEquals(0, storedCoupons().size());
        // A new list sends its request to the saved address and gets the three coupons.
        assertEquals(3, couponsShown(startList()));
    }

    @Test
    public void updateCheckFetchesAgainAndShowsTheChangeOnStartAndOnRefresh() throws Exception {
        // The first list fetches and stores the rows. The list built next shows them at once,
        // before its own request finishes.
        startList();
        final CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        assertEquals(3, couponsShown(list));
        // Clears the first list's dialogs so dialogMessage below sees only what this list shows.
        ShadowDialog.reset();

        final View loading = list.findViewById(R.id.cpl_progressBar);
        list.getActionBar().getCustomView().findViewById(R.id.actionbar_refresh_btn).performClick();
        // A refresh with unchanged data ends its loading with no dialog.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loading.getVisibility() == View.GONE;
            }
        });
        assertNull(AppDriver.dialogMessage());

        // A fourth coupon in the data makes the next refresh show a dialog titled dialog_update
        // with the new offer, and add its row.
        editData("coupons", newCoupon("CP-0004", "ข้าวเหนียวมะม่วง 1+1"));
        list.getActionBar().getCustomView().findViewById(R.id.actionbar_refresh_btn).performClick();
        awaitDialog("ข้าวเหนียวมะม่วง 1+1");
        assertEquals(list.getString(R.string.dialog_update), shadowOf((AlertDialog) AppDriver.latestDialog()).getTitle());
        assertEquals(4, couponsShown(list));

        editData("coupons", newCoupon("CP-0005", "Free drink"));
        // A newly built list runs the same update check when it starts.
        CouponListActivity restarted = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        awaitDialog("Free drink");
        assertEquals(5, couponsShown(restarted));
    }

    @Test
    public void registerSendsTheFormThenShowsTheServerMessageAndTheList() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        AppDriver.fillRegisterForm(register, "สมหญิง", "Rakthai", "somying@mail.example", 1992, 0, 5);

        // No connection: the error replaces the progress dialog.
        SharedPrefs.setPreference(app, BaseCustomization.PREF_KEY_SERVER_URL, "http://offline.example/");
        register.findViewById(R.id.register_button_bt).performClick();
        awaitDialog("Can't connect to server");
        // The error dialog replaces DialogHelper's progress dialog instead of stacking on it.
        assertFalse(DialogHelper.getInstance().isDialogShowing());

        SharedPrefs.setPreference(app, BaseCustomization.PREF_KEY_SERVER_URL, "http://server.example/");
        register.findViewById(R.id.register_button_bt).performClick();
        // The progress dialog shows as soon as the button is clicked, before any reply arrives.
        assertEquals("Loading...", AppDriver.dialogMessage());
        awaitDialog("Welcome, สมหญิง");
        ((AlertDialog) AppDriver.latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(CouponListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(BaseCustomization.INTENT_REQUEST_REFRESH_VIEW, false));

        assertEquals("19920005", server.registration(AppDriver.IMEI).getString("birthdate"));
        // A successful registration also stores the server's coupons.
        assertEquals(3, storedCoupons().size());
        // A new register screen shows the success status and the saved name, so both were stored.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(again.getString(R.string.register_status_success),
                AppDriver.text(again.getWindow().getDecorView(), R.id.registerStatusLabel));
        assertEquals("สมหญิง", AppDriver.text(again.getWindow().getDecorView(), R.id.register_name_et));
    }

    /** Registered, taps the coupon at this row of the list and opens what the tap starts. */
    private CouponDetailsActivity openCoupon(CouponListActivity list, int row) {
        // Register status "2" lets the tap open the details instead of the register screen.
        SharedPrefs.setPreference(app, BaseCustomization.PREF_KEY_REGISTER_STATUS, "2");
        ((ListView) list.findViewById(R.id.cpl_listview)).performItemClick(null, row, row);
        Intent details = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(CouponDetailsActivity.class, details).setup().get();
    }

    private static void pressPositive() {
        ((AlertDialog) AppDriver.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button posted, such as the next dialog in the chain.
        ShadowLooper.idleMainLooper();
    }

    /** Use, the coupon-code alert, "use this coupon?", then the shop PIN. */
    private static void useCoupon(CouponDetailsActivity details, String code, String pin) {
        // The use button shows the coupon code first; each positive press opens the next step.
        details.getActionBar().getCustomView().findViewById(R.id.actionbar_detail_use_tv).performClick();
        assertEquals(code, AppDriver.dialogMessage());
        pressPositive();
        assertEquals(details.getString(R.string.dialog_use_message), AppDriver.dialogMessage());
        pressPositive();
        // The PIN prompt is a custom Dialog, so its input and button are found by view id.
        android.app.Dialog pinDialog = AppDriver.latestDialog();
        ((EditText) pinDialog.findViewById(R.id.dialog_input_et)).setText(pin);
        pinDialog.findViewById(R.id.dialog_bt).performClick();
    }

    @Test
    public void aCouponRedeemedWithTheShopPinIsStoredAsUsed() throws Exception {
        CouponListActivity list = startList();
        CouponDetailsActivity details = openCoupon(list, 0);
        useCoupon(details, "CF-2026-001", "1234");
        // The correct PIN brings up dialog_show_message followed by the six-digit redemption
        // number.
        awaitDialog(details.getString(R.string.dialog_show_message) + " 000001");

        // The stored row 0 now carries the used flag and the redemption details from the reply.
        CouponInfo used = storedCoupons().get(0);
        assertEquals(1, used.getUsedFlag());
        assertEquals("000001", used.getUseCode());
        assertEquals("สมชาย ใจดี (Somchai)", used.getUseName());
        assertEquals("สาขาสยาม / Siam branch", used.getUseAt());
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_coupon_layout).getVisibility());
        details.onBackPressed();
        // Passing the details result to the list as the framework would lowers the unused counter
        // from 3 to 2.
        shadowOf(list).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals("2", AppDriver.text(list.getActionBar().getCustomView(), R.id.actionbar_min));

        // With a wrong PIN on row 2, the server's refusal shows and the row stays unused.
        useCoupon(openCoupon(list, 2), "SP-2026-003", "0000");
        awaitDialog("รหัสร้านค้าไม่ถูกต้อง / Wrong shop PIN");
        assertEquals(0, storedCoupons().get(2).getUsedFlag());
    }

    @Test
    public void aCouponWithATimeLimitAsksForConfirmationAfterTheDatabase() throws Exception {
        // Row 1 of the sample data carries a time limit of 15.
        CouponDetailsActivity details = openCoupon(startList(), 1);
        details.getActionBar().getCustomView().findViewById(R.id.actionbar_detail_use_tv).performClick();
        assertEquals(String.format(details.getString(R.string.alert_message_confirm_use_coupon_format), "15"),
                AppDriver.dialogMessage());
        // After confirming, the usual coupon-code alert follows.
        pressPositive();
        assertEquals("ND-2026-002", AppDriver.dialogMessage());
    }

    @Test
    public void theListResendsANewPushIdToTheServer() throws Exception {
        startList();
        // Without Play services the first registration sends an empty token.
        assertEquals("", server.registration(AppDriver.IMEI).getString("token"));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With a package of that name installed, the next list start gets a push id and sends it
        // to the server.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        Robolectric.buildActivity(CouponListActivity.class).setup();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.registration(AppDriver.IMEI).optString("token").isEmpty();
            }
        });
        // The token the server received equals the id GCMPrefsUtils stored.
        assertEquals(GCMPrefsUtils.getRegistrationId(app), server.registration(AppDriver.IMEI).getString("token"));
    }
}
