/*
 * Robolectric tests of the order form: defaults loaded for the logged-in user, the fuel and amount
 * popup, the plate prefix popups, picked car, address and map point, landmark photo upload,
 * appointment slots, and the checks made on confirm. The slot list follows the wall clock, so
 * before each test the default time zone is set so the local clock reads about noon, and restore()
 * puts the saved zone back. start() opens the form, and order() confirms it and reads the created
 * order back from the server, so values are checked where they land and not only on screen.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnono.jiayou.userside.activity.mine.Map2Activity;
import com.velnono.jiayou.userside.activity.mine.MyAddressActivity;
import com.velnono.jiayou.userside.activity.mine.MyLoveCarActivity;
import com.velnono.jiayou.userside.activity.order.OrderStateActivity;
import com.velnono.jiayou.userside.activity.order.PlaceOrderActivity;
import com.velnono.jiayou.userside.util.PathInfo;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaceOrderActivityTest extends AppTestBase {

    /**
     * Captured once when the class loads, before any test shifts the default, so restore() can put
     * back the machine's own zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /** The slots follow the wall clock: the device is put in a time zone where it is about noon now. */
    @Before
    public void daytime() {
        localTimeNow(12 * 60);
    }

    @After
    public void restore() {
        // TimeZone.setDefault is global to the JVM, so without this the following tests would run
        // in the shifted zone.
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void placesOrderForDefaultCarAndAddressWithChosenRule() throws Exception {
        loginAsSeedUser();
        // start(0, 0, "") gives the rule popup its starting choices, which the form shows as 92#
        // ￥200 below.
        PlaceOrderActivity a = start(0, 0, "");
        // Contact, address and appointment time fill in as separate server answers arrive, so the
        // test waits until all three are there.
        waitFor("defaults", () -> text(a, R.id.et_place_order_contact).length() > 0
                && text(a, R.id.tv_place_order_address).length() > 0 && text(a, R.id.tv_place_order_appoint_time).length() > 0);
        // The plate is split over the province label, the letter label and the text field; joined
        // they give the default car's plate.
        assertEquals("闽D12345", text(a, R.id.tv_place_order_plate_number1) + text(a, R.id.tv_place_order_plate_number2)
                + text(a, R.id.et_place_order_plate_number));
        assertEquals("小明 13800138000", text(a, R.id.et_place_order_contact) + " " + text(a, R.id.et_place_order_phone));
        assertEquals("福建省厦门市思明区厦禾路900号", text(a, R.id.tv_place_order_address));
        assertEquals("92# ￥200", text(a, R.id.tv_place_order_rule_gasoline_label) + " " + text(a, R.id.tv_place_order_rule_money));

        click(a, R.id.ll_place_order_rule);
        View pop = popup(a).getContentView();
        pop.findViewById(R.id.tv_pop_place_order_gasoline_label_95).performClick();
        pop.findViewById(R.id.tv_pop_place_order_money_300).performClick();
        pop.findViewById(R.id.tv_pop_place_order_ensure).performClick();
        // The total follows the chosen amount, so 300 appears both as the rule amount and as the
        // total.
        assertEquals("95# ￥300 300", text(a, R.id.tv_place_order_rule_gasoline_label) + " "
                + text(a, R.id.tv_place_order_rule_money) + " " + text(a, R.id.tv_place_order_money_total));

        JSONObject order = order(a);
        assertEquals("1", order.getString("status"));
        assertEquals("2", order.getString("goods_id"));
        assertEquals("300", order.getString("order_amount"));
        assertEquals("1", order.getString("car_id"));
        assertEquals("闽D12345", order.getString("car_num"));
        // The server keeps due_time as yyyy-MM-dd HH:mm:ss; formatted back in the screen's MM月dd日
        // HH:mm form, both in the test zone, it must equal the slot shown.
        assertEquals(text(a, R.id.tv_place_order_appoint_time), new SimpleDateFormat("MM月dd日 HH:mm")
                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(order.getString("due_time"))));
    }

    @Test
    public void offersQuarterHourSlotsUntilClosingAndNoneLateAtNight() throws Exception {
        loginAsSeedUser();
        // Taken before the screen opens, so the first slot is measured from a moment no later than
        // the one the screen used.
        long before = System.currentTimeMillis();
        PlaceOrderActivity a = start(0, 0, "");
        waitFor("work hours", () -> text(a, R.id.tv_place_order_appoint_time).length() > 0);
        click(a, R.id.ll_place_order_appoint_time);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_dialog_appoint_time);
        int n = list.getAdapter().getCount();
        // Slots are bare HH:mm strings, so today's date in the test zone is prefixed to turn each
        // into an instant.
        String day = new SimpleDateFormat("yyyy-MM-dd ").format(new Date(before));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long first = f.parse(day + list.getAdapter().getItem(0)).getTime();
        // Example: if the clock read 11:58 when before was taken, the only quarter hour 30 to 46
        // minutes later is 12:30, and the slots then run 12:45, 13:00 and so on.
        assertTrue("first slot 30-45 min ahead", first - before >= 30 * 60000 && first - before <= 46 * 60000);
        for (int i = 1; i < n; i++) {
            assertEquals(first + i * 15 * 60000L, f.parse(day + list.getAdapter().getItem(i)).getTime());
        }
        // The list ends at 23:45, the last quarter hour of the day.
        assertEquals("23:45", list.getAdapter().getItem(n - 1));
        String shown = new SimpleDateFormat("MM月dd日 ").format(new Date(before));
        assertEquals(shown + list.getAdapter().getItem(0), text(a, R.id.tv_place_order_appoint_time));
        // Position 2 picks the third slot; the form shows it with today's date and the dialog
        // closes.
        list.performItemClick(null, 2, 2);
        assertEquals(shown + list.getAdapter().getItem(2), text(a, R.id.tv_place_order_appoint_time));
        assertFalse(dialog.isShowing());

        // localTimeNow rounds to a quarter hour, so the clock now reads between 23:37:30 and
        // 23:52:30; a slot at least 30 minutes ahead falls past 23:45, so none can remain.
        localTimeNow(23 * 60 + 45);
        PlaceOrderActivity late = start(0, 0, "");
        waitFor("defaults", () -> text(late, R.id.tv_place_order_address).length() > 0
                && text(late, R.id.et_place_order_contact).length() > 0);
        long settle = System.currentTimeMillis() + 500;   // time_set went out with car and address; let it land too
        waitFor("time_set", () -> System.currentTimeMillis() > settle);
        click(late, R.id.ll_place_order_appoint_time);
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_appoint_time)).getAdapter().getCount());
        click(late, R.id.tv_place_order_ensure);
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
        // With no slot, the time stays empty and confirming is refused.
        assertEquals("", text(late, R.id.tv_place_order_appoint_time));
    }

    @Test
    public void platePrefixesArePickedFromProvinceAndLetterPopups() {
        // This test does not log in; the plate popups need only the province array resource.
        PlaceOrderActivity a = start(0, 0, "");
        String[] provinces = a.getResources().getStringArray(R.array.province);
        click(a, R.id.tv_place_order_plate_number1);
        PopupWindow pop = popup(a);
        ListView list = pop.getContentView().findViewById(R.id.lv_pop_province_letter_content);
        // One popup list serves both provinces and letters: it holds the province array here and
        // 26 letters after the second tap, and each pick closes the popup.
        assertEquals(provinces.length, list.getAdapter().getCount());
        list.performItemClick(null, 13, 13);
        assertEquals(provinces[13], text(a, R.id.tv_place_order_plate_number1));
        assertFalse(pop.isShowing());

        click(a, R.id.tv_place_order_plate_number2);
        list = popup(a).getContentView()
                .findViewById(R.id.lv_pop_province_letter_content);
        assertEquals(26, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("B", text(a, R.id.tv_place_order_plate_number2));
    }

    @Test
    public void pickedCarAddressAndMapPointGoIntoTheOrder() throws Exception {
        loginAsSeedUser();
        PlaceOrderActivity a = start(0, 0, "");
        waitFor("defaults", () -> text(a, R.id.et_place_order_contact).length() > 0
                && text(a, R.id.tv_place_order_address).length() > 0 && text(a, R.id.tv_place_order_appoint_time).length() > 0);
        Intent carPick = pick(a, R.id.ll_place_order_car_info, MyLoveCarActivity.class);
        // The car list is started with type 1; its result carries the car id, plate, contact and
        // phone.
        assertEquals(1, carPick.getIntExtra("type", 0));
        shadowOf(a).receiveResult(carPick, Activity.RESULT_OK, new Intent().putExtra("carId", "2")
                .putExtra("plateNumber", "闽DA8888").putExtra("contact", "小明").putExtra("phone", "13800138000"));
        // A picked plate is split like the default one: first character, second character, then
        // the rest, so 闽DA8888 gives 闽, D and A8888.
        assertEquals("闽|D|A8888", text(a, R.id.tv_place_order_plate_number1) + "|"
                + text(a, R.id.tv_place_order_plate_number2) + "|" + text(a, R.id.et_place_order_plate_number));

        Intent addressPick = pick(a, R.id.ll_place_order_address, MyAddressActivity.class);
        shadowOf(a).receiveResult(addressPick, Activity.RESULT_OK, new Intent().putExtra("address", "福建省厦门市湖里区湖里大道33号")
                .putExtra("longitude", 118.1123).putExtra("latitude", 24.5118));
        assertEquals("福建省厦门市湖里区湖里大道33号", text(a, R.id.tv_place_order_address));

        Intent mapPick = pick(a, R.id.iv_place_order_address_map, Map2Activity.class);
        // The map point chosen after the address replaces it, and the order stores its coordinates
        // with six decimals, so 118.0764 is sent as 118.076400.
        shadowOf(a).receiveResult(mapPick, Activity.RESULT_OK, new Intent().putExtra("address", "福建省厦门市湖里区东港北路2号")
                .putExtra("longitude", 118.0764).putExtra("latitude", 24.4921));
        assertEquals("福建省厦门市湖里区东港北路2号", text(a, R.id.tv_place_order_address));

        JSONObject order = order(a);
        assertEquals("2", order.getString("car_id"));
        assertEquals("闽DA8888", order.getString("car_num"));
        assertEquals("福建省厦门市湖里区东港北路2号", order.getString("address"));
        assertEquals("118.076400,24.492100", order.getString("car_longitude") + "," + order.getString("car_latitude"));
    }

    @Test
    public void landmarkPhotoIsUploadedShownAndDeleted() throws Exception {
        loginAsSeedUser();
        PlaceOrderActivity a = start(0, 0, "");
        // The landmark add button opens the upload popup, whose album choice starts an ACTION_PICK
        // intent.
        click(a, R.id.iv_place_order_nearby_building_add);
        popup(a).getContentView()
                .findViewById(R.id.tv_pop_upload_picture_album).performClick();
        Intent album = nextStarted(a);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File png = File.createTempFile("landmark", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 40x30 PNG is written with Bitmap.compress so the picked file can be decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        View shown = a.findViewById(R.id.rl_place_order_nearby_building1);
        // The photo frame shows only after the upload finishes, so it is polled for.
        waitFor("the uploaded photo", () -> shown.getVisibility() == View.VISIBLE);

        click(a, R.id.iv_place_order_nearby_building_del1);
        // Deleting asks first; confirming hides the frame at once, with no server wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_yes).performClick();
        assertEquals(View.GONE, shown.getVisibility());

        // a file where the picture folder should be: no picture can be saved, the upload fails
        File folder = new File(PathInfo.SDPATH + PathInfo.getImageSubPath());
        // File.delete removes only empty directories, so the saved pictures go first; the
        // assertTrue stops the test if the folder could not be swapped for a file.
        for (File f : folder.listFiles()) f.delete();
        assertTrue(folder.delete() && folder.createNewFile());
        try {
            shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        } finally {
            // Removing the file in finally frees the path even when the toast check fails, so
            // later tests can have the picture folder again.
            folder.delete();
        }
    }

    @Test
    public void refusesEachMissingFieldAndAnAmountUnder100() {
        loginAsSeedUser();
        PlaceOrderActivity a = start(0, 0, "");
        waitFor("defaults", () -> text(a, R.id.et_place_order_contact).length() > 0
                && text(a, R.id.tv_place_order_address).length() > 0 && text(a, R.id.tv_place_order_appoint_time).length() > 0);
        // refused() blanks one more field each time and leaves the earlier ones blank, so the
        // toasts show the order of checks: with phone, contact and plate all empty the plate
        // message wins, so plate is checked before contact and contact before phone.
        refused(a, R.id.et_place_order_phone, "请输入联系电话");
        refused(a, R.id.et_place_order_contact, "请输入联系人");
        refused(a, R.id.et_place_order_plate_number, "请输入车牌号");
        ((TextView) a.findViewById(R.id.et_place_order_plate_number)).setText("12345");
        ((TextView) a.findViewById(R.id.et_place_order_contact)).setText("小明");
        ((TextView) a.findViewById(R.id.et_place_order_phone)).setText("13800138000");
        click(a, R.id.ll_place_order_rule);
        View pop = popup(a).getContentView();
        // The other-amount field is tapped before 50 is typed, and the form then shows ￥50;
        // confirming is refused because 50 is below 100, and no order screen starts.
        pop.findViewById(R.id.et_pop_place_order_money_other).performClick();
        ((TextView) pop.findViewById(R.id.et_pop_place_order_money_other)).setText("50");
        pop.findViewById(R.id.tv_pop_place_order_ensure).performClick();
        assertEquals("￥50", text(a, R.id.tv_place_order_rule_money));
        click(a, R.id.tv_place_order_ensure);
        assertEquals("订单金额不能小于100元", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted(a));

        // user 2 has a default car but no address: nothing to deliver to
        SharedPreUtils.putString("share_user_id", "2");
        PlaceOrderActivity b = start(0, 0, "");
        // Only the contact is waited for: user 2's car fills it, and no address ever arrives.
        waitFor("the car", () -> text(b, R.id.et_place_order_contact).length() > 0);
        click(b, R.id.tv_place_order_ensure);
        assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutDefaultsUsesStoredAddressAndRefusesFarPointAndMissingCar() throws Exception {
        // Sets the login state by hand instead of loginAsSeedUser, acting as user 2 with a stored
        // local address.
        SharedPreUtils.putBoolean("share_is_login", true);
        SharedPreUtils.putString("share_user_id", "2");
        SharedPreUtils.putString("local_address_total", "中国福建省厦门市湖里区湖里大道33号");
        // Deleting car 3 leaves user 2 with no car for the form to default to, so the contact
        // stays empty below.
        assertEquals(0, call("delcar", "id=3").getInt("code"));
        PlaceOrderActivity a = start(0, 0, "");
        // The stored address carries a leading country name that the form drops; the shown text is
        // the stored one without it.
        waitFor("the stored address", () -> "福建省厦门市湖里区湖里大道33号".equals(text(a, R.id.tv_place_order_address)));
        assertEquals("", text(a, R.id.et_place_order_contact));

        // 集美学村 is outside 思明区/湖里区 and 11 km from the station (range 5 km); retried until the places arrived
        Intent mapPick = pick(a, R.id.iv_place_order_address_map, Map2Activity.class);
        waitFor("the range refusal", () -> {
            // Each try hands the far point back again and confirms; the loop ends once the range
            // toast is the latest.
            shadowOf(a).receiveResult(mapPick, Activity.RESULT_OK, new Intent().putExtra("address", "福建省厦门市集美区嘉庚路")
                    .putExtra("longitude", 118.1023).putExtra("latitude", 24.5812));
            click(a, R.id.tv_place_order_ensure);
            return "超出配送距离".equals(ShadowToast.getTextOfLatestToast());
        });
        shadowOf(a).receiveResult(mapPick, Activity.RESULT_OK, new Intent().putExtra("address", "福建省厦门市思明区白鹭洲路")
                .putExtra("longitude", 118.0935).putExtra("latitude", 24.4806));
        // An in-area point passes the range check and reaches the car check, which refuses because
        // user 2 has no car.
        click(a, R.id.tv_place_order_ensure);
        assertEquals("请选择车", ShadowToast.getTextOfLatestToast());
        // after that refused in-area confirm, the far point is refused again
        shadowOf(a).receiveResult(mapPick, Activity.RESULT_OK, new Intent().putExtra("address", "福建省厦门市集美区嘉庚路")
                .putExtra("longitude", 118.1023).putExtra("latitude", 24.5812));
        click(a, R.id.tv_place_order_ensure);
        assertEquals("超出配送距离", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private static PlaceOrderActivity start(int label, int moneyType, String value) {
        // Puts the rule popup's starting choices into the pop_gasoline_label, pop_money_type and
        // pop_money_value extras; every test here passes 0, 0 and "".
        Intent intent = new Intent().putExtra("pop_gasoline_label", label).putExtra("pop_money_type", moneyType)
                .putExtra("pop_money_value", value);
        return Robolectric.buildActivity(PlaceOrderActivity.class, intent).setup().get();
    }

    private static PopupWindow popup(Activity a) {
        // The most recent popup the application showed is the one the last tap opened.
        return shadowOf(a.getApplication()).getLatestPopupWindow();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Taps a row, checks that the expected picker was started and returns its intent so the test
     * can hand a result back with receiveResult.
     */
    private static Intent pick(Activity a, int id, Class<?> picker) {
        click(a, id);
        Intent intent = nextStarted(a);
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Blanks one field, confirms, and expects the given toast as the latest one.
     */
    private static void refused(Activity a, int field, String toast) {
        ((TextView) a.findViewById(field)).setText("");
        click(a, R.id.tv_place_order_ensure);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Confirms the form; the order-state screen opens with the new order's id, which the server then shows. */
    private static JSONObject order(Activity a) throws Exception {
        click(a, R.id.tv_place_order_ensure);
        // Confirming goes through the server, so the form's finishing is awaited before the
        // started intent is read.
        waitFor("the order screen", () -> a.isFinishing());
        Intent next = nextStarted(a);
        assertEquals(OrderStateActivity.class.getName(), next.getComponent().getClassName());
        JSONObject answer = call("showorder", "id=" + next.getStringExtra("id"));
        assertEquals(0, answer.getInt("code"));
        return answer.getJSONObject("result");
    }

    /** Puts the device in a time zone (whole quarter hours from UTC) where it is now about the given minute of day. */
    private static void localTimeNow(int minuteOfDay) {
        // Minutes since UTC midnight, from 0 to 1439.
        long utc = System.currentTimeMillis() / 60000 % 1440;
        // The gap to the wanted minute is taken modulo 1440, made non-negative and rounded to a
        // quarter hour; at 16:40 UTC (1000) with a target of 720, the gap is 1160, rounded to
        // 1155.
        long offset = Math.round((((minuteOfDay - utc) % 1440 + 1440) % 1440) / 15.0) * 15;
        // Offsets above 720 minutes are moved back by a day so the zone stays within 12 hours of
        // UTC: 1155 becomes -285, and 1000 - 285 = 715 gives a local 11:55.
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset > 720 ? offset - 1440 : offset) * 60000), "Test"));
    }
}
