/*
 * Answers two questions about the user from ConfigManager: the saved name, and whether today's
 * month and day match the saved birthday.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.text.TextUtils;

import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

public class UserLogic {
    private static UserLogic sUserLogic;
    private Context mContext;

    public static UserLogic getInstance(Context context) {
        if (sUserLogic == null) {
            sUserLogic = new UserLogic(context);
        }
        return sUserLogic;
    }

    /**
     * The constructor is public, so instances can also be made outside getInstance and will not be
     * the shared one.
     */
    public UserLogic(Context context) {
        mContext = context;
    }

    public boolean todayIsBirthday() {
        boolean isBirthday = false;
        String userBirthday = ConfigManager.getInstance(mContext).getUserBirthday();
        if (!TextUtils.isEmpty(userBirthday)) {
            String[] monthDay = TimeUtils.getTodayMonthDay();
            // The saved birthday must have at least two parts separated by "/". Its first two
            // parts are compared as text with TimeUtils.getTodayMonthDay, so zero-padding must
            // match, and any further part such as a year is ignored.
            String[] userBirthdayParts = userBirthday.split("/");
            if (monthDay[0].equals(userBirthdayParts[0]) && monthDay[1].equals(userBirthdayParts[1])) {
                isBirthday = true;
            }
        }
        return isBirthday;
    }

    public String getUserName() {
        return ConfigManager.getInstance(mContext).getUserName();
    }
}
