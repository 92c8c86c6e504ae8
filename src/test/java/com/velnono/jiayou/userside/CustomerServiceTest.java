/*
 * Checks the customer service screen and the chat against the local server: the phone number shown
 * and dialled, the chat opened from that screen, the three seeded messages, sending a question,
 * pulling for older messages, and refusing a blank question. The helpers wait on the chat
 * ListView's adapter count, so each step waits until the screen has caught up with the server's
 * answer.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnono.jiayou.userside.activity.mine.ChatActivity;
import com.velnono.jiayou.userside.activity.mine.CustomerServiceActivity;
import com.velnono.jiayou.userside.bean.ChatMsgBean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomerServiceTest extends AppTestBase {

    /** The chat list once it holds the given number of messages. */
    private static ListAdapter chat(Activity a, int count) {
        ListView lv = a.findViewById(R.id.lv_chat_content);
        // Waits for an exact count, so a list that grows past it keeps waiting until the timeout.
        waitFor(count + " messages", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        return lv.getAdapter();
    }

    private static String content(ListAdapter adapter, int i) {
        return ((ChatMsgBean) adapter.getItem(i)).getContent();
    }

    private static void send(Activity a, String question) {
        ((EditText) a.findViewById(R.id.et_chat_content)).setText(question);
        a.findViewById(R.id.btn_chat_send).performClick();
    }

    /** Pulls the chat down as a finger does and waits for the answer. */
    private static void pull(Activity a) {
        SwipeRefreshLayout srl = a.findViewById(R.id.srl_chat_content);
        // The move jumps from y 10 to y 700 in one step, far enough for SwipeRefreshLayout to
        // start refreshing during the move, without needing an ACTION_UP.
        srl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 700, 0));
        assertTrue(srl.isRefreshing());
        waitFor("older messages", () -> !srl.isRefreshing());
    }

    @Test
    public void showsAndCallsPhoneThenChatSendsQuestion() {
        loginAsSeedUser();
        Activity cs = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        waitFor("phone", () -> text(cs, R.id.tv_contact_customer_service_phone).equals("400-800-8888"));
        cs.findViewById(R.id.rl_contact_customer_service_call).performClick();
        Intent call = nextStarted(cs);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-800-8888", call.getDataString());

        cs.findViewById(R.id.rl_contact_customer_service_online).performClick();
        Intent open = nextStarted(cs);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // Built from the intent the click started, so the chat receives whatever extras the
        // service screen put in it.
        Activity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListAdapter history = chat(chat, 3);
        assertEquals("你好，可以送到小区里面吗？", content(history, 0));
        assertEquals("您好，可以的，下单时请填写详细地址。", content(history, 1));
        assertEquals("好的，谢谢", content(history, 2));

        send(chat, "今天能送吗？");
        chat(chat, 4);
        // history is the adapter read before sending, so this passes only if the screen adds to
        // that adapter rather than setting a new one.
        assertEquals("今天能送吗？", content(history, 3));
        assertEquals("", text(chat, R.id.et_chat_content));
        pull(chat); // none older than the first: the conversation stays
        assertEquals(4, history.getCount());
        assertEquals("你好，可以送到小区里面吗？", content(history, 0));
        // A new ChatActivity built with no intent still shows four messages, so the sent question
        // is kept beyond the first chat screen.
        Activity reopened = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals("今天能送吗？", content(chat(reopened, 4), 3));
    }

    @Test
    public void emptyQuestionRefused() {
        loginAsSeedUser();
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat(chat, 3);
        // Three spaces: whitespace alone counts as no content.
        send(chat, "   ");
        waitForToast("请输入内容");
        // The count is already 3, so this returns at once and confirms that no message was added.
        assertEquals(3, chat(chat, 3).getCount());
    }
}
