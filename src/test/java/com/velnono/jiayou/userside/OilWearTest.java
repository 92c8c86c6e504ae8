/*
 * Robolectric tests drive the oil-wear screens for the seed user. The car list opens a car's
 * statistics screen or its add screen, and the add screen saves a refill. The statistics screen
 * shows the new totals once it is paused and resumed, and then opens the record list. Each helper
 * that opens a screen first checks the intent just started, so every step also proves which screen
 * and car id the previous tap chose. Sums are read by polling, because the screens fill their
 * views only after loading.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.velnono.jiayou.userside.activity.mine.AddOilWearActivity;
import com.velnono.jiayou.userside.activity.mine.OilWearCarListActivity;
import com.velnono.jiayou.userside.activity.mine.OilWearRecordActivity;
import com.velnono.jiayou.userside.activity.mine.OilWearStatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OilWearTest extends AppTestBase {

    private static ListView list(Activity a, int rows) {
        ListView lv = a.findViewById(R.id.lv_oil_wear_car_list_content);
        // Waits until the adapter holds the rows and all of them are laid out as children, so
        // getChildAt(i) returns a row rather than null.
        waitFor(rows + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows && lv.getChildCount() == rows);
        return lv;
    }

    private static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls, String carId) {
        // Fails if the tap started another screen or passed another car; a null component would
        // throw here.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(carId, intent.getStringExtra("carId"));
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void waitForSums(Activity stat, String litres, String km, String avg) {
        // Only the litres are polled, and the distance and average are then asserted at once, so
        // they must be shown together with the litres.
        waitFor("sums " + litres, () -> text(stat, R.id.tv_oil_wear_stat_total_refuel).equals(litres));
        assertEquals(km, text(stat, R.id.tv_oil_wear_stat_total_drive));
        assertEquals(avg, text(stat, R.id.tv_oil_wear_stat_unit_refuel));
    }

    private static void save(Activity add, String litres, String mileage) {
        ((EditText) add.findViewById(R.id.et_add_oil_wear_litres)).setText(litres);
        ((EditText) add.findViewById(R.id.et_add_oil_wear_mileage)).setText(mileage);
        // The second test calls this several times on one open screen, and each call overwrites
        // both fields before clicking save.
        add.findViewById(R.id.btn_add_oil_wear_save).performClick();
    }

    @Test
    public void carListStatsAddedRecordInListAndSums() {
        loginAsSeedUser();
        Activity cars = Robolectric.buildActivity(OilWearCarListActivity.class).setup().get();
        ListView lv = list(cars, 2);
        assertEquals("闽D12345", text(lv.getChildAt(0), R.id.tv_item_oil_wear_car_number));
        assertEquals("闽DA8888", text(lv.getChildAt(1), R.id.tv_item_oil_wear_car_number));

        lv.getChildAt(0).performClick();
        // The first row's own click opens statistics for car 1.
        ActivityController<OilWearStatActivity> statCtl = open(nextStarted(cars), OilWearStatActivity.class, "1");
        Activity stat = statCtl.get();
        waitForSums(stat, "120.7L", "1480km", "8.16L");   // 40.5+38.2+42 L over 500+460+520 km

        // The add icon inside the same row opens the add screen, also for car 1.
        lv.getChildAt(0).findViewById(R.id.tv_item_oil_wear_car_add).performClick();
        Activity add = open(nextStarted(cars), AddOilWearActivity.class, "1").get();
        save(add, "30", "300");
        waitForToast("添加成功");
        // A successful save closes the add screen.
        assertTrue(add.isFinishing());

        // The test relies on this pause and resume cycle to refresh the sums on the statistics
        // screen, which is still open.
        statCtl.pause().resume();
        // The averages fit litres per 100 km: 150.7 / 1780 × 100 ≈ 8.47, as 120.7 / 1480 × 100 ≈
        // 8.16 did before.
        waitForSums(stat, "150.7L", "1780km", "8.47L");
        stat.findViewById(R.id.tv_layout_title_right).performClick();
        // The title's right text opens the records of car 1; the four rows are the three earlier
        // refills plus the new one, which is listed first.
        ListView records = list(open(nextStarted(stat), OilWearRecordActivity.class, "1").get(), 4);
        assertEquals("30升", text(records.getChildAt(0), R.id.tv_item_oil_wear_record_quantity));
        assertEquals("300km", text(records.getChildAt(0), R.id.tv_item_oil_wear_record_mileage));
        assertEquals("42升", text(records.getChildAt(1), R.id.tv_item_oil_wear_record_quantity));
    }

    @Test
    public void statAddRefusesBadInputsAndAverageWithoutKilometresIsZero() {
        loginAsSeedUser();
        ActivityController<OilWearStatActivity> statCtl = Robolectric.buildActivity(OilWearStatActivity.class,
                new Intent().putExtra("carId", "2")).setup();
        statCtl.get().findViewById(R.id.btn_oil_wear_stat_add).performClick();
        Activity add = open(nextStarted(statCtl.get()), AddOilWearActivity.class, "2").get();
        save(add, "", "100");
        waitForToast("请输入加油量");
        save(add, "20", "");
        waitForToast("请输入里程");
        save(add, "0", "100");
        waitForToast("请输入正确的加油量和里程");
        // None of the three refused inputs closes the screen, and zero litres is refused even when
        // mileage is given.
        assertFalse(add.isFinishing());
        // Zero kilometres, unlike zero litres, is accepted.
        save(add, "10", "0");
        waitForToast("添加成功");
        statCtl.pause().resume();
        waitForSums(statCtl.get(), "10L", "0km", "0L");   // avgoil "null" shown as 0
    }
}
