// Stand-in for the JPush SDK's JPushInterface: keeps the push alias in the "jpush" preferences file; not the real SDK.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias).commit();
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }
}
