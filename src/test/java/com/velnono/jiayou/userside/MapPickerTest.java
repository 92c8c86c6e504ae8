/*
 * Exercises the two map pickers. Map2Activity locates, lists nearby places with one row ticked,
 * searches by keyword within the stored city, and on 确定 returns the ticked place. MapActivity
 * instead places Baidu map markers from a long press or a search, shows the chosen one in an info
 * window and returns it. Both hand back a RESULT_OK intent with latitude, longitude and address
 * extras, which confirm formats into one string. Another test checks that the fix is stored with a
 * decimal point even under a German locale.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.velnono.jiayou.userside.activity.mine.Map2Activity;
import com.velnono.jiayou.userside.activity.mine.MapActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The map pickers: Map2Activity (the order form's) lists places, MapActivity works through markers. */
public class MapPickerTest extends AppTestBase {

    /** A row of Map2Activity's list: the place's name, and ✓ when ticked. */
    private static String row(Activity a, int i) {
        // Idling first lets a pending adapter change redraw the rows, so the tick read below is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        View r = ((ListView) a.findViewById(R.id.lv_map_content)).getChildAt(i);
        boolean ticked = r.findViewById(R.id.iv_item_map_address_select).getVisibility() == View.VISIBLE;
        return text(r, R.id.tv_item_map_address_name) + (ticked ? " ✓" : "");
    }

    private static int rows(Activity a) {
        ListView lv = a.findViewById(R.id.lv_map_content);
        // A screen that has no places yet has no adapter, which counts as zero rows.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    private static void search(Activity a, String keyword) {
        ((TextView) a.findViewById(R.id.et_map_search)).setText(keyword);
        a.findViewById(R.id.iv_map_search).performClick();
    }

    /** Taps 确定 and returns what the screen handed back: "latitude,longitude address". */
    private static String confirm(Activity a) {
        a.findViewById(R.id.tv_layout_title_right).performClick();
        // The result code must be RESULT_OK before the extras are read; a missing double extra
        // would read as 0.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent d = shadowOf(a).getResultIntent();
        // The doubles use Java's default formatting, so 24.4836 prints as 24.4836, not as the
        // ten-decimal strings kept in preferences.
        return d.getDoubleExtra("latitude", 0) + "," + d.getDoubleExtra("longitude", 0) + " " + d.getStringExtra("address");
    }

    @Test
    public void map2ListsPlacesNearTheFixAndReturnsTheTappedOne() {
        Map2Activity a = Robolectric.buildActivity(Map2Activity.class).setup().get();
        // More than one row means the nearby search has answered; the first row starts ticked.
        waitFor("places near the fix", () -> rows(a) > 1);
        assertEquals("白鹭洲公园 ✓", row(a, 0));
        assertEquals("筼筜湖", row(a, 1));

        // Tapping row 1 moves the tick to it.
        shadowOf((ListView) a.findViewById(R.id.lv_map_content)).performItemClick(1);
        assertEquals("筼筜湖 ✓", row(a, 1)); // recentring on it keeps the list and the tick
        assertEquals("白鹭洲公园", row(a, 0));
        // The returned coordinates and address are those of the tapped place.
        assertEquals("24.4836,118.0852 福建省厦门市思明区湖滨西路", confirm(a));
    }

    @Test
    public void map2SearchNeedsKeywordAndStaysInTheStoredCity() {
        Map2Activity a = Robolectric.buildActivity(Map2Activity.class).setup().get();
        waitFor("places near the fix", () -> rows(a) > 1);
        // An empty keyword is refused with a toast before any search is sent.
        search(a, "");
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());

        search(a, "开元寺"); // in 泉州, not in the fix's city 厦门市
        // The search is limited to the fix's city, so a place elsewhere leaves the list empty, and
        // 确定 then has nothing to return.
        waitFor("empty list", () -> rows(a) == 0);
        a.findViewById(R.id.tv_layout_title_right).performClick();
        assertEquals("没有可选地址", ShadowToast.getTextOfLatestToast());

        search(a, "万达");
        // Polled until the keyword result has replaced the nearby places and is ticked.
        waitFor("the found place", () -> rows(a) > 0 && row(a, 0).equals("湖里万达广场 ✓"));
        assertEquals(1, rows(a)); // not replaced by the places around it
    }

    @Test
    public void map2LeftBeforeTheFixStopsLocating() {
        // Destroying right after create, before any fix, must stop locating, so no latitude is
        // stored.
        Robolectric.buildActivity(Map2Activity.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // "none" as the default tells an absent key apart from a stored empty string.
        assertEquals("none", SharedPreUtils.getString("share_latitude", "none"));
    }

    @Test
    public void fixIsSavedWithAPointInACommaLocale() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the stored values must still use a
        // point.
        Locale.setDefault(Locale.GERMANY);
        try {
            Map2Activity a = Robolectric.buildActivity(Map2Activity.class).setup().get();
            waitFor("places near the fix", () -> rows(a) > 1);
            assertEquals("24.4798000000", SharedPreUtils.getString("share_latitude", ""));
            // The longitude is read after MapActivity has also started under the comma locale.
            Robolectric.buildActivity(MapActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("118.0894000000", SharedPreUtils.getString("share_longitude", ""));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests in the German
            // locale.
            Locale.setDefault(locale);
        }
    }

    private static BaiduMap map(Activity a) {
        return ((TextureMapView) a.findViewById(R.id.mv_map_content)).getMap();
    }

    /**
     * Each overlay is cast to Marker, which fails on any other overlay; the titles keep overlay
     * order.
     */
    private static List<String> titles(BaiduMap map) {
        return map.getOverlays().stream().map(o -> ((Marker) o).getTitle()).collect(Collectors.toList());
    }

    private static String infoText(BaiduMap map) {
        // The info window's view is a TextView that holds the chosen marker's title.
        return ((TextView) map.getInfoWindow().getView()).getText().toString();
    }

    @Test
    public void mapLongPressAddsAddressMarkerAndConfirmReturnsIt() {
        MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        BaiduMap map = map(a);
        // A long press turns the point into one marker titled with its address, and that marker
        // becomes the choice that confirm returns.
        map.performLongClick(new LatLng(24.4733, 118.1135));
        waitFor("marker", () -> titles(map).equals(List.of("福建省厦门市思明区厦禾路900号")));
        assertEquals("福建省厦门市思明区厦禾路900号", infoText(map));
        assertEquals("24.4733,118.1135 福建省厦门市思明区厦禾路900号", confirm(a));
    }

    @Test
    public void mapSearchDropsMarkersAndConfirmNeedsAChosenOne() {
        MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        BaiduMap map = map(a);
        // With nothing chosen yet, 确定 is refused with a toast.
        a.findViewById(R.id.tv_layout_title_right).performClick();
        assertEquals("请先选定位置", ShadowToast.getTextOfLatestToast());

        map.performLongClick(new LatLng(24.4733, 118.1135));
        waitFor("long-press marker", () -> map.getOverlays().size() == 1);
        search(a, "公园"); // clears the map and the choice
        // There is one marker per search result, in result order.
        waitFor("one marker per result", () -> titles(map).equals(List.of("白鹭洲公园", "中山公园", "狐尾山公园")));
        a.findViewById(R.id.tv_layout_title_right).performClick();
        // Search results alone are not a choice, so 确定 is still refused until a marker is tapped.
        assertEquals("请先选定位置", ShadowToast.getTextOfLatestToast());
        // performMarkerClick returns true when the click was handled; tapping the second marker
        // selects 中山公园.
        assertTrue(map.performMarkerClick((Marker) map.getOverlays().get(1)));
        assertEquals("中山公园", infoText(map));
        assertEquals("24.4648,118.0983 中山公园", confirm(a));
    }
}
