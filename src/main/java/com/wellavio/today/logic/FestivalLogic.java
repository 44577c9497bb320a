/*
 * Looks up today's festival for the device locale, filling the festival table the first time a
 * lookup is made.
 */
package com.wellavio.today.logic;

import android.content.Context;

import com.wellavio.today.dao.FestivalDao;
import com.wellavio.today.model.Festival;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;
import com.wellavio.today.util.Utils;

/**
 * 节日逻辑类
 *
 */
public class FestivalLogic {
    private static FestivalLogic sFestivalLogic;
    private Context mContext;
    
    public FestivalLogic(Context context) {
        mContext = context;
    }
    
    public static FestivalLogic getInstance(Context context) {
        if (sFestivalLogic == null) {
            sFestivalLogic = new FestivalLogic(context);
        }
        
        return sFestivalLogic;
    }
    
    public Festival getTodayFestival() {
        // The inserted flag is persisted in ConfigManager, so the table is filled once rather than
        // on every lookup.
        if (!ConfigManager.getInstance(mContext).isInsertUSFestivals()) {
            FestivalDao.getInstance(mContext).insertFestivals();
            
            ConfigManager.getInstance(mContext).setInsertUSFestivals(true);
        }
        
        // The result may be null; FestivalNotificationScheduler treats that as no festival today.
        return FestivalDao.getInstance(mContext)
                .getFestival(Utils.getLocale(), TimeUtils.getTodayInFbFormat());
    }
}
