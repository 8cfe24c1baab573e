package com.wt.car.merchants.app;

import com.qyc.library.BaseApp;
import com.wt.car.merchants.bean.UserInfo;
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper;

/**
 * App-wide state: the logged-in user and values of the shop's home data.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();

    private UserInfo userInfo;
    /** points given per scan, from the home data's userinfo */
    public String give_num = "";
    /** 1 = account cancellation allowed */
    public int isClear;

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * After a restart the user saved at login is read back while the login flag is set.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null && SharedPreferenceHelper.getLogin()) {
            userInfo = SharedPreferenceHelper.getAccountInfo();
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public static int dp2px(float dp) {
        return (int) (dp * BaseApp.getApp().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getPhoneWidth() {
        return BaseApp.getApp().getResources().getDisplayMetrics().widthPixels;
    }
}
