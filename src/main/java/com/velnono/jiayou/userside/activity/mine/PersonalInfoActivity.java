/*
 * Displays the user's avatar, nickname and sex, and lets the user change the avatar and sex.
 * Values are read from the SharedPreUtils cache and drawn by showUserInfo. getUserInfo runs on
 * each resume, overwrites that cache from the server and redraws. The avatar path runs from a
 * bottom popup, to the camera or gallery, to onActivityResult, then formatHeadBitmap makes a
 * square 320-pixel PNG and uploadPic posts it. The sex path runs from a second popup to changeSex,
 * which caches the new value only when the server reports success.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.GlideCircleTransform;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.PathInfo;
import com.velnono.jiayou.userside.util.PictureDispose;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料界面
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 昵称
     */
    private TextView tv_nickName;

    /**
     * 性别
     */
    private TextView tv_sex;

    /**
     * 头像
     */
    private ImageView iv_head;

    /**
     * 图片上传pop
     */
    private PopupWindow uploadPicPop;

    /**
     * 性别选择pop
     */
    private PopupWindow sexPop;

    /**
     * pop-选择性别的
     */
    private TextView tv_pop_man;
    /**
     * Both popup labels are assigned only when showSexPop first builds the popup, so they stay
     * null until then.
     */
    private TextView tv_pop_woman;

    /**
     * Set when the camera is launched and read back in onActivityResult under request code 1, so
     * it must survive the activity being recreated while the camera app is in front.
     */
    private String headCameraPath;// 头像相机

    /**
     * MIME filter passed with the gallery pick intent so that only images are offered.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        // Restores the pending camera output path; without it, a recreated activity would have no
        // path to read the captured photo from.
        if (savedInstanceState != null) {
            headCameraPath = savedInstanceState.getString("headCameraPath");
        }
        // Views must be bound before showUserInfo writes into them.
        initUI();
        // Shows the cached values at once, before the network refresh started in onResume replaces
        // them.
        showUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a nickname changed in SetNicknameActivity or a
        // new avatar shows up without extra wiring.
        getUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("headCameraPath", headCameraPath);
    }

    /**
     * Binds the three display views and routes the back button and the three rows to onClick.
     */
    private void initUI() {
        TextView tv_title = (TextView) findViewById(R.id.tv_layout_title);
        tv_title.setText(R.string.personal_info);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        iv_head = (ImageView) findViewById(R.id.iv_personal_info_headimg);
        tv_nickName = (TextView) findViewById(R.id.tv_personal_info_nickname);
        tv_sex = (TextView) findViewById(R.id.tv_personal_info_sex);

        findViewById(R.id.ll_personal_info_headimg).setOnClickListener(this);// 头像
        findViewById(R.id.ll_personal_info_nickname).setOnClickListener(this);// 昵称
        findViewById(R.id.ll_personal_info_sex).setOnClickListener(this);// 性别
    }

    /**
     * 获取用户信息的接口
     */
    private void getUserInfo() {
        // Posts the stored user id and, when the reply has code 0, copies the "result" fields into
        // the shared cache before redrawing.
        String url = "http://203.0.113.10//index.php?controller=app&action=myinformation";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));

        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responBody) {
                String result = new String(responBody);
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                    // A missing "code" becomes -1, which counts as failure, so the cache and the
                    // screen are left unchanged.
                    int code = obj.optInt("code", -1);
                    if (code == 0) {
                        JSONObject jsonObj = obj.getJSONObject("result");
                        if (jsonObj != null) {
                            String id = jsonObj.optString("id", "");
                            // The username field is read but not stored.
                            jsonObj.optString("username", "");
                            // The returned avatar path is relative, so it is joined to the server
                            // root to give Glide a full URL.
                            String head_ico = "http://203.0.113.10/" + jsonObj.optString("head_ico", "");
                            String mobile = jsonObj.optString("mobile", "");
                            String nickName = jsonObj.optString("true_name", "");
                            String sex = jsonObj.optString("sex", "");
                            // Balance and points default to "0.0" and "0" when absent, so other
                            // screens reading these keys always get a number-like string.
                            String balance = jsonObj.optString("balance", "0.0");
                            String point = jsonObj.optString("point", "0");

                            SharedPreUtils.putString("share_user_id", id);
                            SharedPreUtils.putString("share_nickname", nickName);
                            SharedPreUtils.putString("share_mobile", mobile);
                            SharedPreUtils.putString("share_head_img", head_ico);
                            SharedPreUtils.putString("share_sex", sex);
                            SharedPreUtils.putString("share_balance", balance);
                            SharedPreUtils.putString("share_point", point);
                        }
                        // Redraws from the cache just written, so the screen and the cache stay in
                        // step.
                        showUserInfo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 展示用户信息
     */
    private void showUserInfo() {

        // Sex defaults to "1" when nothing is cached, which shows as male.
        String head_img = SharedPreUtils.getString("share_head_img", "");
        String nickName = SharedPreUtils.getString("share_nickname", "");
        String sex = SharedPreUtils.getString("share_sex", "1");

        // Loads the avatar cropped to a circle; an empty or broken URL falls back to the default
        // head drawable.
        Glide.with(this).load(head_img).error(R.drawable.default_head)
                .transform(new GlideCircleTransform(this)).into(iv_head);

        // The literal text "null" from the server is treated like an empty nickname and shown as
        // blank.
        if (TextUtils.isEmpty(nickName) || "null".equals(nickName)) {
            tv_nickName.setText("");
        } else {
            tv_nickName.setText(nickName);
        }

        // Only "2" means female; "1", an empty string or any other value shows as male.
        if ("2".equals(sex)) {// 默认的男
            tv_sex.setText("女");
        } else {
            tv_sex.setText("男");
        }
    }

    /**
     * 展示图片上传的pop
     */
    private void showUploadPicPop() {
        // The popup view is inflated once and reused on later calls; only the dimming and showing
        // below run each time.
        if (uploadPicPop == null) {
            View vPop = LayoutInflater.from(this).inflate(R.layout.pop_upload_picture, null);

            vPop.findViewById(R.id.tv_pop_upload_picture_photo).setOnClickListener(this);
            vPop.findViewById(R.id.tv_pop_upload_picture_album).setOnClickListener(this);
            vPop.findViewById(R.id.tv_pop_upload_picture_cancel).setOnClickListener(this);

            uploadPicPop = new PopupWindow(vPop, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            uploadPicPop.setAnimationStyle(R.style.popwin_anim_style);
        }

        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        // A background drawable is set along with outside-touchable and focusable so that a tap
        // outside the popup dismisses it.
        uploadPicPop.setBackgroundDrawable(cd);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole activity window to 40% while the popup is open; the dismiss listener
        // restores it.
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);

        uploadPicPop.setOutsideTouchable(true);// 设置点击外部可以消失
        uploadPicPop.setFocusable(true);

        View parent = getWindow().getDecorView();
        // Anchored to the decor view at the bottom centre, shifted 150 px along x from that
        // position.
        uploadPicPop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);
        uploadPicPop.update();
        uploadPicPop.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Full opacity is restored after 300 ms instead of at once, which lets the exit
                // animation play on the dimmed window.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                }, 300);
            }
        });
    }

    /**
     * 展示性别选择的pop
     */
    private void showSexPop() {
        // Inflated once and reused; the label fields are bound here for the check mark update
        // below.
        if (sexPop == null) {
            View vPop = LayoutInflater.from(this).inflate(R.layout.pop_sex_select, null);
            tv_pop_man = (TextView) vPop.findViewById(R.id.tv_pop_sex_select_man);
            tv_pop_woman = (TextView) vPop.findViewById(R.id.tv_pop_sex_select_woman);

            tv_pop_man.setOnClickListener(this);
            tv_pop_woman.setOnClickListener(this);
            vPop.findViewById(R.id.tv_pop_sex_select_cancel).setOnClickListener(this);

            sexPop = new PopupWindow(vPop, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            sexPop.setAnimationStyle(R.style.popwin_anim_style);
        }

        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        sexPop.setBackgroundDrawable(cd);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);

        sexPop.setOutsideTouchable(true);// 设置点击外部可以消失
        sexPop.setFocusable(true);

        View parent = getWindow().getDecorView();
        sexPop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);

        // The check mark follows the cached sex on each showing: "2" marks female, any other value
        // marks male.
        String sex = SharedPreUtils.getString("share_sex", "1");
        if ("2".equals(sex)) {// 看看选中的是哪个性别
            tv_pop_man.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tv_pop_woman.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.select_t_orange, 0);
        } else {
            tv_pop_man.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.select_t_orange, 0);
            tv_pop_woman.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        sexPop.update();
        // Same 300 ms delayed restore of window opacity as the upload popup.
        sexPop.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                }, 300);
            }
        });
    }

    /**
     * 将bitmap处理成为上传的file
     */
    private File formatHeadBitmap(Bitmap headBitmap) {
        // Returns null when there is no bitmap or writing fails; uploadPic turns null into a
        // failure toast.
        File fileHeadImg = null;
        if (headBitmap == null) {
            return null;
        }
        try {
            int orgHeight = headBitmap.getHeight();
            int orgWidth = headBitmap.getWidth();
            // Crops the largest centred square. For a 4000×3000 photo, newOrg is 3000, x is
            // (4000−3000)/2 = 500 and y is 0, so a 3000×3000 square from x 500 is kept.
            int newOrg = orgHeight < orgWidth ? orgHeight : orgWidth;
            int x = (orgWidth - newOrg) / 2;
            int y = (orgHeight - newOrg) / 2;
            Bitmap newBitmap = Bitmap.createBitmap(headBitmap, x, y, newOrg, newOrg);
            // Every avatar is then scaled to 320×320 whatever the source size.
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(newBitmap, 320, 320, true);// 压缩

            // Each file name carries the current millisecond time, so repeated uploads do not
            // overwrite one another.
            fileHeadImg = new File(PathInfo.SDPATH + "/" + PathInfo.getImageSubPath() + "image" + System.currentTimeMillis() + ".png");
            OutputStream stream = new FileOutputStream(fileHeadImg);
            scaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            // The input bitmap is recycled here, so callers must not use it after this call.
            headBitmap.recycle();
            newBitmap.recycle();
            scaleBitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            fileHeadImg = null;
        }

        return fileHeadImg;
    }

    /**
     * 上传图片的接口
     */
    private void uploadPic(File fileHeadImg) {
        // A null file means decoding or writing failed earlier, so the request is not sent.
        if (fileHeadImg == null) {
            Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
            return;
        }
        MyProgressDialog.dialogShow(this);
        String url = "http://203.0.113.10//index.php?controller=app&action=uploadheadimg";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        // The image is attached only when the file exists and is non-empty; otherwise only the uid
        // is posted.
        if (fileHeadImg.exists() && fileHeadImg.length() > 0) {
            try {
                params.put("headimg", fileHeadImg);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responBody) {
                String result = new String(responBody);
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                    int code = obj.optInt("code", -1);
                    // On success the profile is fetched again, so the new server-side avatar URL
                    // reaches the cache and the view.
                    if (code == 0) {
                        Toast.makeText(PersonalInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        getUserInfo();
                    } else {
                        // On a non-zero code the server's "msg" text is shown; if that key is
                        // absent, getString throws and the JSONException branch runs.
                        Toast.makeText(PersonalInfoActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(PersonalInfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });

    }

    /**
     * 修改性别的方法
     */
    private void changeSex(final int sex) {
        // The chosen value is sent as 1 for male or 2 for female, the same codes showUserInfo
        // reads.
        String url = "http://203.0.113.10//index.php?controller=app&action=changesex";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        params.put("sex", sex);

        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responBody) {
                String result = new String(responBody);
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                    int code = obj.optInt("code", -1);
                    if (code == 0) {
                        // The value is cached as the string "1" or "2" only when code is 0, so a
                        // rejected change leaves the display unchanged.
                        SharedPreUtils.putString("share_sex", sex + "");
                        showUserInfo();
                    }
                    // The server's "message" text is shown for both success and rejection.
                    Toast.makeText(PersonalInfoActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // One listener serves the title bar, the three rows and the buttons in both popups, told
        // apart by view id.
        switch (v.getId()) {
            case R.id.iv_layout_title_left:
                finish();
                break;
            case R.id.ll_personal_info_headimg:// 头像
                showUploadPicPop();
                break;
            case R.id.ll_personal_info_nickname:// 昵称
                Intent intent = new Intent(this, SetNicknameActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_personal_info_sex:// 性别
                showSexPop();
                break;

            case R.id.tv_pop_sex_select_man:// 选择性别-男
                // The popup closes at once without waiting for the request; the label updates only
                // when the reply arrives.
                changeSex(1);
                if (sexPop != null) {
                    sexPop.dismiss();
                }
                break;
            case R.id.tv_pop_sex_select_woman:// 选择性别-女
                changeSex(2);
                if (sexPop != null) {
                    sexPop.dismiss();
                }
                break;
            case R.id.tv_pop_sex_select_cancel:// 选择性别-取消
                if (sexPop != null) {
                    sexPop.dismiss();
                }
                break;

            case R.id.tv_pop_upload_picture_photo:// 拍照
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The image folder is created first so the camera app can write its output file
                // into it.
                File mpath = new File(PathInfo.SDPATH + PathInfo.getImageSubPath());
                if (!mpath.exists()) {
                    mpath.mkdirs();
                }
                // The camera writes the full photo to this file through EXTRA_OUTPUT, so the
                // result intent is not needed to find it.
                headCameraPath = PathInfo.SDPATH + PathInfo.getImageSubPath() + System.currentTimeMillis() + ".png";
                File file = new File(headCameraPath);
                Uri mOutPutFileUri = Uri.fromFile(file);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
                // Request code 1 must match the camera branch in onActivityResult.
                startActivityForResult(cameraIntent, 1);

                uploadPicPop.dismiss();
                break;
            case R.id.tv_pop_upload_picture_album:// 从相册选择
                Intent intentPhoto = new Intent(Intent.ACTION_PICK, null);
                intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                // Request code 2 must match the gallery branch in onActivityResult.
                startActivityForResult(intentPhoto, 2);

                uploadPicPop.dismiss();
                break;
            case R.id.tv_pop_upload_picture_cancel:// 取消
                if (uploadPicPop != null) {
                    uploadPicPop.dismiss();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored; only RESULT_OK leads to an upload.
        if (resultCode == RESULT_OK) {
            File dirFile = new File(PathInfo.SDPATH + PathInfo.getImageSubPath());
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            switch (requestCode) {

                case 1:
                    // The file is checked because the camera may return OK without having written
                    // the photo.
                    File fileHead = new File(headCameraPath);
                    if (fileHead.exists()) {
                        // The photo is decoded with down-sampling before it is cropped and scaled.
                        Bitmap photo = PictureDispose.decodeSampledBitmapFromFile(headCameraPath);
                        File file = formatHeadBitmap(photo);
                        uploadPic(file);
                    } else {
                        Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    if (data != null) {
                        Uri originalUri = data.getData();
                        String img_url = null;
                        // The chosen content URI is turned into a file path through the media
                        // store DATA column.
                        Cursor cursor = managedQuery(originalUri, new String[]{MediaStore.Images.Media.DATA},
                                null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            img_url = cursor.getString(columnIndex);
                        } else {
                            // When the media store has no row for the URI, its own path is used as
                            // the file path.
                            img_url = originalUri.getPath();
                        }
                        Bitmap photo = PictureDispose.decodeSampledBitmapFromFile(img_url);
                        File file = formatHeadBitmap(photo);
                        uploadPic(file);
                    } else {
                        Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
        // The superclass is called for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
