/*
 * Exercises the settings screen and the screens it opens: changing the password (with a code
 * request and refusals), then logging in with the old and new passwords, the update check and
 * About version, clearing the cache, and logging out. The submit helper fills EditTexts from
 * alternating id/value pairs and clicks a button; savePwd and login are built on it. The remind
 * helper taps an item, waits for the confirmation dialog, checks its message and taps yes or
 * cancel. Outcomes are read from toasts, started intents, the test server's last code, shared
 * preferences and isFinishing.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.activity.mine.AboutActivity;
import com.velnono.jiayou.userside.activity.mine.ChangePwdActivity;
import com.velnono.jiayou.userside.activity.mine.SettingActivity;
import com.velnono.jiayou.userside.activity.other.LoginActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingActivityTest extends AppTestBase {

    /**
     * idValue alternates a resource id (Integer) and its text (String): (idA, "x", idB, "y") fills
     * two fields. An odd count fails at idValue[i + 1], and swapped types throw
     * ClassCastException. With no pairs it only clicks. It returns the same activity so login can
     * hand it back.
     */
    private static Activity submit(Activity a, int button, Object... idValue) {
        for (int i = 0; i < idValue.length; i += 2) {
            ((EditText) a.findViewById((Integer) idValue[i])).setText((String) idValue[i + 1]);
        }
        a.findViewById(button).performClick();
        return a;
    }

    private static void savePwd(Activity a, String old, String new1, String new2) {
        // The save button is the title bar's right-hand view, not a button in the form.
        submit(a, R.id.tv_layout_title_right, R.id.et_change_pwd_old_pwd, old,
                R.id.et_change_pwd_new_pwd, new1, R.id.et_change_pwd_confirm_pwd, new2);
    }

    private static Activity login(String pwd) {
        // Each call builds a fresh LoginActivity with the mobile fixed to the seed user's number,
        // so only the password differs between attempts.
        return submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_login,
                R.id.et_login_mobile, "13800138000", R.id.et_login_pwd, pwd);
    }

    private static void remind(Activity a, int item, String msg, boolean yes) {
        a.findViewById(item).performClick();
        // ShadowDialog.getLatestDialog returns the most recently shown dialog. When remind is
        // called again in the same test, this reads the newest one, and the wait also requires it
        // to have the remind content view.
        waitFor("remind dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_remind_content) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        // The message is read through the dialog window's decor view.
        assertEquals(msg, text(d.getWindow().getDecorView(), R.id.tv_dialog_remind_content));
        d.findViewById(yes ? R.id.tv_dialog_remind_yes : R.id.tv_dialog_remind_cancel).performClick();
    }

    @Test
    public void changePasswordWithCodeRequestThenLoginWithNewPassword() {
        loginAsSeedUser();
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.tv_setting_change_pwd).performClick();
        Intent open = nextStarted(setting);
        assertEquals(ChangePwdActivity.class.getName(), open.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(ChangePwdActivity.class, open).setup().get();
        // The phone field arrives prefilled with the logged-in seed user's number.
        assertEquals("13800138000", text(a, R.id.et_change_pwd_phone));

        a.findViewById(R.id.btn_change_pwd_code).performClick();
        waitForToast("发送成功");
        // A successful request leaves a six-digit code on the server for that number, disables the
        // button, and shows a 60-second countdown.
        assertTrue(server.lastCode("13800138000").matches("\\d{6}"));
        assertFalse(a.findViewById(R.id.btn_change_pwd_code).isEnabled());
        assertEquals("60秒后重新获取", text(a, R.id.btn_change_pwd_code));

        // 123456 is the seed password; the new one, abc123, is typed twice to pass the confirm
        // check.
        savePwd(a, "123456", "abc123", "abc123");
        waitForToast("修改成功");
        assertTrue(a.isFinishing());
        // After the change, the old password must be refused and the new one must finish login and
        // open MainActivity.
        login("123456");
        waitForToast("账号或密码错误");
        Activity loginNew = login("abc123");
        waitFor("login", loginNew::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(loginNew).getComponent().getClassName());
    }

    @Test
    public void changePasswordRefusals() {
        loginAsSeedUser();
        Activity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        // An empty phone and a ten-digit phone each get their own toast. Neither sends a request,
        // so the button stays enabled.
        submit(a, R.id.btn_change_pwd_code, R.id.et_change_pwd_phone, "");
        waitForToast("请输入手机号码");
        submit(a, R.id.btn_change_pwd_code, R.id.et_change_pwd_phone, "1380013800");
        waitForToast("请输入正确的手机号码");
        assertTrue(a.findViewById(R.id.btn_change_pwd_code).isEnabled());

        // Each attempt breaks one rule, in the order old, new, match, then a wrong old password
        // (000000) refused by the server. After all four the screen is still open.
        savePwd(a, "", "abc123", "abc123");
        waitForToast("请输入旧密码");
        savePwd(a, "123456", "", "abc123");
        waitForToast("请输入新密码");
        savePwd(a, "123456", "abc123", "abc124");
        waitForToast("两次新密码不一致");
        savePwd(a, "000000", "abc123", "abc123");
        waitForToast("原密码错误");
        assertFalse(a.isFinishing());
    }

    @Test
    public void checkUpdateOffersServerVersionAndAboutShowsInstalledOne() {
        // No login here. The server offers version 1.1; answering yes must start an ACTION_VIEW
        // intent for the download, while About still shows the installed 1.0.
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        remind(setting, R.id.tv_setting_check_update, "发现新版本：1.1，是否现在升级？", true);
        Intent view = nextStarted(setting);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://203.0.113.10/upload/app.apk", view.getDataString());

        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本号：1.0", text(about, R.id.tv_about_version));
    }

    @Test
    public void clearCacheAndLogoutOnlyAfterYes() throws Exception {
        loginAsSeedUser();
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // JPushInterface.setAlias stores the alias in the "jpush" preferences file, so logout can
        // be checked by reading it back.
        JPushInterface.setAlias(setting.getApplicationContext(), "13800138000", null);
        File cached = new File(setting.getCacheDir(), "img.tmp");
        // createNewFile returning true proves the file did not already exist, so its later absence
        // comes from the clear.
        assertTrue(cached.createNewFile());

        // Cancel must leave the file, and only yes removes it; logout below follows the same
        // cancel-then-yes order.
        remind(setting, R.id.tv_setting_clear_cache, "确定清除缓存吗？", false);
        assertTrue(cached.exists());
        remind(setting, R.id.tv_setting_clear_cache, "确定清除缓存吗？", true);
        waitForToast("缓存清除成功");
        assertFalse(cached.exists());

        remind(setting, R.id.tv_setting_logout, "确定退出登录吗？", false);
        assertTrue(SharedPreUtils.getBoolean("share_is_login", false));
        remind(setting, R.id.tv_setting_logout, "确定退出登录吗？", true);
        // The default here is true, so passing proves a stored false rather than a missing key.
        assertFalse(SharedPreUtils.getBoolean("share_is_login", true));
        assertEquals("", setting.getSharedPreferences("jpush", 0).getString("alias", null));
        assertTrue(setting.isFinishing());
    }
}
