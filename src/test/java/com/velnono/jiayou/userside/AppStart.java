package com.velnono.jiayou.userside;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnono.jiayou.userside.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): launches MainActivity under Robolectric against the stand-in server, lets the home
 * screen load and prints what it shows. Not part of the test run (its name matches no test pattern).
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the home screen's notice", () -> text(activity, R.id.tv_fragment_homepage_notice).length() > 0
                && text(activity, R.id.tv_fragment_homepage_oilprices).length() > 0);
        System.out.println("=== " + activity.getString(R.string.app_name) + ": the screen shows ===");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
