/*
 * Robolectric tests open the order detail screen for seeded orders by id and check the texts shown
 * for each order state and where its buttons lead. open polls until the order number is filled,
 * then returns the window's root view, so the static texts and screen helpers from the order state
 * tests can read it. tap clicks a view and returns the intent its activity started, or null if
 * none. Server calls made directly by the tests change orders between openings.
 */
package com.velnono.jiayou.userside;

import static com.velnono.jiayou.userside.OrderStateActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velnono.jiayou.userside.activity.order.OrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OrderDetailActivityTest extends AppTestBase {

    private static View open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("id", id);
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        // An empty order number means the order has not arrived yet.
        waitFor("order " + id, () -> text(a, R.id.tv_order_detail_order_number).length() > 0);
        return a.getWindow().getDecorView();
    }

    private static String state(View a) {
        return texts(a, R.id.tv_order_detail_order_state, R.id.tv_order_detail_option);
    }

    private static Intent tap(View a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        // The clicked view's context is treated as the activity that would start the next screen.
        return nextStarted((Activity) v.getContext());
    }

    @Test
    public void finishedOrderShowsDetailsInvoiceAndComment() throws Exception {
        // Reads the order number from the server, because the expected texts depend on it.
        String orderNo = call("showorder", "id=9").getJSONObject("result").getString("order_no");
        View a = open("9");
        assertEquals(orderNo + "|交易完成|去评价|闽D12345|92#|￥200|200.00|", texts(a, R.id.tv_order_detail_order_number,
                R.id.tv_order_detail_order_state, R.id.tv_order_detail_option, R.id.tv_order_detail_plate_number,
                R.id.tv_order_detail_gasoline_label, R.id.tv_order_detail_oil_quantity, R.id.tv_order_detail_money));
        Intent invoice = tap(a, R.id.tv_order_detail_apply_invoice);
        // type defaults to 0 when missing, so the assert requires the screen to pass 1.
        assertEquals("AddInvoiceActivity 9 1", screen(invoice) + " " + invoice.getIntExtra("type", 0));
        Intent comment = tap(a, R.id.tv_order_detail_option);
        assertEquals("CommentActivity 9 " + orderNo + " 0", screen(comment) + " " + comment.getStringExtra("orderNo")
                + " " + comment.getStringExtra("commentState"));
        // once issued, tapping the invoice opens it for a change
        assertEquals(0, call("invoice", "id=9&invoice_title=T&invoice_address=A").getInt("code"));
        // A fresh screen is opened so that it loads the invoice just issued; the title T and
        // address A come back as extras.
        invoice = tap(open("9"), R.id.ll_order_detail_invoice);
        assertEquals("AddInvoiceActivity 9 T A", screen(invoice) + " " + invoice.getStringExtra("invoice_title")
                + " " + invoice.getStringExtra("invoice_address"));
        // a finished order under 100 (user 2's order 14) gets no invoice
        assertNull(tap(open("14"), R.id.tv_order_detail_apply_invoice));
        // No screen was started, and the refusal shows as the latest toast.
        assertEquals("订单金额满一百才可以开发票", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachStateShowsItsTextAndOption() {
        assertEquals("未接单|取消订单|", state(open("12")));
        // A failed order hides its option, which texts shows as -.
        assertEquals("交易失败|-|", state(open("7")));
        View a = open("11");
        assertEquals("派送中|查看进度|OrderStateActivity 11", state(a) + screen(tap(a, R.id.tv_order_detail_option)));
        a = open("10");
        assertEquals("待支付|去支付|加满|OrderPayActivity 10", texts(a, R.id.tv_order_detail_order_state,
                R.id.tv_order_detail_option, R.id.tv_order_detail_oil_quantity) + screen(tap(a, R.id.tv_order_detail_option)));
        // commented, paid from the balance: no invoice section
        a = open("8");
        // Order 8 hides both the apply button and the invoice section, and its comment screen gets
        // commentState 1, where order 9 got 0.
        assertEquals("交易完成|查看评价|-|-|1", texts(a, R.id.tv_order_detail_order_state, R.id.tv_order_detail_option,
                R.id.tv_order_detail_apply_invoice, R.id.ll_order_detail_invoice)
                + tap(a, R.id.tv_order_detail_option).getStringExtra("commentState"));
    }

    @Test
    public void cancellingAnUnacceptedOrderAfterTheRemind() {
        View a = open("12");
        // A second screen on the same order loads it before the cancel below.
        View stale = open("12");
        a.findViewById(R.id.tv_order_detail_option).performClick();
        // The dialog's cancel button leaves the order unaccepted, as a reload confirms.
        remindDialog(R.id.tv_dialog_remind_cancel);
        assertEquals("未接单|取消订单|", state(open("12")));

        a.findViewById(R.id.tv_order_detail_option).performClick();
        assertEquals("确定取消订单吗？", remindDialog(R.id.tv_dialog_remind_yes));
        waitForToast("取消成功");
        // The screen that is already open updates itself to the failed state after the cancel.
        waitFor("交易失败", () -> state(a).equals("交易失败|-|"));

        // a screen opened before the cancel: the server refuses a second one
        stale.findViewById(R.id.tv_order_detail_option).performClick();
        remindDialog(R.id.tv_dialog_remind_yes);
        waitForToast("该订单不能取消");
    }
}
