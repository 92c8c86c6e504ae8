/*
 * Shared setup for the Robolectric app tests. Before each test it makes sure one local StubServer
 * is running, resets it, and points the JVM's HTTP proxy properties at it, so the app's requests
 * reach that server. Helpers then seed login state, run the main looper until server answers
 * arrive, query the server directly, and read text views and started intents.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Runs the app under Robolectric against the stand-in server, reached through the system proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so the server started by the first test is reused by every later test class in the
     * same JVM.
     */
    protected static StubServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        server.reset();
        // Only the http.* properties are set, so plain HTTP requests from the app go through the
        // server; call opts out of this with Proxy.NO_PROXY.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("stub.location", "24.4798,118.0894");
    }

    /** The app's static dialogs must not outlive this test's windows. */
    @After
    public void hideDialogs() {
        MyProgressDialog.dialogHide();
        RemindDialogUtil.hideRemindDialog();
    }

    /** The state LoginActivity leaves for the seeded user 13800138000. */
    protected static void loginAsSeedUser() {
        SharedPreUtils.putBoolean("share_is_login", true);
        SharedPreUtils.putString("share_user_id", "1");
        SharedPreUtils.putString("share_mobile", "13800138000");
    }

    /** Runs the main looper until the condition holds (answers from the server arrive on it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Runs at most 500 rounds with 20 ms sleeps, roughly 10 s of sleeping plus looper work,
        // before the test fails. The sleep gives replies arriving on background threads time to
        // post to the looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text also satisfies
        // the wait.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The stand-in server's answer to an action, asked directly. */
    protected static JSONObject call(String action, String body) throws Exception {
        // Posts the body to the action's URL and parses the reply as JSON; NO_PROXY keeps this
        // request from going through the proxy properties set above.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/index.php?controller=app&action=" + action).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException when the id is not a TextView, and NullPointerException when
        // it is absent.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        // Removes and returns the oldest intent the activity started, or null when there is none,
        // so each call sees the next intent in order.
        return shadowOf(activity).getNextStartedActivity();
    }
}
