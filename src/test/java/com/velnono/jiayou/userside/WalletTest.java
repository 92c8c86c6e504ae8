/*
 * Tests the wallet: the balance and bill list, recharging with an invoice through Alipay and
 * WeChat, refusal of bad amounts and incomplete invoice forms, and an invoice attached to an
 * order. wallet() logs in and waits for the balance. start asserts that each started intent
 * targets the expected class before building it, so every hop between screens is checked. Because
 * each activity is built on its own, a form's result is handed back to the recharge screen by hand
 * with shadowOf(r).receiveResult.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velnono.jiayou.userside.activity.mine.AddInvoiceActivity;
import com.velnono.jiayou.userside.activity.mine.BillDetailActivity;
import com.velnono.jiayou.userside.activity.mine.MyWalletActivity;
import com.velnono.jiayou.userside.activity.mine.RechargeActivity;
import com.velnono.jiayou.userside.activity.order.OrderDetailActivity;
import com.velnono.jiayou.userside.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WalletTest extends AppTestBase {

    /**
     * The same title and address are used for recharge and order invoices and compared with what
     * the screens show back.
     */
    private static final String TITLE = "厦门某某公司", ADDRESS = "厦门市思明区厦禾路900号";

    private MyWalletActivity wallet() {
        loginAsSeedUser();
        MyWalletActivity w = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // 500.00 is the seed's 600.00 recharge less its 100.00 order payment, the two entries the
        // bill list shows.
        waitFor("balance", () -> "￥500.00".equals(text(w, R.id.tv_my_wallet_balance)));
        return w;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // This fails with an AssertionError on a mismatch, before any activity is built; an intent
        // without a component would throw a NullPointerException here instead.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void submitInvoice(AddInvoiceActivity form, String title, String address) {
        type(form, R.id.et_add_invoice_title, title);
        type(form, R.id.et_add_invoice_address, address);
        form.findViewById(R.id.btn_add_invoice_confirm).performClick();
    }

    @Test
    public void walletShowsBalanceAndBillDetail() {
        MyWalletActivity w = wallet();
        w.findViewById(R.id.tv_layout_title_right).performClick();
        BillDetailActivity bill = start(BillDetailActivity.class, nextStarted(w));
        ListView list = bill.findViewById(R.id.lv_bill_detail_content);
        // Both counts are checked so getChildAt below returns laid-out rows. The order payment
        // comes first, then the recharge: 600.00 - 100.00 = 500.00, matching the balance.
        waitFor("account entries", () -> list.getChildCount() == 2 && list.getAdapter().getCount() == 2);
        assertTrue(text(list.getChildAt(0), R.id.tv_item_bill_content).startsWith("订单支付 "));
        assertEquals("-100.00", text(list.getChildAt(0), R.id.tv_item_bill_money));
        assertEquals("账户充值", text(list.getChildAt(1), R.id.tv_item_bill_content));
        assertEquals("+600.00", text(list.getChildAt(1), R.id.tv_item_bill_money));
    }

    @Test
    public void rechargeWithInvoiceIsCreatedAndFailsUnpaidAlipay() {
        MyWalletActivity w = wallet();
        w.findViewById(R.id.btn_my_wallet_recharge).performClick();
        RechargeActivity r = start(RechargeActivity.class, nextStarted(w));
        type(r, R.id.et_recharge_amount, "150");
        // Entering an amount makes the invoice section visible.
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_recharge_invoice_container).getVisibility());

        r.findViewById(R.id.tv_recharge_apply_invoice).performClick();
        Intent ask = nextStarted(r);
        // Type 0 is used for recharge invoices. There is no rechargeId yet because the recharge
        // has not been created.
        assertEquals(0, ask.getIntExtra("type", -1));
        assertFalse(ask.hasExtra("rechargeId"));
        AddInvoiceActivity form = start(AddInvoiceActivity.class, ask);
        submitInvoice(form, TITLE, ADDRESS);
        // Checked straight after the click with no wait: without a rechargeId the form finishes at
        // once and returns its fields as a result instead of calling the server.
        assertTrue(form.isFinishing());
        // The form's result code and intent are delivered to the recharge screen by hand.
        shadowOf(r).receiveResult(ask, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_recharge_invoice).getVisibility());
        assertEquals(TITLE, text(r, R.id.tv_recharge_invoice_title));
        assertEquals(ADDRESS, text(r, R.id.tv_recharge_invoice_address));

        r.findViewById(R.id.btn_recharge_confirm).performClick();
        // PayTask, never set to paid in this test, answers 6001 (cancelled), so the recharge fails
        // and the screen stays open.
        waitForToast("充值失败");
        assertFalse(r.isFinishing());

        // the server now holds recharge 1 (the first since the seed), which takes an invoice
        AddInvoiceActivity recharge = start(AddInvoiceActivity.class,
                new Intent(r, AddInvoiceActivity.class).putExtra("type", 0).putExtra("rechargeId", "1"));
        // With a rechargeId the form submits to the server, so the test waits for the toast
        // instead of checking at once.
        submitInvoice(recharge, TITLE, ADDRESS);
        waitForToast("提交成功");
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void wechatRechargeEndsInFailBroadcast() {
        loginAsSeedUser();
        RechargeActivity r = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        type(r, R.id.et_recharge_amount, "50");
        r.findViewById(R.id.tv_recharge_wechat).performClick();
        r.findViewById(R.id.btn_recharge_confirm).performClick();
        Intent[] wx = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; polling continues until
        // a started intent appears.
        waitFor("WeChat's answer", () -> (wx[0] = nextStarted(r)) != null);
        start(WXPayEntryActivity.class, wx[0]); // it broadcasts WeChat's answer
        // The failed answer comes back as a broadcast, giving the same failure toast as Alipay;
        // the screen stays open.
        waitForToast("充值失败");
        assertFalse(r.isFinishing());
    }

    @Test
    public void refusesBadAmountsAndIncompleteInvoice() {
        loginAsSeedUser();
        RechargeActivity r = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // The cases are empty, zero, and one cent over 5000. Each toast is read right after the
        // click with no wait, so these refusals happen synchronously; c[0] names the failing case.
        String[][] cases = {{"", "请输入充值金额"}, {"0", "充值金额不能小于0"}, {"5000.01", "充值金额不能大于5000"}};
        for (String[] c : cases) {
            type(r, R.id.et_recharge_amount, c[0]);
            r.findViewById(R.id.btn_recharge_confirm).performClick();
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        r.findViewById(R.id.tv_recharge_apply_invoice).performClick();
        AddInvoiceActivity form = start(AddInvoiceActivity.class, nextStarted(r));
        // A title of a single space counts as missing, so blank input is refused like empty input.
        submitInvoice(form, " ", ADDRESS);
        assertEquals("请输入发票抬头", ShadowToast.getTextOfLatestToast());
        submitInvoice(form, TITLE, "");
        assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // no recharge was created, so there is none to invoice
        form = start(AddInvoiceActivity.class, new Intent(r, AddInvoiceActivity.class).putExtra("rechargeId", "1"));
        // The server refuses the invoice because no recharge 1 exists, and the form stays open.
        submitInvoice(form, TITLE, ADDRESS);
        waitForToast("充值记录不存在");
        assertFalse(form.isFinishing());
    }

    @Test
    public void orderInvoiceIsStoredAndShownInOrderDetail() {
        loginAsSeedUser();
        ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("id", "9")).setup();
        OrderDetailActivity detail = c.get();
        View apply = detail.findViewById(R.id.tv_order_detail_apply_invoice);
        // The apply-invoice view turning visible is the sign that order 9 has loaded and can be
        // clicked.
        waitFor("order 9", () -> apply.getVisibility() == View.VISIBLE);
        apply.performClick();
        Intent ask = nextStarted(detail);
        // Type 1 is used for order invoices, and the order's id travels as "orderId".
        assertEquals(1, ask.getIntExtra("type", -1));
        assertEquals("9", ask.getStringExtra("orderId"));
        AddInvoiceActivity form = start(AddInvoiceActivity.class, ask);
        submitInvoice(form, TITLE, ADDRESS);
        waitForToast("提交成功");
        assertTrue(form.isFinishing());

        // Cycling pause and resume is how the detail screen is made to show the stored invoice;
        // the wait below then polls for it.
        c.pause().resume();
        waitFor("invoice shown", () -> detail.findViewById(R.id.ll_order_detail_invoice).getVisibility() == View.VISIBLE);
        assertEquals(TITLE, text(detail, R.id.tv_order_detail_invoice_title));
        assertEquals(ADDRESS, text(detail, R.id.tv_order_detail_invoice_address));
    }
}
