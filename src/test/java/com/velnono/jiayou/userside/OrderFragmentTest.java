/*
 * Robolectric tests open the orders tab of the main screen for the seed user. They check each
 * order row's state, option, icon or delivery map, paging by pull-to-refresh, cancelling, and the
 * edit mode that selects and deletes orders. openOrdersTab sets the main, plv and list fields that
 * every other helper reads, so it must run first in each test except the map one. row scrolls a
 * position into view before returning its child view, and pull drags the list to start a load and
 * waits for it to end. A separate test checks the delivery map screen's markers before and after a
 * redraw.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.*;
import static com.velnono.jiayou.userside.OrderStateActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.baidu.mapapi.map.*;
import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.activity.order.DetailsMapActivity;
import com.velnono.jiayou.userside.view.pulltorefresh.ChiPullToRefreshListView;
import com.velnono.jiayou.userside.view.pulltorefresh.PullToRefreshBase;

import java.time.Duration;
import java.util.List;
import java.util.stream.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OrderFragmentTest extends AppTestBase {

    /**
     * Two markers in the form markers() prints them: latitude,longitude and the icon resource
     * name, joined by |.
     */
    private static final String COURIER_AND_CAR = "24.4812,118.0921 map_local_car|24.469,118.11 map_local_4";
    private MainActivity main;
    private ChiPullToRefreshListView plv;
    private ListView list;

    /** MainActivity logged in, 订单 tapped, page 1 loaded; the payment screen MainActivity opens is dropped. */
    private void openOrdersTab() {
        loginAsSeedUser();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_main_order).performClick();
        // The fragment's views exist only after the tab switch is processed, so the list is looked
        // up once this wait succeeds.
        waitFor("the orders tab", () -> main.findViewById(R.id.lv_fragment_order_content) != null);
        plv = main.findViewById(R.id.lv_fragment_order_content);
        list = plv.getRefreshableView();
        // Page 1 holds 10 orders, and !isRefreshing makes sure its load has finished.
        waitFor("10 orders", () -> list.getAdapter() != null && list.getCount() == 10 && !plv.isRefreshing());
        waitFor("the payment screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Drains every started intent, including the payment screen, so later nextStarted calls
        // see only what the test's taps start.
        while (nextStarted(main) != null) {
        }
    }

    private View row(int i) {
        list.setSelection(i);
        // Idling the main looper lets the list lay out after setSelection, so the child at i minus
        // the first visible position is row i; for example, with rows 3 to 9 on screen, row(5) is
        // child 2.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private String screenOf(View tapped) {
        tapped.performClick();
        return screen(nextStarted(main));
    }

    /** State, option, then the state icon or the map. */
    private String describe(int i) {
        View r = row(i);
        ImageView icon = r.findViewById(R.id.iv_item_order_state);
        // The icon part is the entry name of the drawable's resource id, such as order_state_un,
        // and it is empty when the icon is hidden.
        return texts(r, R.id.tv_item_order_state, R.id.tv_item_order_option) + (icon.isShown() ? main.getResources()
                .getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()) : "")
                + (r.findViewById(R.id.mv_item_order_map).isShown() ? "map" : "");
    }

    private static String markers(BaiduMap map) {
        // Each overlay is cast to Marker, so any other overlay type would throw a
        // ClassCastException.
        return map.getOverlays().stream().map(o -> (Marker) o).map(m -> m.getPosition().latitude + "," + m.getPosition().longitude
                + " " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(m.getIcon().getResourceId()))
                .collect(Collectors.joining("|"));
    }

    /** Pulls 200 px down from the top or up from the end; waits for the load it starts. */
    private void pull(boolean down) {
        // Scrolls to the first or last row so the drag begins at that end of the list.
        row(down ? 0 : list.getCount() - 1);
        // A pull down goes 50, 150, 250 and a pull up goes 300, 150, 100, so both move 200 px.
        drag(plv, down ? 50 : 300, 150, down ? 250 : 100);
        // Checked before waiting, so a drag too short to start a refresh fails here instead of
        // passing on the old list.
        assertTrue("the pull started a load", plv.isRefreshing());
        waitFor("the load", () -> !plv.isRefreshing());
    }

    /** x for each selected row of page 1. */
    private String selection() {
        // Only the ten rows of page 1 are read, and each is scrolled into view by row.
        return IntStream.range(0, 10).mapToObj(i -> row(i).findViewById(R.id.iv_item_order_select).isSelected() ? "x" : ".")
                .collect(Collectors.joining());
    }

    @Test
    public void ordersTabListsEachStateAndPagesOnPullUp() {
        openOrdersTab();
        String[] rows = {"未接单|取消订单|order_state_un", "派送中|派送员位置|map", "待支付|去支付|order_state_pay",
                "交易完成|评价订单|order_state_success", "交易完成|已评价|order_state_success", "交易失败|-|order_state_fail"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], describe(i));
        }
        assertEquals(COURIER_AND_CAR, markers(((TextureMapView) row(1).findViewById(R.id.mv_item_order_map)).getMap()));
        assertEquals("￥300.00", text(row(2), R.id.tv_item_order_money));

        pull(false);
        // The pull-up load adds page 2's two orders to the first ten.
        assertEquals(12, list.getCount());
        pull(false);   // an empty third page: no more pulling up
        // After the empty page, the list allows only pulling down from the start.
        assertEquals(12 + " " + PullToRefreshBase.Mode.PULL_FROM_START, list.getCount() + " " + plv.getMode());

        assertEquals("OrderStateActivity 11", screenOf(row(1)));
        assertEquals("OrderDetailActivity 9", screenOf(row(3)));
        // The option of the delivering row opens the map with list position 1, not an order id.
        assertEquals("DetailsMapActivity 1", screenOf(row(1).findViewById(R.id.tv_item_order_option)));
    }

    @Test
    public void cancelFromTheListAfterTheRemind() {
        openOrdersTab();
        row(0).findViewById(R.id.tv_item_order_option).performClick();
        remindDialog(R.id.tv_dialog_remind_yes);
        waitForToast("取消成功");
        assertEquals("交易失败|-|order_state_fail", describe(0));
        pull(true);   // reloaded from the server
        assertEquals("交易失败|-|order_state_fail", describe(0));
    }

    @Test
    public void editModeSelectsOnlyFailedOrFinishedOrdersAndDeletes() {
        openOrdersTab();
        main.findViewById(R.id.tv_fragment_order_edit).performClick();
        main.findViewById(R.id.tv_fragment_order_delete).performClick();
        assertEquals("请先选择订单", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.tv_fragment_order_select_all).performClick();
        // Select all leaves the first three rows unselected; they are unaccepted, delivering and
        // awaiting payment.
        assertEquals("...xxxxxxx", selection());
        for (int i : new int[] {0, 1, 2, 4}) {   // taps toggle failed/finished rows only
            row(i).performClick();
        }
        // Only row 4 changed, and the taps on rows 0 to 2 left them unselected.
        assertEquals("...x.xxxxx", selection());
        assertNull("edit mode opens nothing", nextStarted(main));
        main.findViewById(R.id.tv_fragment_order_delete).performClick();
        assertEquals("确定要删除这6个订单？", remindDialog(R.id.tv_dialog_remind_yes));
        waitForToast("删除成功");
        // The six deleted rows are dropped at once from the 10 shown, leaving 4.
        assertEquals(4, list.getCount());
        // Deleting leaves edit mode, so the edit button shows again.
        assertTrue(main.findViewById(R.id.tv_fragment_order_edit).isShown());
        pull(true);   // reloaded from the server: 12 - 6
        assertEquals(6, list.getCount());
    }

    @Test
    public void deliveryMapShowsCourierAndCarAfterItsRefresh() {
        loginAsSeedUser();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsMapActivity.class).putExtra("position", 1);
        DetailsMapActivity a = Robolectric.buildActivity(DetailsMapActivity.class, intent).setup().get();
        BaiduMap map = ((TextureMapView) a.findViewById(R.id.mv_item_order_map)).getMap();
        waitFor("the markers", () -> {
            // Each poll advances the main looper by 5 seconds so that timed work posted by the
            // screen can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !map.getOverlays().isEmpty();
        });
        List<Overlay> first = map.getOverlays();
        assertEquals(COURIER_AND_CAR, markers(map));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Compares identity: a new first overlay object shows the markers were drawn again, here
        // with the same positions.
        waitFor("the redraw", () -> first.get(0) != map.getOverlays().get(0));
        assertEquals(COURIER_AND_CAR, markers(map));
    }
}
