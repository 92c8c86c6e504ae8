/*
 * Robolectric tests of the order payment screen check the amount it shows after the shop discount
 * and red packet, and the extras it hands to the payment screen. They also cover choosing another
 * red packet through the red-packet list and refreshing the amount. open logs in, builds the
 * screen from the given intent and polls until the amount equals the expected text, so every later
 * assert sees a loaded order. Some tests first create or pay orders with direct server calls so
 * the screen loads those states.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnono.jiayou.userside.activity.homepage.PaymentActivity;
import com.velnono.jiayou.userside.activity.mine.PayRedPacketActivity;
import com.velnono.jiayou.userside.activity.order.OrderPayActivity;
import com.velnono.jiayou.userside.view.pulltorefresh.ChiPullToRefreshListView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderPayActivityTest extends AppTestBase {

    private OrderPayActivity open(Intent intent, String shown) {
        loginAsSeedUser();
        OrderPayActivity a = Robolectric.buildActivity(OrderPayActivity.class, intent).setup().get();
        // Comparing against the expected text polls past whatever the view shows while loading.
        waitFor("amount " + shown, () -> shown.equals(text(a, R.id.tv_order_pay_money)));
        return a;
    }

    @Test
    public void showsAmountLessBestRedPacketsAndPays() {
        OrderPayActivity a = open(new Intent().putExtra("id", "10"), "230.00");
        // 300 less 20 from the shop and 50 from the red packet gives the 230.00 shown.
        assertEquals("20.0", text(a, R.id.tv_order_pay_appoint_shopactivity));
        assertEquals("50.0", text(a, R.id.tv_order_pay_appoint_redpack));
        assertEquals("加满", text(a, R.id.tv_order_pay_oil_quantity));

        a.findViewById(R.id.btn_order_pay_payment).performClick();
        Intent pay = nextStarted(a);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("10", pay.getStringExtra("orderId"));
        assertEquals(text(a, R.id.tv_order_pay_order_number), pay.getStringExtra("orderNo"));
        assertEquals("7", pay.getStringExtra("staffId"));
        // The payment screen gets the discounted price, not the order total.
        assertEquals("230.00", pay.getStringExtra("orderPrice"));
        assertEquals("2", pay.getStringExtra("ticketid"));
        assertEquals("7", pay.getStringExtra("ticketids"));
        // Starting payment closes this screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void choosingRedPacketChangesAmountAndOneAboveTheLimitIsRefused() {
        OrderPayActivity a = open(new Intent(), "230.00");   // no "id": the first state-4 order (10)
        a.findViewById(R.id.ll_order_pay_redpack).performClick();
        Intent pick = nextStarted(a);
        // The red packet list gets the total before any discount, 300.00, to check each packet's
        // minimum against.
        assertEquals("300.00", pick.getStringExtra("OrderPrice"));
        PayRedPacketActivity p = Robolectric.buildActivity(PayRedPacketActivity.class, pick).setup().get();

        row(p, "100").performClick();
        // The 100 packet needs an order of 500, so the toast refuses it and the list stays open.
        waitForToast("订单金额需满500.0元");
        assertFalse(p.isFinishing());

        row(p, "10").performClick();
        assertTrue(p.isFinishing());
        // Choosing the 10 packet finishes the list with RESULT_OK and redpackid 1 in the result
        // intent.
        Intent chosen = shadowOf(p).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("1", chosen.getStringExtra("redpackid"));

        // Hands the result back to the payment screen, as the finished list would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, chosen);
        assertEquals("10.0", text(a, R.id.tv_order_pay_appoint_redpack));
        // 300 less 20 from the shop and the new 10 packet gives 270.00.
        assertEquals("270.00", text(a, R.id.tv_order_pay_money));
        a.findViewById(R.id.btn_order_pay_payment).performClick();
        Intent pay = nextStarted(a);
        assertEquals("270.00", pay.getStringExtra("orderPrice"));
        assertEquals("1", pay.getStringExtra("ticketid"));
    }

    @Test
    public void amountLessRedPacketsShowsTwoDecimals() throws Exception {
        String id = call("make_order", "uid=1&goods_id=1&order_amount=140.20&due_time=2026-12-16+12:00:00&car_id=1"
                + "&car_num=X12345&accept_name=A&mobile=13800138000&address=X").getString("result");
        // With a German default locale, number formatting can use a decimal comma, so both the
        // shown amount and the extra are required to keep a point.
        Locale.setDefault(Locale.GERMANY);   // a device whose numbers have a decimal comma
        // 140.20 − 5 − 10 = 125.20.
        OrderPayActivity a = open(new Intent().putExtra("id", id), "125.20");   // less 5 (shop) and 10 (user)
        a.findViewById(R.id.btn_order_pay_payment).performClick();
        assertEquals("125.20", nextStarted(a).getStringExtra("orderPrice"));
    }

    @Test
    public void amountOwedAgainAfterRefreshIsPaid() throws Exception {
        String id = call("make_order", "uid=1&goods_id=1&order_amount=12&due_time=2026-12-16+12:00:00&car_id=1"
                + "&car_num=X12345&accept_name=A&mobile=13800138000&address=X").getString("result");
        // The negative remainder shows as 0.00 rather than a value below zero.
        OrderPayActivity a = open(new Intent().putExtra("id", id), "0.00");   // 5 (shop) and 10 (user) exceed 12
        // Spends red packet 1 on order 10 through the server, so this order loses its 10 off.
        call("checkpay", "uid=1&order_id=10&ticket_id=1");   // the 10 is spent on order 10
        call("payment", "uid=1&order_id=10&pay_type=1");
        // Dragging down from 20 to 420 pulls to refresh the order.
        OrderStateActivityTest.drag(a.findViewById(R.id.srl_order_pay), 20, 420);
        // 12 − 5 = 7.00, now that only the shop discount remains.
        waitFor("amount 7.00", () -> "7.00".equals(text(a, R.id.tv_order_pay_money)));
        a.findViewById(R.id.btn_order_pay_payment).performClick();
        assertEquals("7.00", nextStarted(a).getStringExtra("orderPrice"));
    }

    @Test
    public void payAndRedPacketWaitForTheOrder() {
        loginAsSeedUser();
        // Taps made straight after setup, without waiting for the order to load, must start
        // neither screen.
        OrderPayActivity a = Robolectric.buildActivity(OrderPayActivity.class, new Intent().putExtra("id", "99")).setup().get();
        a.findViewById(R.id.btn_order_pay_payment).performClick();
        a.findViewById(R.id.ll_order_pay_redpack).performClick();
        assertNull(nextStarted(a));
    }

    /** The list row whose red packet is worth the given yuan. */
    private static View row(PayRedPacketActivity p, String money) {
        ListView list = ((ChiPullToRefreshListView) p.findViewById(R.id.lv_red_packet_content)).getRefreshableView();
        // A one-element array lets the lambda store the row it finds.
        View[] found = new View[1];
        waitFor("red packet " + money, () -> {
            // Only laid-out children are scanned on each poll, and a later match overwrites an
            // earlier one.
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i).findViewById(R.id.tv_item_red_packet_money);
                if (v != null && money.equals(((TextView) v).getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
