/*
 * Boots the app under Robolectric against a local coupon server, waits until the coupon list fills
 * or a dialog appears, then prints the action bar's two counts, every list row and any dialog
 * message, with AppDriver.giveDeviceImei called before the launch.
 */
package th.brivonix.shopicc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import couponserver.CouponServer;

/**
 * Starts the app as Android does (ShopiccApplication, then the manifest's launcher activity)
 * against the coupon server stand-in, and prints what the coupon list shows. Not part of the
 * normal test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The finally block stops this port-80 server even when the launch or the wait throws.
        CouponServer server = CouponServer.start(new File("stubs/server/data/coupons.json"), 80);
        try {
            AppDriver.giveDeviceImei();
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            // The launcher activity comes from the manifest instead of being named here, so the
            // run follows whatever activity the manifest declares.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            System.out.println("Launcher: " + launch.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // Robolectric's setup() drives the activity through create, start, resume and visible,
            // so its views exist before the list is looked up.
            final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            final ListView list = (ListView) activity.findViewById(R.id.cpl_listview);
            // Either at least one row or a dialog message ends the wait, so an error dialog
            // doesn't leave the run waiting for rows that never come.
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getCount() > 0 || AppDriver.dialogMessage() != null;
                }
            });
            View bar = activity.getActionBar().getCustomView();
            System.out.println("Available / total: " + AppDriver.text(bar, R.id.actionbar_min) + " / " + AppDriver.text(bar, R.id.actionbar_max));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is inflated fresh through getView with no recycled view, so its texts
                // come from the adapter's current data.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("Row " + (i + 1) + ": " + AppDriver.text(row, R.id.item_title_tv) + " | " + AppDriver.text(row, R.id.item_desc_tv)
                        + " | expires " + AppDriver.text(row, R.id.item_expire_date_tv)
                        + (row.findViewById(R.id.item_did_use_tv).getVisibility() == View.VISIBLE ? " | used" : ""));
            }
            System.out.println("Dialog: " + AppDriver.dialogMessage());
        } finally {
            server.stop();
        }
    }
}
