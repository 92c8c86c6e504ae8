/*
 * Robolectric tests drive the payment screen against the server that AppTestBase provides: each
 * test logs in as the seed user, reaches PaymentActivity through OrderPayActivity's pay button
 * with openPayment, picks a payment method, then checks the screen started next, the toasts, and
 * the order and balance records read back with call(). PayTask and WXAPIFactory each have a static
 * setPaid switch that decides whether their payments succeed; unpaid() turns both off after every
 * test. Screens open after asynchronous server answers, so results are polled with waitFor rather
 * than read at once.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnono.jiayou.userside.activity.homepage.PaymentActivity;
import com.velnono.jiayou.userside.activity.homepage.PaymentSuccessActivity;
import com.velnono.jiayou.userside.activity.mine.AddInvoiceActivity;
import com.velnono.jiayou.userside.activity.mine.MyWalletActivity;
import com.velnono.jiayou.userside.activity.order.OrderPayActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.wxapi.WXPayEntryActivity;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentActivityTest extends AppTestBase {

    @After
    public void unpaid() {
        // Runs after each test, failed ones included, because the switches are static and outlive
        // the test instance, so a test that sets one cannot leak a success into the next.
        PayTask.setPaid(false);
        WXAPIFactory.setPaid(false);
    }

    @Test
    public void payByBalanceDebitsItTellsMerchantAndOpensSuccess() throws Exception {
        loginAsSeedUser();
        PaymentActivity p = openPayment("10", "230.00");
        assertEquals("230.00", text(p, R.id.tv_payment_money));
        p.findViewById(R.id.tv_payment_pay).performClick();
        // A balance payment asks for confirmation first; the yes button of that latest dialog is
        // what starts the debit.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_yes).performClick();

        Intent success = waitForStart(p);
        assertEquals(PaymentSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("10", success.getStringExtra("orderId"));
        assertEquals("230.00", text(p, R.id.tv_payment_money));
        // After paying, the server reports the order with status 5, and the staff member with id 7
        // gets exactly one push containing the paid-order text.
        assertEquals("5", call("showorder", "id=10").getJSONObject("result").getString("status"));
        waitFor("push to staff 7", () -> server.pushes("7").size() == 1);
        assertTrue(server.pushes("7").get(0).contains("你有被支付完成的订单"));
        // The wallet screen loads the balance anew: the seed user starts at 500.00 (the next test
        // sees it untouched), and 500.00 - 230.00 leaves the ￥270.00 waited for here.
        MyWalletActivity w = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        waitFor("balance", () -> "￥270.00".equals(text(w, R.id.tv_my_wallet_balance)));
    }

    @Test
    public void balanceCancelDoesNothingAndTooSmallBalanceIsRefused() throws Exception {
        loginAsSeedUser();
        PaymentActivity p = openPayment("10", "230.00");
        p.findViewById(R.id.tv_payment_pay).performClick();
        Dialog remind = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog; the later check that user 1 still has 500.00 shows no
        // debit happened.
        remind.findViewById(R.id.tv_dialog_remind_cancel).performClick();
        assertFalse(remind.isShowing());

        // Switching the stored user id makes the next screen act as user 2, whose 10.00 balance
        // cannot cover order 13's 280.00.
        SharedPreUtils.putString("share_user_id", "2");
        PaymentActivity p2 = openPayment("13", "280.00");
        p2.findViewById(R.id.tv_payment_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_yes).performClick();
        waitForToast("余额不足");
        assertFalse(p2.isFinishing());
        assertNull(nextStarted(p2));
        assertEquals("10.00", call("account_log", "uid=2").getJSONObject("result").getString("balance"));
        assertEquals("500.00", call("account_log", "uid=1").getJSONObject("result").getString("balance"));
        assertFalse(p.isFinishing());
    }

    @Test
    public void wechatAndAlipayFailUnlessPaid() {
        loginAsSeedUser();
        PaymentActivity p = openPayment("10", "230.00");
        // Selecting WeChat and paying does not pay in place: it starts WXPayEntryActivity, and
        // building that activity from the same intent is what delivers the failure toast while the
        // switch is off.
        p.findViewById(R.id.tv_payment_wechat).performClick();
        p.findViewById(R.id.tv_payment_pay).performClick();
        Intent wx = waitForStart(p);
        assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
        waitForToast("支付失败");

        // Clears the recorded toasts so the next wait can only be met by the Alipay attempt's own
        // failure toast.
        ShadowToast.reset();
        p.findViewById(R.id.tv_payment_alipay).performClick();
        p.findViewById(R.id.tv_payment_pay).performClick();
        waitForToast("支付失败");
        assertFalse(p.isFinishing());

        // Alipay stays selected after its failure, so the next tap on pay retries it; with the
        // switch on, it now opens the success screen.
        PayTask.setPaid(true);
        p.findViewById(R.id.tv_payment_pay).performClick();
        assertEquals(PaymentSuccessActivity.class.getName(), waitForStart(p).getComponent().getClassName());
    }

    @Test
    public void invoiceOnlyFor100OrMore() {
        loginAsSeedUser();
        PaymentActivity p = openPayment("10", "230.00");
        // The order's 230.00 is above the 100 limit, so once Alipay is chosen the invoice link
        // shows.
        View apply = p.findViewById(R.id.tv_payment_apply_invoice);
        p.findViewById(R.id.tv_payment_alipay).performClick();
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        Intent ask = nextStarted(p);
        assertEquals(AddInvoiceActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, ask.getIntExtra("type", 0));
        AddInvoiceActivity inv = Robolectric.buildActivity(AddInvoiceActivity.class, ask).setup().get();
        ((EditText) inv.findViewById(R.id.et_add_invoice_title)).setText("厦门某某公司");
        ((EditText) inv.findViewById(R.id.et_add_invoice_address)).setText("厦禾路900号");
        inv.findViewById(R.id.btn_add_invoice_confirm).performClick();
        waitFor("invoice saved", inv::isFinishing);
        // Robolectric does not route results between activities, so the invoice form's result code
        // and intent are handed to the payment screen by hand; the screen then shows the invoice
        // panel in place of the link.
        shadowOf(p).receiveResult(ask, shadowOf(inv).getResultCode(), shadowOf(inv).getResultIntent());
        assertEquals(View.VISIBLE, p.findViewById(R.id.ll_payment_invoice).getVisibility());
        assertEquals(View.GONE, apply.getVisibility());
        assertEquals("厦门某某公司", text(p, R.id.tv_payment_invoice_title));

        // A copy of the same start intent with orderPrice 0.00 gives an order under 100, where
        // tapping the link only shows the refusal toast and starts nothing.
        Intent small = new Intent(p.getIntent()).putExtra("orderPrice", "0.00");
        PaymentActivity p2 = Robolectric.buildActivity(PaymentActivity.class, small).setup().get();
        p2.findViewById(R.id.tv_payment_alipay).performClick();
        p2.findViewById(R.id.tv_payment_apply_invoice).performClick();
        assertEquals("订单金额大于100才可开发票", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(p2));
    }

    @Test
    public void paidOrderOpensSuccessOnResume() {
        loginAsSeedUser();
        PaymentActivity p = openPayment("9", "145.00");
        // Order 9 is already paid, so the payment screen opens the success screen on its own and
        // finishes, with no tap needed.
        Intent success = waitForStart(p);
        assertEquals(PaymentSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("9", success.getStringExtra("orderId"));
        assertTrue(p.isFinishing());
    }

    /** PaymentActivity started as OrderPayActivity starts it for that order, once its amount reads as given. */
    private static PaymentActivity openPayment(String orderId, String amount) {
        OrderPayActivity o = Robolectric.buildActivity(OrderPayActivity.class,
                new Intent().putExtra("id", orderId)).setup().get();
        // The pay button is tapped only once the order amount has appeared on the order screen.
        waitFor("amount " + amount, () -> amount.equals(text(o, R.id.tv_order_pay_money)));
        o.findViewById(R.id.btn_order_pay_payment).performClick();
        // The intent OrderPayActivity started is replayed into a new PaymentActivity, since
        // Robolectric records started activities without creating them.
        return Robolectric.buildActivity(PaymentActivity.class, nextStarted(o)).setup().get();
    }

    private static Intent waitForStart(Activity a) {
        // A one-element array lets the polling lambda keep the intent it found, so the intent
        // returned is the one the condition saw and nextStarted is not asked a second time.
        Intent[] next = new Intent[1];
        waitFor("next screen", () -> (next[0] = nextStarted(a)) != null);
        return next[0];
    }
}
