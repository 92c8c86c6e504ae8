/*
 * Tests the car list and the car form. open waits for the 共有N辆 count label as the sign that the
 * list has loaded. row turns a row into its plate, label, colour, contact and phone plus ✓ or -,
 * and manage taps a row's edit button and then an entry of the popup. Saving needs a code sent to
 * the phone: sendCode waits for the 发送成功 toast and reads the code from the test server. The form
 * checks plate, contact, phone and code locally before any request, and plates are typed without a
 * prefix but listed with a row number and 闽D before them.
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

import com.velnono.jiayou.userside.activity.mine.AddCarActivity;
import com.velnono.jiayou.userside.activity.mine.MyLoveCarActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cars: the list and its default, the 管理 popup, adding and editing with an SMS code. */
public class MyLoveCarActivityTest extends AppTestBase {

    private static MyLoveCarActivity open(Intent intent, String count) {
        MyLoveCarActivity a = Robolectric.buildActivity(MyLoveCarActivity.class, intent).setup().get();
        // The count label is filled from the list request, so it serves as the wait condition.
        waitFor(count, () -> count.equals(text(a, R.id.tv_my_love_car_number)));
        return a;
    }

    private static ListView lv(Activity a) {
        return a.findViewById(R.id.lv_my_love_car_content);
    }

    /** A row as shown: plate, label, colour, contact, phone, and ✓ when ticked. */
    private static String row(Activity a, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        View r = lv(a).getChildAt(i);
        // Each field is followed by a space even when empty, so an unset colour appears as two
        // spaces in the expected strings.
        String s = "";
        for (int id : new int[] {R.id.tv_item_love_car_plate_number, R.id.tv_item_love_car_gasoline_label,
                R.id.tv_item_love_car_color, R.id.tv_item_love_car_contact, R.id.tv_item_love_car_phone}) {
            s += text(r, id) + " ";
        }
        // A - marks a row that is not the default, so a missing tick shows up in the string.
        return s + (r.findViewById(R.id.iv_item_love_car_select).getVisibility() == View.VISIBLE ? "✓" : "-");
    }

    private static void manage(Activity a, int i, int entry) {
        // Unlike addresses, the car popup opens from the row's edit button rather than a long
        // press.
        lv(a).getChildAt(i).findViewById(R.id.tv_item_love_car_edit).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    private static AddCarActivity form(Intent intent) {
        return Robolectric.buildActivity(AddCarActivity.class, intent).setup().get();
    }

    private static void set(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static void save(AddCarActivity f, String plate, String contact, String phone, String code) {
        set(f, R.id.et_add_car_plate_number, plate);
        set(f, R.id.et_add_car_contact, contact);
        set(f, R.id.et_add_car_phone, phone);
        set(f, R.id.et_car_code, code);
        f.findViewById(R.id.btn_add_car_save).performClick();
    }

    /** Asks for a code; the stand-in SMS gateway keeps it. */
    private static String sendCode(AddCarActivity f, String phone) {
        set(f, R.id.et_add_car_phone, phone);
        f.findViewById(R.id.btn_car_code).performClick();
        waitForToast("发送成功");
        // lastCode returns the code the server sent to that phone.
        return server.lastCode(phone);
    }

    @Test
    public void listsCarsAndSetsDefaultOnServer() {
        loginAsSeedUser();
        MyLoveCarActivity a = open(null, "共有2辆");
        // The seed user has two cars, and the first is the default.
        assertEquals("1.闽D12345 92# 白色 小明 13800138000 ✓", row(a, 0));
        assertEquals("2.闽DA8888 95# 黑色 小明 13800138000 -", row(a, 1));
        manage(a, 1, R.id.tv_pop_address_manage_default);
        // Polled because the new default is set on the server first.
        waitFor("default moved", () -> row(a, 1).endsWith("✓") && row(a, 0).endsWith("-"));
        MyLoveCarActivity again = open(null, "共有2辆");
        assertTrue(row(again, 1).endsWith("✓") && row(again, 0).endsWith("-"));
    }

    @Test
    public void addAndEditCarNeedTheSmsCode() {
        loginAsSeedUser();
        MyLoveCarActivity a = open(null, "共有2辆");
        a.findViewById(R.id.iv_layout_title_right).performClick();
        AddCarActivity f = form(nextStarted(a));
        String code = sendCode(f, "13800138000");
        // Any code other than the sent one is refused; picking 111111 when the sent code is 000000
        // keeps the wrong code distinct.
        save(f, "B7777", "小明", "13800138000", code.equals("000000") ? "111111" : "000000");
        waitForToast("验证码错误");
        save(f, "B7777", "小明", "13800138000", code);
        waitFor("saved", f::isFinishing);
        // The new car is the third row with 92# and no colour, and it is not the default because
        // the user already has one.
        MyLoveCarActivity list = open(null, "共有3辆");
        assertEquals("3.闽DB7777 92#  小明 13800138000 -", row(list, 2)); // not the default

        manage(list, 1, R.id.tv_pop_address_manage_change);
        AddCarActivity e = form(nextStarted(list));
        // The 92 button changes the car's label from 95# to 92#.
        e.findViewById(R.id.tv_add_car_oil_number_92).performClick();
        set(e, R.id.et_add_car_color, "银色");
        // A new code is requested for 13700137000 because the code goes to the phone being saved.
        save(e, "A8888", "小刚", "13700137000", sendCode(e, "13700137000"));
        waitFor("edited", e::isFinishing);
        assertEquals("2.闽DA8888 92# 银色 小刚 13700137000 -", row(open(null, "共有3辆"), 1));
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedLocally() {
        loginAsSeedUser();
        AddCarActivity f = form(null);
        // Each case is plate|contact|phone|code|expected toast; split keeps the inner empty
        // strings, so an empty field keeps its place.
        for (String c : new String[] {"|小明|13800138000|1|请输入车牌号", "B12|小明|13800138000|1|车牌号输入错误",
                "B1234||13800138000|1|请输入联系人", "B1234|小明|12345678901|1|请输入正确的电话号码",
                "B1234|小明|13800138000||请输入验证码"}) {
            String[] v = c.split("\\|");
            save(f, v[0], v[1], v[2], v[3]);
            assertEquals(v[4], ShadowToast.getTextOfLatestToast());
        }
        // None of these saves finishes the form, so no request was accepted.
        assertFalse(f.isFinishing());
    }

    @Test
    public void deleteAfterRemindThenFirstNewCarBecomesDefault() {
        // User 2 is logged in by writing the preferences directly; that user has one car.
        SharedPreUtils.putBoolean("share_is_login", true);
        SharedPreUtils.putString("share_user_id", "2");
        MyLoveCarActivity a = open(null, "共有1辆");
        manage(a, 0, R.id.tv_pop_address_manage_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_cancel).performClick();
        open(null, "共有1辆");
        manage(a, 0, R.id.tv_pop_address_manage_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_yes).performClick();
        // After yes, the count is polled down to zero.
        waitFor("共有0辆", () -> "共有0辆".equals(text(a, R.id.tv_my_love_car_number)));

        a.findViewById(R.id.iv_layout_title_right).performClick();
        AddCarActivity f = form(nextStarted(a)); // with isSetDefault 1
        save(f, "C5555", "小红", "13900139000", sendCode(f, "13900139000"));
        waitFor("saved", f::isFinishing);
        // The first car of a user with no cars becomes the default, shown by the ✓.
        assertEquals("1.闽DC5555 92#  小红 13900139000 ✓", row(open(null, "共有1辆"), 0));
    }

    @Test
    public void selectModeReturnsTheTappedCar() {
        loginAsSeedUser();
        // The extra type 1 opens select mode, where tapping a row returns the car.
        MyLoveCarActivity a = open(new Intent().putExtra("type", 1), "共有2辆");
        row(a, 1);
        shadowOf(lv(a)).performItemClick(1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent d = shadowOf(a).getResultIntent();
        // The tapped car's id, plate, contact and phone come back as string extras, and the plate
        // already includes 闽D.
        assertEquals("2 闽DA8888 小明 13800138000", d.getStringExtra("carId") + " " + d.getStringExtra("plateNumber")
                + " " + d.getStringExtra("contact") + " " + d.getStringExtra("phone"));
    }
}
