/*
 * Shows the signed-in user's saved addresses in a list, reloaded from the server on every resume,
 * and lets the user mark one, set it as default, edit it or delete it. A long press stores the row
 * index in optionPosition and opens a bottom popup. The popup's buttons and the title-bar buttons
 * all go through onClick, which uses optionPosition to pick the address for the default, edit or
 * delete request. Each server reply is parsed as JSON whose "code" field is 0 on success, after
 * which the shared addressList is updated and the adapter redrawn. When started with the "type"
 * extra set to 1, tapping a row returns that address and its coordinates to the caller and closes
 * the screen.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.bean.AddressBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的地址
 */
public class MyAddressActivity extends BaseActivity implements View.OnClickListener {

    private ListView lv_content;
    /**
     * Single list shared by the adapter and every request handler. It is changed in place, so the
     * adapter, which reads it directly, only needs notifyDataSetChanged to show the change.
     */
    private ArrayList<AddressBean> addressList = new ArrayList<AddressBean>();
    private AddressListAdapter adapter;
    /**
     * Row index of the last long-pressed item. setDefault, deleteAddress and the edit action all
     * read it, so a long press must set it before any popup button acts.
     */
    private int optionPosition;
    /**
     * Built on the first long press and reused for every later one.
     */
    private PopupWindow addressManagePop;
    /**
     * Address label inside the popup. It stays null until showAddressManagePop first inflates the
     * popup.
     */
    private TextView tv_pop_address;
    // 0：普通模式 1：选择地址模式
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);
        // Defaults to 0, normal mode, when the caller passes no "type" extra.
        type = getIntent().getIntExtra("type", 0);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate also refreshes the list on return from the add or
        // edit screen.
        getAddressData();
    }

    private void initUI() {
        TextView tv_title = (TextView) findViewById(R.id.tv_layout_title);
        tv_title.setText(R.string.my_address);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        ImageView iv_add = (ImageView) findViewById(R.id.iv_layout_title_right);
        iv_add.setVisibility(View.VISIBLE);
        iv_add.setImageResource(R.drawable.add_white);
        iv_add.setOnClickListener(this);

        lv_content = (ListView) findViewById(R.id.lv_my_address_content);

        // 长按显示弹出管理
        lv_content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                optionPosition = position;
                // The popup must be shown before the label is set, because tv_pop_address is only
                // assigned when the popup is first inflated.
                showAddressManagePop();
                AddressBean addressBean = addressList.get(position);
                tv_pop_address.setText(addressBean.getAddress());
                return true;
            }
        });

        lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                    long id) {
                // Clears every mark first so that only the tapped row shows the check. The default
                // flag is not touched here.
                for (AddressBean addr : addressList) {
                    addr.setSelect(false);
                }
                AddressBean addressBean = addressList.get(position);
                addressBean.setSelect(true);
                showAddressList();
                
                // In selection mode the picked address and its coordinates go back to the caller
                // as a RESULT_OK intent, and the screen closes.
                if (type == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("address", addressBean.getAddress());
                    intent.putExtra("longitude", addressBean.getLongitude());
                    intent.putExtra("latitude", addressBean.getLatitude());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * 获取地址列表
     */
    private void getAddressData() {
        String url = "http://203.0.113.10//index.php?controller=app&action=address";
        RequestParams params = new RequestParams();
        // The user id is read from shared preferences under "share_user_id".
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    // A reply without "code" yields -1 and is handled like any other non-zero
                    // code: the current list is kept and nothing is shown.
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // Cleared only after a success code, so a failed reply leaves the old rows
                        // visible.
                        addressList.clear();
                        JSONArray result = info.getJSONArray("result");
                        if (result != null) {
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject addressObj = result.getJSONObject(i);
                                AddressBean bean = new AddressBean();
                                bean.setId(addressObj.optString("id", ""));
                                bean.setUser_id(addressObj.optString("user_id", ""));
                                bean.setAccept_name(addressObj.optString("accept_name", ""));
                                bean.setMobile(addressObj.optString("mobile", ""));
                                bean.setAddress(addressObj.optString("address", ""));
                                // optDouble with no fallback gives NaN when the field is missing
                                // or not numeric.
                                bean.setLongitude(addressObj.optDouble("longitude"));
                                bean.setLatitude(addressObj.optDouble("latitude"));
                                // The server marks the default address with "1". Any other value,
                                // or a missing field that falls back to "0", leaves both flags
                                // false, so after a load the check appears on the default row.
                                String isDefault = addressObj.optString("default", "0");
                                bean.setSelect("1".equals(isDefault));
                                bean.setDefault("1".equals(isDefault));
                                addressList.add(bean);
                            }
                        }
                        showAddressList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally{
                    // Runs for a success code, a non-zero code and a parse error alike.
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                Toast.makeText(MyAddressActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The first call creates the adapter and attaches it. Later calls only redraw from
     * addressList.
     */
    private void showAddressList() {
        if (adapter == null) {
            adapter = new AddressListAdapter();
            lv_content.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 弹出管理地址
     */
    private void showAddressManagePop() {
        // Inflated once. Each of the four buttons sends its click to this activity's onClick.
        if (addressManagePop == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.pop_address_manage, null);
            tv_pop_address = (TextView) contentView.findViewById(R.id.tv_pop_address_manage_address);
            contentView.findViewById(R.id.tv_pop_address_manage_default).setOnClickListener(this);
            contentView.findViewById(R.id.tv_pop_address_manage_change).setOnClickListener(this);
            contentView.findViewById(R.id.tv_pop_address_manage_delete).setOnClickListener(this);
            contentView.findViewById(R.id.tv_pop_address_manage_cancel).setOnClickListener(this);

            addressManagePop =
                    new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            addressManagePop.setAnimationStyle(R.style.popwin_anim_style);
        }
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        addressManagePop.setBackgroundDrawable(cd);

        // 设置背景颜色变暗
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole activity window to 40% opacity while the popup is open.
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);

        // Together with the background drawable set above, this lets a touch outside the popup
        // close it.
        addressManagePop.setOutsideTouchable(true);
        addressManagePop.setFocusable(true);

        View parent = getWindow().getDecorView();
        // Anchored at the bottom of the decor view and centred horizontally, with the given x
        // offset.
        addressManagePop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);
        addressManagePop.update();

        // The listener is set again on every show and replaces the previous one.
        addressManagePop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Full opacity is restored 300 ms after the popup closes, through a Handler
                // created on the main thread.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // 设置背景颜色变亮
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                }, 300);
            }
        });
    }

    /**
     * 设置默认地址
     */
    private void setDefault() {
        // Captured now, so the success handler marks this bean even if optionPosition changes
        // while the request runs.
        final AddressBean addressBean = addressList.get(optionPosition);
        MyProgressDialog.dialogShow(this);
        String url = "http://203.0.113.10//index.php?controller=app&action=address_default";
        RequestParams params = new RequestParams();
        params.put("id", addressBean.getId());
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        // The value sent is always 1, so this method only ever makes an address the default.
        params.put("default", 1);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // The popup stays open until the server confirms the change.
                        if (addressManagePop != null) {
                            addressManagePop.dismiss();
                        }
                        showToast();
                        // Clears the default and mark flags on every address before setting the
                        // chosen one, so locally at most one address is default. For example, with
                        // three rows and row 2 chosen, only row 2 ends up with both flags true.
                        for (AddressBean addr : addressList) {
                            addr.setDefault(false);
                            addr.setSelect(false);
                        }
                        addressBean.setDefault(true);
                        addressBean.setSelect(true);
                        showAddressList();
                    } else {
                        // getString throws when "message" is absent. The catch below then only
                        // logs it, and the finally block still hides the progress dialog.
                        Toast.makeText(MyAddressActivity.this, info.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                Toast.makeText(MyAddressActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    /**
     * 显示提示结果
     */
    private void showToast() {
        // The text passed here is never shown, because setView replaces the toast's content with
        // the custom layout.
        Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View content =
                LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_option_result,
                        null);
        TextView tv_result = (TextView) content.findViewById(R.id.tv_toast_option_result);
        tv_result.setText("默认地址设置成功");
        toast.setView(content);
        toast.show();
    }

    /**
     * 删除地址前的提示
     */
    private void showDeleteRemind() {
        // Deletion runs only from the confirm button. Cancel just closes the dialog.
        RemindDialogUtil.showRemindDialog(this, "确定删除该地址？", new RemindDialogUtil.DialogCallBack() {

            @Override
            public void clickYes() {
                deleteAddress();
                RemindDialogUtil.hideRemindDialog();
            }

            @Override
            public void clickCancel() {
                RemindDialogUtil.hideRemindDialog();
            }
        });
    }

    /**
     * 删除地址
     */
    private void deleteAddress() {
        // Captured at call time for the request id, as in setDefault.
        final AddressBean addressBean = addressList.get(optionPosition);
        MyProgressDialog.dialogShow(this);
        String url = "http://203.0.113.10//index.php?controller=app&action=deladdress";
        RequestParams params = new RequestParams();
        // Only the address id is sent with this request, without the user id.
        params.put("id", addressBean.getId());
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        if (addressManagePop != null) {
                            addressManagePop.dismiss();
                        }
                        // After a successful delete the list is reloaded from the server instead
                        // of the row being removed locally. This also rebuilds the default mark
                        // from server data.
                        getAddressData();
                    }
                    // The server's message is shown for success and failure codes alike.
                    Toast.makeText(MyAddressActivity.this, info.getString("message"),
                            Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                Toast.makeText(MyAddressActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One handler serves both the title-bar buttons and the popup buttons.
        switch (v.getId()) {
            case R.id.iv_layout_title_left:
                finish();
                break;
            case R.id.iv_layout_title_right:
                // Adding opens AddAddressActivity with no extras. onResume reloads the list when
                // the user comes back.
                Intent intent = new Intent(this, AddAddressActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_pop_address_manage_default:
                setDefault();
                break;
            case R.id.tv_pop_address_manage_change:
                // 修改地址
                if (addressManagePop != null) {
                    addressManagePop.dismiss();
                }
                // Editing opens the same screen with the id and address of the long-pressed row.
                // The popup is dismissed first so it is not left open behind that screen.
                Intent intent1 = new Intent(this, AddAddressActivity.class);
                intent1.putExtra("id", addressList.get(optionPosition).getId());
                intent1.putExtra("address", addressList.get(optionPosition).getAddress());
                startActivity(intent1);
                break;
            case R.id.tv_pop_address_manage_delete:
                // 删除地址前提示
                showDeleteRemind();
                break;
            case R.id.tv_pop_address_manage_cancel:
                if (addressManagePop != null) {
                    addressManagePop.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads addressList directly. Any change to that list appears once notifyDataSetChanged is
     * called.
     */
    class AddressListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addressList.size();
        }

        @Override
        public AddressBean getItem(int position) {
            return addressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id. Server ids are not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in. The holder kept in the
            // tag avoids repeated findViewById calls on reused rows.
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(MyAddressActivity.this).inflate(
                                R.layout.item_my_address_list, null);
                holder = new ViewHolder();
                holder.tv_name =
                        (TextView) convertView.findViewById(R.id.tv_item_my_address_name);
                holder.iv_select =
                        (ImageView) convertView.findViewById(R.id.iv_item_my_address_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AddressBean addressBean = getItem(position);

            holder.tv_name.setText(addressBean.getAddress());
            if (addressBean.isSelect()) {
                holder.iv_select.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the row text does not
                // shift when the mark moves.
                holder.iv_select.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView tv_name;
            ImageView iv_select;
        }
    }

}
