/*
 * Robolectric tests of the screen shown after payment and of the comment screen it leads to, run
 * as the seed user against the seeded server. success() opens PaymentSuccessActivity with an order
 * id and an order number made of "NO" plus that id, and comment() opens CommentActivity the same
 * way with a commentState extra. The tests tap buttons, replay started intents into new
 * activities, hand results back by hand, and wait for server answers before checking text, ratings
 * and toasts.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.umeng.socialize.controller.UMServiceFactory;
import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.activity.homepage.PaymentSuccessActivity;
import com.velnono.jiayou.userside.activity.order.CommentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentSuccessActivityTest extends AppTestBase {

    private static PaymentSuccessActivity success(String orderId) {
        loginAsSeedUser();
        return Robolectric.buildActivity(PaymentSuccessActivity.class, new Intent()
                .putExtra("orderId", orderId).putExtra("orderNo", "NO" + orderId)).setup().get();
    }

    @Test
    public void evaluateSubmitsRatingAndTextThenHomeOpensMain() {
        PaymentSuccessActivity s = success("9");
        s.findViewById(R.id.btn_payment_success_evaluate).performClick();
        // The evaluate button starts the comment screen with type 1, and that screen shows the
        // order number it was given.
        Intent ask = nextStarted(s);
        assertEquals(CommentActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, ask.getIntExtra("type", 0));
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, ask).setup().get();
        assertEquals("NO9", text(c, R.id.tv_comment_gas_station));
        ((RatingBar) c.findViewById(R.id.rb_comment_score)).setRating(4);
        ((EditText) c.findViewById(R.id.et_comment_content)).setText("师傅很准时");
        c.findViewById(R.id.tv_comment_submit).performClick();
        waitFor("comment sent", c::isFinishing);
        // Submitting finishes with RESULT_OK; passing that result back is what turns the evaluate
        // button into its already-rated label.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        shadowOf(s).receiveResult(ask, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertEquals("已评价", text(s, R.id.btn_payment_success_evaluate));

        CommentActivity shown = comment("9", "1");   // the stored comment
        // With commentState 1 the screen loads the saved comment from the server, so the text and
        // the 4 stars submitted above come back.
        waitFor("stored comment", () -> "师傅很准时".equals(text(shown, R.id.et_comment_content)));
        assertEquals(4.0f, ((RatingBar) shown.findViewById(R.id.rb_comment_score)).getRating(), 0.01);

        s.findViewById(R.id.btn_payment_success_homepage).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void commentedOrderIsShownReadOnlyAndCannotBeRatedAgain() {
        loginAsSeedUser();
        // With commentState 1 the screen loads order 8's seeded comment and locks the form, as the
        // checks below show.
        CommentActivity c = comment("8", "1");
        waitFor("comment of order 8", () -> "送油很快，服务很好".equals(text(c, R.id.et_comment_content)));
        RatingBar rb = (RatingBar) c.findViewById(R.id.rb_comment_score);
        assertEquals(4.5f, rb.getRating(), 0.01);
        assertTrue(rb.isIndicator());
        assertFalse(c.findViewById(R.id.et_comment_content).isEnabled());
        assertEquals(View.GONE, c.findViewById(R.id.tv_comment_submit).getVisibility());

        // With no commentState the form stays open for input, but submitting for the already
        // commented order 8 is refused with a toast and the screen does not finish.
        CommentActivity again = comment("8", null);
        again.findViewById(R.id.tv_comment_submit).performClick();
        waitForToast("该订单不能评价");
        assertFalse(again.isFinishing());
    }

    @Test
    public void shareFetchesTextAndToastsEachPlatformsAnswer() {
        PaymentSuccessActivity s = success("9");
        s.findViewById(R.id.btn_payment_success_share).performClick();
        // The share popup appears only after the share text has been fetched, so it is polled for.
        waitFor("share popup", () -> shadowOf(s.getApplication()).getLatestPopupWindow() != null);
        PopupWindow pop = shadowOf(s.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        int[] ids = {R.id.tv_pop_share_wechat, R.id.tv_pop_share_wechat_circle, R.id.tv_pop_share_qq, R.id.tv_pop_share_weibo};
        String[] names = {"WEIXIN", "WEIXIN_CIRCLE", "QQ", "SINA"};
        // The same popup object is used for each platform in turn; every click dismisses it and
        // ends in that platform's share-failed toast, named as in names.
        for (int i = 0; i < ids.length; i++) {
            pop.getContentView().findViewById(ids[i]).performClick();
            assertFalse(pop.isShowing());
            waitForToast(names[i] + "分享失败");
        }
        // The share text the screen set is read back from the share service registered under that
        // descriptor and must name the order and the refuelling.
        String content = UMServiceFactory.getUMSocialService("com.umeng.share").getShareContent();
        assertTrue(content, content.startsWith("我给你分享了一个红包，订单") && content.contains("加油成功"));
    }

    private static CommentActivity comment(String orderId, String commentState) {
        return Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("orderId", orderId)
                .putExtra("orderNo", "NO" + orderId).putExtra("commentState", commentState)).setup().get();
    }
}
