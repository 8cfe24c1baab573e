/*
 * Stores the session as four SPUtils entries: the login flag, the uid, the token and the whole
 * UserInfo as Gson JSON. saveAccountInfo writes all of them, and the getters read them back with
 * their defaults.
 */
package com.wt.car.merchants.utils.helper;

import com.google.gson.Gson;
import com.qyc.library.utils.SPUtils;
import com.wt.car.merchants.bean.UserInfo;

/**
 * The login session, kept through SPUtils so that SPUtils.clear() ends it.
 */
public class SharedPreferenceHelper {
    private static final String LOGIN = "isLogin";
    private static final String UID = "uid";
    private static final String TOKEN = "token";
    private static final String USER_INFO = "userInfo";

    public static boolean getLogin() {
        // The cast assumes only a Boolean was put under this key; initLogin and saveAccountInfo
        // are the writers here.
        return (Boolean) SPUtils.get(LOGIN, false);
    }

    /** -1 when no user is stored */
    public static int getUid() {
        return (Integer) SPUtils.get(UID, -1);
    }

    /** "" when no user is stored */
    public static String getToken() {
        return (String) SPUtils.get(TOKEN, "");
    }

    public static void initLogin(boolean isLogin) {
        SPUtils.put(LOGIN, isLogin);
    }

    public static void saveAccountInfo(UserInfo userInfo) {
        SPUtils.put(USER_INFO, new Gson().toJson(userInfo));
        SPUtils.put(TOKEN, userInfo.getToken());
        SPUtils.put(UID, userInfo.getUid());
        // The login flag is written last, after the user JSON, token and uid.
        SPUtils.put(LOGIN, true);
    }

    /** The user saved by saveAccountInfo, or null. */
    public static UserInfo getAccountInfo() {
        return new Gson().fromJson((String) SPUtils.get(USER_INFO, ""), UserInfo.class);
    }
}
