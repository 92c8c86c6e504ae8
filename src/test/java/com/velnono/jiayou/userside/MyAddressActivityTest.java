/*
 * Tests MyAddressActivity and AddAddressActivity against the seed user's two addresses, HOME as
 * the default and WORK. open logs in, builds the list and waits for an exact row count, and row
 * renders a row as its address plus ✓ when the default mark is visible. manage long-presses a row
 * and taps an entry in the popup, and fillAndSave drives the province, city and area pickers, then
 * saves. Started with the extra type 1, the list works in select mode: tapping a row finishes it
 * with the address and its coordinates as the result.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnono.jiayou.userside.activity.mine.AddAddressActivity;
import com.velnono.jiayou.userside.activity.mine.MyAddressActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Addresses: the list and its default, the long-press popup, adding and changing with the pickers. */
public class MyAddressActivityTest extends AppTestBase {

    private static final String HOME = "福建省厦门市思明区厦禾路900号";
    private static final String WORK = "福建省厦门市湖里区湖里大道33号";

    /**
     * Logs in each time so a test can reopen the list to read what the server now holds; a null
     * intent opens the normal mode.
     */
    private static MyAddressActivity open(Intent intent, int rows) {
        loginAsSeedUser();
        MyAddressActivity a = Robolectric.buildActivity(MyAddressActivity.class, intent).setup().get();
        // The rows come from a request, so the adapter count is polled until it matches.
        waitFor(rows + " rows", () -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == rows);
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.lv_my_address_content);
    }

    private static String row(Activity a, int i) {
        // Idling lets a changed default redraw before the tick is read.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list(a).getChildAt(i);
        boolean ticked = row.findViewById(R.id.iv_item_my_address_select).getVisibility() == View.VISIBLE;
        return text(row, R.id.tv_item_my_address_name) + (ticked ? " ✓" : "");
    }

    /** Long-presses a row, then taps one entry of the popup. */
    private static void manage(MyAddressActivity a, int i, int entry) {
        ListView lv = list(a);
        // The listener is called directly with both position and id set to i, as a long press on
        // that row would.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i), i, i);
        // The popup is the latest one Robolectric recorded for the application.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /** Opens the pickers, picks in each, taps 完成, adds the detail and saves. */
    private static void fillAndSave(AddAddressActivity f, int province, int city, int area, String detail) {
        f.findViewById(R.id.tv_add_address_address).performClick();
        ((NumberPicker) f.findViewById(R.id.np_add_address_province)).setValue(province);
        ((NumberPicker) f.findViewById(R.id.np_add_address_city)).setValue(city);
        ((NumberPicker) f.findViewById(R.id.np_add_address_area)).setValue(area);
        // The NumberPicker values are indexes: 0, 1, 1 gives 福建省厦门市湖里区 and 0, 1, 0 gives 思明区, as
        // the rows asserted later show.
        f.findViewById(R.id.tv_add_address_complete).performClick();
        ((TextView) f.findViewById(R.id.et_add_address_detail)).setText(detail);
        f.findViewById(R.id.btn_add_address_save).performClick();
        // Saving sends a request, so the form is polled until it finishes itself.
        waitFor("saved", f::isFinishing);
    }

    @Test
    public void listsAddressesAndSetsDefaultOnServer() {
        MyAddressActivity a = open(null, 2);
        assertEquals(HOME + " ✓", row(a, 0));
        assertEquals(WORK, row(a, 1));
        manage(a, 1, R.id.tv_pop_address_manage_default);
        // Both rows are checked, so the old default must lose its tick while the new one gains it.
        waitFor("default moved", () -> row(a, 1).equals(WORK + " ✓") && row(a, 0).equals(HOME));
        // A fresh list confirms that the server kept the new default.
        assertEquals(WORK + " ✓", row(open(null, 2), 1));
    }

    @Test
    public void deleteAsksFirstAndRemovesAddressOnYes() {
        MyAddressActivity a = open(null, 2);
        manage(a, 0, R.id.tv_pop_address_manage_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_cancel).performClick();
        // Cancel leaves both addresses, which the reopened list confirms; the delete is then
        // retried on the first screen.
        open(null, 2);
        manage(a, 0, R.id.tv_pop_address_manage_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_yes).performClick();
        waitFor("1 row", () -> list(a).getAdapter().getCount() == 1);
        assertEquals(WORK, row(a, 0));
    }

    @Test
    public void formAddsAndChangesAddresses() {
        MyAddressActivity a = open(null, 2);
        a.findViewById(R.id.iv_layout_title_right).performClick();
        Intent add = nextStarted(a);
        // Adding opens the form with no extras, unlike changing.
        assertNull(add.getExtras());
        AddAddressActivity f = Robolectric.buildActivity(AddAddressActivity.class, add).setup().get();
        f.findViewById(R.id.btn_add_address_save).performClick();
        // Saving without a picked address is refused locally.
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
        fillAndSave(f, 0, 1, 1, "金山路1号");
        MyAddressActivity b = open(null, 3);
        // The new address is added as the third row.
        assertEquals("福建省厦门市湖里区金山路1号", row(b, 2));

        manage(b, 1, R.id.tv_pop_address_manage_change);
        AddAddressActivity c = Robolectric.buildActivity(AddAddressActivity.class, nextStarted(b)).setup().get();
        // Changing an address fills the form with that row's address first.
        assertEquals(WORK, text(c, R.id.tv_add_address_address));
        fillAndSave(c, 0, 1, 0, "湖滨南路1号");
        assertEquals("福建省厦门市思明区湖滨南路1号", row(open(null, 3), 1));

        // picked for an order, each carries the position of the place on its road, else in its district
        assertEquals("福建省厦门市湖里区金山路1号 118.1012,24.5005", pick(open(new Intent().putExtra("type", 1), 3), 2));
        assertEquals("福建省厦门市思明区湖滨南路1号 118.1038,24.4742", pick(open(new Intent().putExtra("type", 1), 3), 1));
    }

    /** Taps a row in select mode: the address and position handed back to the order form. */
    private static String pick(MyAddressActivity a, int i) {
        // Reading the row first idles the looper, so the list is laid out before the click.
        row(a, i);
        shadowOf(list(a)).performItemClick(i);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent d = shadowOf(a).getResultIntent();
        // Longitude is printed before latitude here, the reverse of the map pickers' confirm.
        return d.getStringExtra("address") + " " + d.getDoubleExtra("longitude", 0) + "," + d.getDoubleExtra("latitude", 0);
    }

    @Test
    public void selectModeReturnsAddressAndCoordinates() {
        // The seed home address carries 118.11,24.469 as its stored position.
        assertEquals(HOME + " 118.11,24.469", pick(open(new Intent().putExtra("type", 1), 2), 0));
    }
}
