/*
 * Checks what MainActivity does on start and on back. It covers the home tab filled from the
 * server's notice, the tab bar's colours and visible fragments, the LocationService it starts and
 * what that service stores, the update dialog with its three-day limit, the jump to an unpaid
 * order's payment and the double back to exit. waitForAnswers, which other tests also use, reads
 * the thread pool behind HttpClientUtil's AsyncHttpClient by reflection. It waits until every
 * submitted task has completed, then idles the main looper so the posted callbacks have run.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.activity.order.OrderPayActivity;
import com.velnono.jiayou.userside.service.LocationService;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App start: MainActivity with its tabs, the location fix, the update offer, the unpaid-order jump and the exit. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsHomeFromServerAndTabsSwitchWithTheirColours() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notice comes from a request, so the view is polled until it is non-empty.
        waitFor("the notice", () -> text(main, R.id.tv_fragment_homepage_notice).length() > 0);
        assertEquals("即日起厦门思明区、湖里区提供送油上门服务，欢迎下单！", text(main, R.id.tv_fragment_homepage_notice));
        assertTab(main, 0);
        // Going to 1, then 2, then back to 0 checks that a fragment hidden earlier is shown again.
        for (int tab : new int[] {1, 2, 0}) {
            ((RadioGroup) main.findViewById(R.id.rg_main_button)).getChildAt(tab).performClick();
            // The fragment transaction runs on the main looper, so it is idled before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTab(main, tab);
        }
    }

    /**
     * For each of the three tabs, the checked one must use blue_theme text and the others
     * gray_tab. Only the fragment tagged for the checked tab may be visible; a fragment not yet
     * added counts as hidden.
     */
    private static void assertTab(MainActivity main, int checked) {
        RadioGroup tabs = main.findViewById(R.id.rg_main_button);
        String[] tags = {"HomePageFragment", "OrderFragment", "MineFragment"};
        for (int i = 0; i < tags.length; i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            assertEquals(main.getResources().getColor(i == checked ? R.color.blue_theme : R.color.gray_tab),
                    tab.getCurrentTextColor());
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
            // The tag serves as the assertion message, so a failure names the tab.
            assertEquals(tags[i], i == checked, f != null && f.isVisible());
        }
    }

    @Test
    public void locationServiceStoresTheFix() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Set before the service is built, so its lookup reports these coordinates.
        System.setProperty("stub.location", "24.4731,118.1139");   // at 厦门火车站

        // The service is created and started with start id 1; its fix is handled on the main
        // looper, which is idled next.
        LocationService service = Robolectric.buildService(LocationService.class, started).create()
                .startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are stored with ten decimals, so 24.4731 reads back as 24.4731000000. City
        // and area are stored separately and joined here without a space.
        assertEquals("24.4731000000,118.1139000000 厦门市思明区 福建省厦门市思明区厦禾路900号",
                SharedPreUtils.getString("share_latitude") + "," + SharedPreUtils.getString("share_longitude") + " "
                + SharedPreUtils.getString("local_city_name") + SharedPreUtils.getString("local_area_name") + " "
                + SharedPreUtils.getString("local_address_total"));
        // After storing the fix the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void newerVersionIsOfferedAtMostOnceInThreeDays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is read through the dialog's decor view because the view belongs to the
        // dialog's window, not to the activity.
        assertEquals("发现新版本：1.1\n是否现在升级？", text(dialog.getWindow().getDecorView(), R.id.tv_dialog_remind_content));
        dialog.findViewById(R.id.tv_dialog_remind_yes).performClick();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Accepting the update opens the download link with ACTION_VIEW.
        assertEquals("http://203.0.113.10/upload/app.apk", view.getDataString());

        // A second start right away must not offer again; waitForAnswers lets its version check
        // finish, so a late dialog would be counted.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForAnswers();
        // getShownDialogs counts every dialog shown in this test, so one means only the first
        // start offered an update.
        assertEquals("no second offer within 3 days", 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loggedInWithAnUnpaidOrderOpensItsPayment() {
        loginAsSeedUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] pay = new Intent[1];
        waitFor("the payment screen", () -> (pay[0] = nextStarted(main)) != null);
        assertEquals(OrderPayActivity.class.getName(), pay[0].getComponent().getClassName());
        // The order id travels as the string extra "id".
        assertEquals("10", pay[0].getStringExtra("id"));
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only toasts and keeps the activity; the second comes straight
        // after, so it finishes.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** Idles until every request sent so far is answered and its answer handled. */
    static void waitForAnswers() {
        ThreadPoolExecutor pool;
        try {
            // The client field is private, so it is read by reflection; a missing field becomes an
            // AssertionError that fails the test.
            Field f = HttpClientUtil.class.getDeclaredField("client");
            f.setAccessible(true);
            pool = (ThreadPoolExecutor) ((AsyncHttpClient) f.get(
                    HttpClientUtil.getInstance(RuntimeEnvironment.getApplication()))).getThreadPool();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Equal task and completed counts mean every request sent so far has finished on its
        // worker thread; the idle that follows runs the callbacks they posted.
        waitFor("the server's answers", () -> pool.getTaskCount() == pool.getCompletedTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
