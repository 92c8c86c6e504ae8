/*
 * Loads one message, chosen by the "id" intent extra, and shows its title, time and HTML content.
 * initData posts uid and id, and on code 0 fills the three text views. The content goes through
 * Html.fromHtml with URLImageParser, which returns an empty URLDrawable placeholder for each image
 * at once and fills it after Glide delivers the bitmap. Once an image arrives, the text view is
 * given its own text again so the layout is recomputed with the new image size. Server errors,
 * JSON errors and network failures each end in a toast, and each path hides the progress dialog.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RexUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_title, tv_time, tv_content;
    /**
     * Read in initData; getStringExtra yields null when the extra is absent, and that value is
     * posted unchanged.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_detail);

        // initUI must run before initData because the response callback writes into the text views
        // it assigns.
        initUI();
        initData();
    }

    /**
     * 初始化控件
     */
    private void initUI() {
        ((TextView) findViewById(R.id.tv_layout_title)).setText(R.string.message_detail);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_message_detail_title);
        tv_time = (TextView) findViewById(R.id.tv_message_detail_time);
        tv_content = (TextView) findViewById(R.id.tv_message_detail_content);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        id = getIntent().getStringExtra("id");

        MyProgressDialog.dialogShow(this);
        String url = "http://203.0.113.10//index.php?controller=app&action=message_detail";
        RequestParams params = new RequestParams();
        String userId = SharedPreUtils.getString("share_user_id");
        params.put("uid", userId);
        params.put("id", id);

        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(res);
                    // A missing or non-numeric code becomes -1 and takes the else branch.
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // getJSONObject throws when "result" is missing or is not an object, which
                        // lands in the catch and shows the failure toast.
                        JSONObject result = info.getJSONObject("result");
                        if(result != null){
                            String title = result.optString("title", "");
                            String time = result.optString("time", "");
                            String content = result.optString("content", "");
                            tv_title.setText(title);
                            // The time gets a label prefix; each missing field falls back to an
                            // empty string rather than an error.
                            tv_time.setText("时间：" + time);
                            tv_content.setText(Html.fromHtml(content, new URLImageParser(tv_content), null));
                        }
                    } else {
                        // getString throws if "message" is missing, so that case also ends in the
                        // catch with the generic failure toast.
                        Toast.makeText(MessageDetailActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MessageDetailActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MessageDetailActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_layout_title_left:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Html.fromHtml calls getDrawable once per image tag while building the text, and expects a
     * drawable back immediately.
     */
    public class URLImageParser implements Html.ImageGetter {
        TextView mTextView;

        public URLImageParser(TextView textView) {
            this.mTextView = textView;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Returned empty with zero bounds, so the text first lays out without the image and
            // the bitmap is attached later.
            final URLDrawable drawable = new URLDrawable();
            // relative image paths are resolved against the server root
            if(!RexUtil.checkUrl2(source)){
                source = "http://203.0.113.10/" + source;
            }
            Glide.with(MessageDetailActivity.this).load(source)
                    .asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> glideAnimation) {
                    // Bounds take the bitmap's own pixel size, so a 300×200 image takes up 300×200
                    // in the text with no scaling.
                    drawable.bitmap = loadedImage;
                    drawable.setBounds(0, 0, loadedImage.getWidth(),
                            loadedImage.getHeight());
                    mTextView.invalidate();
                    // invalidate alone would only redraw with the old zero-size image spans;
                    // setting the text again makes the view measure them afresh.
                    mTextView.setText(mTextView.getText());
                }
            });
            return drawable;
        }
    }

    /**
     * Keeps its own bitmap field instead of BitmapDrawable's image, and draws nothing until the
     * load callback sets it.
     */
    public class URLDrawable extends BitmapDrawable {
        protected Bitmap bitmap;

        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null) {
                // Painted at the canvas origin, unscaled, using this drawable's paint.
                canvas.drawBitmap(bitmap, 0, 0, getPaint());
            }
        }
    }
}
