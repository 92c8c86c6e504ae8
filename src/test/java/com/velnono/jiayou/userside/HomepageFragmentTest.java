/*
 * Drives MainActivity's home tab against the local server: the banner dots and the automatic page
 * turn, the first two oil prices, and the 加油 button in its three cases. The button opens login
 * when logged out and opens the newest unfinished order when there is one. Otherwise it shows an
 * order popup whose choices reach PlaceOrderActivity as intent extras. The helpers start the
 * activity and wait for answers, tap the button or popup views, and check the next started intent.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.activity.order.OrderPayActivity;
import com.velnono.jiayou.userside.activity.order.OrderStateActivity;
import com.velnono.jiayou.userside.activity.order.PlaceOrderActivity;
import com.velnono.jiayou.userside.activity.other.LoginActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.time.Duration;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home tab: banners, prices, and the 加油 button (login check, open-order check, order popup). */
public class HomepageFragmentTest extends AppTestBase {

    @Test
    public void homeShowsTheServersBannersWithOneDotEachAndTheFirstTwoPrices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout dots = main.findViewById(R.id.ll_fragment_homepage_banner_dot);
        ViewPager banner = main.findViewById(R.id.vp_fragment_homepage_banner);
        waitFor("banners and prices", () -> dots.getChildCount() > 0
                && text(main, R.id.tv_fragment_homepage_oilprices).length() > 0);
        // Four texts joined: the label and price of the first oil, then those of the second, so
        // one assertion checks both pairs.
        assertEquals("92#7.2595#7.72", text(main, R.id.tv_fragment_homepage_oil) + text(main, R.id.tv_fragment_homepage_oilprice)
                + text(main, R.id.tv_fragment_homepage_oils) + text(main, R.id.tv_fragment_homepage_oilprices));
        // One dot for each banner the server sends.
        assertEquals(2, dots.getChildCount());
        // Waits for the image itself, not just the page, before checking that dot 0 is the
        // highlighted one.
        waitFor("the banner image", () -> banner.getChildCount() > 0
                && ((ImageView) banner.getChildAt(0)).getDrawable() != null);
        assertDot(main, dots, 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the banner turns every 3 s
        assertDot(main, dots, 1);
        // on page 1, pages 0 and 2 each have their own image, ready to be swiped in
        assertEquals(3, IntStream.range(0, banner.getChildCount()).map(i -> banner.getChildAt(i).getLeft()).distinct().count());
    }

    @Test
    public void noBannersNoDots() {
        // Cleared before the activity starts, so the very first answer already has no banners.
        server.banners().clear();
        MainActivity main = start();
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.ll_fragment_homepage_banner_dot)).getChildCount());
    }

    private static void assertDot(MainActivity main, LinearLayout dots, int current) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Reads the colour of each dot's GradientDrawable background: blue_theme for the
            // current page, white for the others.
            int colour = ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
            assertEquals("dot " + i, main.getResources().getColor(i == current ? R.color.blue_theme : R.color.white), colour);
        }
    }

    @Test
    public void loggedOutTheButtonOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_fragment_homepage_top).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Without login state, the button also finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void withNoOpenOrderThePopupsChoicesGoToThePlaceOrderScreen() {
        SharedPreUtils.putBoolean("share_is_login", true);   // a user without orders: myorderinfo answers []
        SharedPreUtils.putString("share_user_id", "3");
        MainActivity main = start();
        // The default choices give label 0, money type 0 and an empty custom amount.
        PopupWindow popup = tap(main, null);
        assertPlaceOrder(main, popup, 0, 0, "");   // defaults: 92#, 200元
        assertFalse(popup.isShowing());
        assertPlaceOrder(main, tap(main, popup, R.id.tv_pop_place_order_gasoline_label_95, R.id.tv_pop_place_order_money_300), 1, 1, "");
        // Only the full-tank option is tapped here, yet label 1 from the earlier 95# choice
        // remains, so the popup keeps its selections across openings.
        assertPlaceOrder(main, tap(main, popup, R.id.tv_pop_place_order_money_full), 1, 2, "");
        // Choosing the custom amount selects money type 3; this is checked once a valid amount is
        // typed.
        tap(main, popup, R.id.tv_pop_place_order_gasoline_label_92, R.id.et_pop_place_order_money_other);
        EditText other = popup.getContentView().findViewById(R.id.et_pop_place_order_money_other);
        other.setText("99");
        // 99 is under the 100 minimum: a toast, no new screen, and the popup stays open.
        tap(null, popup, R.id.tv_pop_place_order_ensure);
        assertEquals("订单金额不能小于100元", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
        assertTrue(popup.isShowing());
        // A lone dot is no amount and gets the same refusal.
        other.setText(".");
        // Clearing the toasts first makes the next check see a new toast, because its text matches
        // the previous one.
        ShadowToast.reset();
        tap(null, popup, R.id.tv_pop_place_order_ensure);
        assertEquals("订单金额不能小于100元", ShadowToast.getTextOfLatestToast());
        other.setText("150");
        // 150 passes, and the typed string is sent unchanged.
        assertPlaceOrder(main, popup, 0, 3, "150");
    }

    @Test
    public void withAnOpenOrderTheButtonOpensThatOrder() throws Exception {
        loginAsSeedUser();   // orders 12 (state 1), 11 (state 3), 10 (state 4), newest first
        assertOpens(start(), OrderStateActivity.class, "12");
        // Cancels order 12 directly on the server, so the next start sees 11 as the newest open
        // order.
        assertEquals(0, call("cancelorder", "id=12").getInt("code"));   // as the order list's cancel does
        assertOpens(start(), OrderStateActivity.class, "11");
        SharedPreUtils.putString("share_user_id", "2");   // user 2: only order 13, state 4
        // The state 4 order opens the payment screen instead of the order state screen.
        assertOpens(start(), OrderPayActivity.class, "13");
    }

    /** MainActivity after the server's answers, minus the payment screen it may open by itself. */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.waitForAnswers();
        // Consuming this intent means later nextStarted calls see only intents caused by the
        // test's own taps.
        nextStarted(main);
        return main;
    }

    /** Taps 加油 (if main is given), then the popup's views; returns the popup. */
    private static PopupWindow tap(MainActivity main, PopupWindow popup, int... ids) {
        // With main null the popup must be passed in; with main set, the popup argument is ignored
        // and the newest popup is used.
        if (main != null) {
            main.findViewById(R.id.rl_fragment_homepage_top).performClick();
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        for (int id : ids) {
            popup.getContentView().findViewById(id).performClick();
        }
        return popup;
    }

    private static void assertPlaceOrder(MainActivity main, PopupWindow popup, int label, int moneyType, String value) {
        tap(null, popup, R.id.tv_pop_place_order_ensure);
        Intent intent = nextStarted(main);
        assertEquals(PlaceOrderActivity.class.getName(), intent.getComponent().getClassName());
        // Extras default to -1 so that a missing extra fails instead of matching 0.
        assertEquals(label, intent.getIntExtra("pop_gasoline_label", -1));
        assertEquals(moneyType, intent.getIntExtra("pop_money_type", -1));
        assertEquals(value, intent.getStringExtra("pop_money_value"));
    }

    private static void assertOpens(MainActivity main, Class<?> screen, String orderId) {
        main.findViewById(R.id.rl_fragment_homepage_top).performClick();
        // The toast and the started screen both come from this one click.
        assertEquals("有个订单未处理,无法下单", ShadowToast.getTextOfLatestToast());
        Intent intent = nextStarted(main);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(orderId, intent.getStringExtra("id"));
    }
}
