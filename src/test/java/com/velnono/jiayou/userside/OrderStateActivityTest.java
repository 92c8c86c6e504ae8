/*
 * Robolectric tests of the order progress screen check its step times, its list of delivery time
 * changes, the merchant call and detail links, and reminders and refusals, comparing against
 * orders read straight from the server. The class also holds the static helpers the other order
 * tests import. drag sends a touch gesture, remindDialog answers the latest reminder dialog, texts
 * joins view texts, and screen names the activity and order an intent targets. Times are compared
 * only as HH:mm cut from server timestamps.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.*;
import android.widget.ListView;

import com.velnono.jiayou.userside.activity.order.OrderStateActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OrderStateActivityTest extends AppTestBase {

    /** A finger put down at ys[0], moved through the other heights and lifted. */
    static void drag(View v, int... ys) {
        // All events share one down time t and are 20 ms apart; for example, drag(v, 20, 420)
        // gives DOWN at y 20, MOVE at 420 after 20 ms and UP at 420 after 40 ms.
        long t = SystemClock.uptimeMillis();
        // The loop runs one step past the heights so the last event is the lift, which repeats the
        // last height; ys must hold at least one value.
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < ys.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 100, ys[Math.min(i, ys.length - 1)], 0));
        }
    }

    /** Taps a button of the remind dialog shown; its message. */
    static String remindDialog(int button) {
        // The message is read from the same view after the click, so it is returned even when the
        // click closes the dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(button).performClick();
        return text(dialog, R.id.tv_dialog_remind_content);
    }

    /** Waits for the state text (null: for the screen to close). */
    private static OrderStateActivity open(String id, String state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderStateActivity.class).putExtra("id", id);
        OrderStateActivity a = Robolectric.buildActivity(OrderStateActivity.class, intent).setup().get();
        // A null state means the screen is expected to finish by itself, as order 10 does by
        // opening the pay screen.
        waitFor(id, () -> state == null ? a.isFinishing() : text(a, R.id.tv_order_state_state).equals(state));
        return a;
    }

    private static String hhmm(JSONObject o, String key) {
        // Characters 11 to 15 are the HH:mm of a timestamp written as yyyy-MM-dd HH:mm:ss; a
        // missing key gives an empty string, and the substring then throws.
        return o.optString(key).substring(11, 16);
    }

    /** Each view's text, - when it is not shown, each followed by |. */
    static String texts(View root, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // Hidden views yield -, so a step that is laid out but not shown does not pass as
            // shown.
            s.append(root.findViewById(id).isShown() ? text(root, id) : "-").append('|');
        }
        return s.toString();
    }

    /** The screen an intent opens and the order (id, orderId or list position) it is given. */
    static String screen(Intent i) {
        // The regex keeps the simple class name, and the extra chosen is id, else orderId, else
        // position, as in DetailsMapActivity 1.
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                + i.getExtras().get(i.hasExtra("id") ? "id" : i.hasExtra("orderId") ? "orderId" : "position");
    }

    @Test
    public void deliveringOrderShowsItsTimesEtaChangeAndLinks() throws Exception {
        JSONObject order = call("showorder", "id=11").getJSONObject("result");
        // The first time change of order 11 feeds the single list row checked below.
        JSONObject change = call("time_list", "id=11").getJSONArray("result").getJSONObject(0);
        OrderStateActivity a = open("11", "商家派送中");
        View root = a.getWindow().getDecorView();
        String created = hhmm(order, "create_time");
        assertEquals("预计" + hhmm(order, "send_time") + "前到达|订单处理中 " + created + "|提交订单  " + created + "|-|-|",
                texts(root, R.id.tv_order_state_time, R.id.tv_order_state_step_time2, R.id.tv_order_state_step_time3,
                        R.id.tv_order_state_step_time4, R.id.tv_order_state_step_time5));
        ListView list = a.findViewById(R.id.lv_order_state);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row directly from the adapter, without waiting for layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("配送时间修改为" + hhmm(change, "send_time") + " " + hhmm(change, "create_time") + " 正在配送中 "
                + hhmm(change, "create_time"), text(row, R.id.tv_item_order_step_s) + " " + text(row, R.id.tv_item_order_step));

        // Clicks are repeated until a call intent appears, because the merchant phone arrives from
        // the server after the screen opens.
        waitFor("the call", () -> {   // once the service phone has arrived
            a.findViewById(R.id.ll_order_state_contact_merchant).performClick();
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        Intent call = nextStarted(a);
        assertEquals(Intent.ACTION_CALL + " tel:400-800-8888", call.getAction() + " " + call.getDataString());
        a.findViewById(R.id.btn_order_state_detail).performClick();
        assertEquals("OrderDetailActivity 11", screen(nextStarted(a)));
        // Opening the detail closes this screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void reminderIsRecordedAndAnotherScreenShowsItAfterPullToRefresh() throws Exception {
        OrderStateActivity first = open("12", "商家未接单");
        View root = first.getWindow().getDecorView();
        JSONObject order = call("showorder", "id=12").getJSONObject("result");
        String created = hhmm(order, "create_time");
        assertEquals("预计" + hhmm(order, "estimated_time") + "前接单|提交订单 " + created + "|订单处理中 " + created + "|-|-|",
                texts(root, R.id.tv_order_state_time, R.id.tv_order_state_step_time1, R.id.tv_order_state_step_time4,
                        R.id.tv_order_state_step_time2, R.id.tv_order_state_step_time5));

        OrderStateActivity second = open("12", "商家未接单");
        // Minutes are taken before and after the reminder, so a tap that crosses a minute boundary
        // still matches one of them.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        second.findViewById(R.id.iv_order_state_push_order).performClick();
        waitForToast("催单成功");
        String pushed = text(second, R.id.tv_order_state_step_time5), after = new SimpleDateFormat("HH:mm").format(new Date());
        assertTrue(pushed, pushed.equals("催单成功 " + before) || pushed.equals("催单成功 " + after));
        String reminded = hhmm(call("showorder", "id=12").getJSONObject("result"), "reminder_time");

        // The first screen, opened before the reminder, still hides step 5.
        assertEquals("-|", texts(root, R.id.tv_order_state_step_time5));
        drag(first.findViewById(R.id.srl_order_state), 20, 420);
        waitFor("the reminder after the refresh", () -> texts(root, R.id.tv_order_state_step_time5).equals("催单成功 " + reminded + "|"));
    }

    @Test
    public void refusedReminderAndPayableOrder() throws Exception {
        OrderStateActivity a = open("12", "商家未接单");
        // The order is cancelled on the server behind the open screen, so its reminder is refused.
        assertEquals(0, call("cancelorder", "id=12").getInt("code"));
        a.findViewById(R.id.iv_order_state_push_order).performClick();
        waitForToast("该订单不能催单");
        // The refused reminder leaves step 5 hidden.
        assertEquals("-|", texts(a.getWindow().getDecorView(), R.id.tv_order_state_step_time5));

        OrderStateActivity pay = open("10", null);
        // Order 10 awaits payment, so the screen forwards to the pay screen and finishes.
        assertEquals("OrderPayActivity 10", screen(nextStarted(pay)));
    }
}
