/*
 * Drives login end to end with Robolectric. A logged-out tap on the mine tab hands MainActivity
 * over to LoginActivity, and a good submit stores the user in SharedPreUtils and the push alias. A
 * fresh MainActivity then reads those values back. Each step builds new activities rather than
 * reusing one, so what is checked is what persists between screens, not view state. Replies that
 * arrive from background requests are awaited with waitFor instead of a single looper idle.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.activity.other.LoginActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login through LoginActivity and the mine tab that shows the user and leads to the user's screens. */
public class LoginTest extends AppTestBase {

    @Test
    public void loggedOutMineTapLeadsToLoginWhichStoresTheUserAndReopensMain() throws Exception {
        // A fresh start is logged out, so the nickname falls back to the 未登录 placeholder.
        MainActivity main = mineTab();
        assertEquals("未登录", text(main, R.id.tv_fragment_mine_nickname));
        // Wallet needs a logged-in user, so this tap must start LoginActivity and also finish
        // MainActivity.
        main.findViewById(R.id.tv_fragment_mine_wallet).performClick();
        Intent toLogin = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The intent MainActivity sent is passed in, so LoginActivity starts with the same extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        submit(login, "13800138000", "123456");
        Intent[] next = new Intent[1];
        // The login reply comes from a background request, so the next started activity is polled;
        // the one-slot array lets the lambda keep the intent it found.
        waitFor("MainActivity", () -> (next[0] = nextStarted(login)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(SharedPreUtils.getBoolean("share_is_login", false));
        // Joining all seven stored fields with spaces checks them in one assertion, and the
        // failure message shows which field differs.
        assertEquals("1 13800138000 123456 小明 1 500.00 http://203.0.113.10/upload/head1.png",
                String.join(" ", SharedPreUtils.getString("share_user_id"), SharedPreUtils.getString("share_mobile"),
                        SharedPreUtils.getString("share_pwd"), SharedPreUtils.getString("share_nickname"),
                        SharedPreUtils.getString("share_sex"), SharedPreUtils.getString("share_balance"),
                        SharedPreUtils.getString("share_head_img")));
        // The mobile number is also saved as alias in the separate jpush preferences file.
        assertEquals("13800138000", RuntimeEnvironment.getApplication()
                .getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));

        main = mineTab();
        assertEquals("小明", text(main, R.id.tv_fragment_mine_nickname));
        assertEquals("￥500.00", text(main, R.id.tv_fragment_mine_balance));

        // after a balance payment a new mine tab shows the server's balance, not the one cached at login
        assertEquals(0, call("checkpay", "uid=1&order_id=10").getInt("code"));
        // checkpay must answer 0 before payment; paying order 10 with pay_type 1 takes the balance
        // from 500.00 to 200.00, as asserted below.
        assertEquals(0, call("payment", "uid=1&order_id=10&pay_type=1").getInt("code"));
        MainActivity after = mineTab();
        // A new local is needed because the lambda can only capture an effectively final variable,
        // and main was reassigned.
        waitFor("new balance", () -> "￥200.00".equals(text(after, R.id.tv_fragment_mine_balance)));
        // The refreshed balance is also written back, replacing the 500.00 cached at login.
        assertEquals("200.00", SharedPreUtils.getString("share_balance"));
    }

    @Test
    public void loginRefusesAMalformedMobileLocallyAndAWrongPasswordWithTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ten digits fail the local mobile check, so the toast appears with no request sent.
        submit(login, "1380013800", "123456");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        // A valid number with a wrong password reaches the server, whose message is toasted;
        // nothing is started or stored and the screen stays open.
        submit(login, "13800138000", "12345");
        waitForToast("账号或密码错误");
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
        assertFalse(SharedPreUtils.getBoolean("share_is_login", false));
    }

    @Test
    public void mineTabOpensEachOfItsScreens() {
        loginAsSeedUser();
        MainActivity main = mineTab();
        MainActivityTest.waitForAnswers();
        // Taking that intent off the queue first means each click in the loop below reads its own
        // intent.
        nextStarted(main);   // the payment screen MainActivity opens by itself for the unpaid order
        int[] ids = {R.id.iv_fragment_mine_head, R.id.tv_fragment_mine_personal_info, R.id.tv_fragment_mine_wallet,
                R.id.tv_fragment_mine_red_packet, R.id.tv_fragment_mine_love_car, R.id.tv_fragment_mine_address,
                R.id.tv_fragment_mine_oil_wear, R.id.tv_fragment_mine_message, R.id.tv_fragment_mine_customer_service,
                R.id.tv_fragment_mine_setting, R.id.tv_fragment_mine_about};
        // Kept parallel to ids: the head image and the personal info row both open
        // PersonalInfoActivity.
        String[] screens = {"PersonalInfo", "PersonalInfo", "MyWallet", "RedPacket", "MyLoveCar", "MyAddress",
                "OilWearCarList", "Message", "CustomerService", "Setting", "About"};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals("com.velnono.jiayou.userside.activity.mine." + screens[i] + "Activity",
                    nextStarted(main).getComponent().getClassName());
        }
        // Unlike the logged-out tap, opening these screens leaves MainActivity running.
        assertFalse(main.isFinishing());
    }

    /**
     * Clicks the mine radio button, then idles the main looper so the fragment switch has run
     * before any view is read.
     */
    private static MainActivity mineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_main_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Fills both fields and clicks the login button; local checks and the request both start from
     * that click.
     */
    private static void submit(LoginActivity login, String mobile, String pwd) {
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_pwd)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
    }
}
