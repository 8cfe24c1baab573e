// Stand-in for the JPush SDK's JPushInterface: no push service here; the registration id is made once
// per install and kept in the app's own preferences file "jpush".
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static void setDebugMode(boolean debugMode) {
    }

    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String id = sp.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("registrationId", id).apply();
        }
        return id;
    }

    /**
     * Does nothing here; the SDK sets the launcher badge count on devices that support it.
     */
    public static void setBadgeNumber(Context context, int num) {
    }
}
