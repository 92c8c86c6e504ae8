/*
 * Drives the red-packet list, the packet picker shown when paying, and the packet detail screen,
 * and checks each row and field against the server's seeded packets. The list helper reaches
 * through the pull-to-refresh wrapper to its ListView, and the detail helper builds a detail
 * screen and waits for its load. In the first test, a row click is captured with nextStarted and
 * that intent is fed to detail, so the detail screen loads whatever "redids" the list put in it.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.velnono.jiayou.userside.activity.mine.PayRedPacketActivity;
import com.velnono.jiayou.userside.activity.mine.RedPacketActivity;
import com.velnono.jiayou.userside.activity.mine.RedPacketDetailActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.view.pulltorefresh.ChiPullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RedPacketActivityTest extends AppTestBase {

    /**
     * The validity period is two dates with a four-digit year, the first at 00:00:00 and the
     * second at 23:59:59, joined by 至. Only this shape is checked, never the actual dates.
     */
    private static final String DATES = "\\d{4}-\\d\\d-\\d\\d 00:00:00至\\d{4}-\\d\\d-\\d\\d 23:59:59";

    private static ListView list(Activity a) {
        // The view with this id is the pull-to-refresh wrapper, and getRefreshableView gives the
        // inner ListView whose children are the rows.
        return ((ChiPullToRefreshListView) a.findViewById(R.id.lv_red_packet_content)).getRefreshableView();
    }

    private static RedPacketDetailActivity detail(Intent intent) {
        RedPacketDetailActivity d = Robolectric.buildActivity(RedPacketDetailActivity.class, intent).setup().get();
        // The detail fields are filled after a load, so a non-empty name is the sign that the data
        // has arrived before any field is read.
        waitFor("redpacket_detail", () -> text(d, R.id.tv_red_packet_detail_name).length() > 0);
        return d;
    }

    @Test
    public void listsOpenPacketsAndOpensDetail() {
        loginAsSeedUser();
        RedPacketActivity a = Robolectric.buildActivity(RedPacketActivity.class).setup().get();
        ListView lv = list(a);
        // The adapter count shows the data came back, and the child count shows the rows are laid
        // out, so getChildAt(i) below returns real rows. Packets 4 and 5 are expected to be left
        // out of the three.
        waitFor("3 rows (packets 4 used, 5 closed)", () -> lv.getChildCount() == 3 && lv.getAdapter().getCount() == 3);
        // Each entry holds the money, condition and name in list order; the time is checked
        // separately against DATES.
        String[][] rows = {{"10", "无使用门槛", "新用户红包"}, {"50", "满200可使用", "满200减50"}, {"100", "满500可使用", "满500减100"}};
        for (int i = 0; i < rows.length; i++) {
            View row = lv.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.tv_item_red_packet_money));
            assertEquals(rows[i][1], text(row, R.id.tv_item_red_packet_condition_small));
            assertEquals(rows[i][2], text(row, R.id.tv_item_red_packet_name));
            assertTrue(text(row, R.id.tv_item_red_packet_time).matches(DATES));
        }
        View second = lv.getChildAt(1);
        // The second row is the 50-off-200 packet, so its click must start the detail screen with
        // "redids" = "2".
        second.performClick();
        Intent intent = nextStarted(a);
        assertEquals(RedPacketDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("redids"));
        RedPacketDetailActivity d = detail(intent);
        assertEquals("面值:50元", text(d, R.id.tv_red_packet_detail_money));
        assertEquals("满200减50", text(d, R.id.tv_red_packet_detail_name));
        // The detail screen must show exactly the same period text as the row it came from.
        assertEquals(text(second, R.id.tv_item_red_packet_time), text(d, R.id.tv_red_packet_detail_available_time));
        assertEquals("50", text(d, R.id.tv_red_packet_detail_icon_money));
        assertEquals("满200可使用", text(d, R.id.tv_red_packet_detail_icon_condition));
        assertEquals("订单满200元可用", text(d, R.id.tv_red_packet_detail_use_estrictions));
        assertEquals("每单限用一个", text(d, R.id.tv_red_packet_detail_preferential_restriction));
        assertEquals("不可兑换现金", text(d, R.id.tv_red_packet_detail_remark));
    }

    @Test
    public void detailOfPacketWithoutLimit() {
        // This test never calls loginAsSeedUser; the detail screen loads from the "redids" extra
        // alone. Packet 1 is the 10-yuan packet with no threshold.
        RedPacketDetailActivity d = detail(new Intent().putExtra("redids", "1"));
        assertEquals("面值:10元", text(d, R.id.tv_red_packet_detail_money));
        assertEquals("无使用门槛", text(d, R.id.tv_red_packet_detail_icon_condition));
    }

    @Test
    public void fractionalPacketWithoutLimitShowsItsValue() {   // user 2's packet 8: value 5.5, no limit_price
        // The user id is set directly instead of logging in as the seed user, so the list belongs
        // to user 2, whose only packet is 8.
        SharedPreUtils.putString("share_user_id", "2");
        ListView lv = list(Robolectric.buildActivity(RedPacketActivity.class).setup().get());
        waitFor("packet 8", () -> lv.getChildCount() == 1);
        // The fractional value must show as 5.5, not rounded and not padded to 5.50.
        assertEquals("5.5", text(lv.getChildAt(0), R.id.tv_item_red_packet_money));
        // The price is passed as a string. Packet 8 has no limit price, so the picker is expected
        // to list it for a 300.00 order.
        Intent pay = new Intent().putExtra("OrderPrice", "300.00");
        ListView lp = list(Robolectric.buildActivity(PayRedPacketActivity.class, pay).setup().get());
        waitFor("packet 8 to pay with", () -> lp.getChildCount() == 1);
        assertEquals("5.5", text(lp.getChildAt(0), R.id.tv_item_red_packet_money));
        assertEquals("面值:5.5元", text(detail(new Intent().putExtra("redids", "8")), R.id.tv_red_packet_detail_money));
    }
}
