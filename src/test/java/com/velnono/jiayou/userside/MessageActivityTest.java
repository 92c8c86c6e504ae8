/*
 * Covers the message screens. MessageActivity splits messages across a ViewPager into a system
 * page and a push page, and tapping a row opens MessageDetailActivity with the message's id. The
 * detail renders HTML content with images, and the title bar's right button clears both pages
 * after a confirm dialog. The page helper finds each page's fragment by its pager tag and waits
 * until the adapter count and the drawn rows both match, so later getChildAt calls see every row.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnono.jiayou.userside.activity.mine.MessageActivity;
import com.velnono.jiayou.userside.activity.mine.MessageDetailActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MessageActivityTest extends AppTestBase {

    /** Page 0 (system, type 1) or 1 (push, type 0) once it lists that many rows. */
    private static ListView page(MessageActivity a, int position, int rows) {
        // The tag has the "android:switcher:<pager id>:<position>" form that FragmentPagerAdapter
        // gives its fragments.
        View root = a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_message_content + ":" + position).getView();
        ListView lv = root.findViewById(R.id.lv_fragment_message_content);
        waitFor("page " + position + " with " + rows + " rows",
                () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows && lv.getChildCount() == rows);
        return lv;
    }

    private static void clickRemind(int id) {
        // Taps a button in the most recently shown dialog, which here is the remind dialog.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void pagesListDetailShowsMessageAndClearEmptiesBoth() {
        loginAsSeedUser();
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The seed user has two system messages and one push message.
        ListView system = page(a, 0, 2), push = page(a, 1, 1);
        assertEquals("红包到账", text(system.getChildAt(0), R.id.tv_item_message_title));
        assertEquals("系统升级通知", text(system.getChildAt(1), R.id.tv_item_message_title));
        assertEquals("您的订单已送达", text(push.getChildAt(0), R.id.tv_item_message_title));

        shadowOf(system).performItemClick(1);
        Intent detail = nextStarted(a);
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 1 of the system page is message 1, whose id is passed as a string extra.
        assertEquals("1", detail.getStringExtra("id"));
        MessageDetailActivity d = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        waitFor("detail", () -> text(d, R.id.tv_message_detail_title).equals("系统升级通知"));
        // Only the pattern is checked: 时间： followed by a yyyy-MM-dd HH:mm:ss stamp.
        assertTrue(text(d, R.id.tv_message_detail_time).matches("时间：20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String content = text(d, R.id.tv_message_detail_content);
        assertTrue(content, content.startsWith("加油App已升级，新增油耗统计功能。"));
        // The HTML must be rendered, so no tag text may remain.
        assertFalse(content, content.contains("<"));
        // The images are the content's ImageSpans; their bounds stay zero width until each image
        // has loaded, hence the wait.
        ImageSpan[] img = ((Spanned) ((TextView) d.findViewById(R.id.tv_message_detail_content)).getText())
                .getSpans(0, content.length(), ImageSpan.class);
        waitFor("both images", () -> img[0].getDrawable().getBounds().width() > 0 && img[1].getDrawable().getBounds().width() > 0);
        assertEquals(200, img[0].getDrawable().getBounds().width()); // each image its own size
        assertEquals(360, img[1].getDrawable().getBounds().width());

        a.findViewById(R.id.tv_layout_title_right).performClick();
        clickRemind(R.id.tv_dialog_remind_yes);
        waitForToast("清空成功");
        // After clearing, both pages are waited down to zero rows.
        page(a, 0, 0);
        page(a, 1, 0);
        assertTrue(a.findViewById(R.id.tv_fragment_message_empty).isShown());
    }

    @Test
    public void cancelKeepsMessagesAndRefusedDetailToastsServerMessage() {
        loginAsSeedUser();
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        page(a, 0, 2);
        a.findViewById(R.id.tv_layout_title_right).performClick();
        // Cancelling sends nothing, so a fresh MessageActivity still lists the one push message.
        clickRemind(R.id.tv_dialog_remind_cancel);
        page(Robolectric.buildActivity(MessageActivity.class).setup().get(), 1, 1);

        SharedPreUtils.putString("share_user_id", "2");   // message 1 is user 1's
        MessageDetailActivity d = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent().putExtra("id", "1")).setup().get();
        // Another user's message is refused with the server's message as a toast, and the title
        // stays empty.
        waitForToast("消息不存在");
        assertEquals("", text(d, R.id.tv_message_detail_title));
    }
}
