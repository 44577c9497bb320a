/*
 * Posts at most one notification per schedule call, inviting the user to connect a social account
 * that is not yet logged in. The constructor fills a table that maps each source id to a title,
 * text, target login activity and analytics event id. schedule walks the services in a fixed order
 * and picks the first one that is neither logged in nor already prompted. It shows that prompt
 * through doSchedule and records in ConfigManager that it was shown. Repeated calls therefore move
 * through the remaining services, each prompted at most once while those flags stay set.
 */
package com.wellavio.today.logic;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.wellavio.today.FacebookLoginActivity;
import com.wellavio.today.FlickrLoginActivity;
import com.wellavio.today.GooglePlusLoginActivity;
import com.wellavio.today.InstagramLoginActivity;
import com.wellavio.today.R;
import com.wellavio.today.TwitterLoginActivity;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.Utils;
import com.umeng.analytics.MobclickAgent;

public class ConnectNotificationScheduler {
    private Context mContext;
    private static ConnectNotificationScheduler sInstance;
    /**
     * Keyed by Status source constants; only the five sources put in the constructor have entries,
     * so get returns null for any other key.
     */
    private SparseArray<ConnectInfo> mInfoMap;
    
    private ConnectNotificationScheduler(Context context) {
        mContext = context;
        
        mInfoMap = new SparseArray<ConnectInfo>();
        
        ConnectInfo facebookConnectInfo = new ConnectInfo();
        facebookConnectInfo.title = "Connect to Facebook";
        facebookConnectInfo.content = "view your old photos";
        facebookConnectInfo.targetActivity = FacebookLoginActivity.class;
        facebookConnectInfo.showNotificationEventId = "061";
        mInfoMap.put(Status.SOURCE_FACEBOOK, facebookConnectInfo);
        
        ConnectInfo insConnectInfo = new ConnectInfo();
        insConnectInfo.title = "Connect to Instagram";
        insConnectInfo.content = "view your old photos";
        insConnectInfo.targetActivity = InstagramLoginActivity.class;
        insConnectInfo.showNotificationEventId = "062";
        mInfoMap.put(Status.SOURCE_INSTAGRAM, insConnectInfo);
        
        ConnectInfo twitterConnectInfo = new ConnectInfo();
        twitterConnectInfo.title = "Connect to Twitter";
        twitterConnectInfo.content = "view your old photos";
        twitterConnectInfo.targetActivity = TwitterLoginActivity.class;
        twitterConnectInfo.showNotificationEventId = "063";
        mInfoMap.put(Status.SOURCE_TWITTER, twitterConnectInfo);
        
        ConnectInfo flickrConnectInfo = new ConnectInfo();
        flickrConnectInfo.title = "Connect to Flickr";
        flickrConnectInfo.content = "view your old photos";
        flickrConnectInfo.targetActivity = FlickrLoginActivity.class;
        flickrConnectInfo.showNotificationEventId = "072";
        mInfoMap.put(Status.SOURCE_FLICKR, flickrConnectInfo);
        
        ConnectInfo googleConnectInfo = new ConnectInfo();
        googleConnectInfo.title = "Connect to Google+";
        googleConnectInfo.content = "view your old photos";
        googleConnectInfo.targetActivity = GooglePlusLoginActivity.class;
        googleConnectInfo.showNotificationEventId = "080";
        mInfoMap.put(Status.SOURCE_GPLUS, googleConnectInfo);
    }
    
    public static synchronized ConnectNotificationScheduler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectNotificationScheduler(context);
        }
        
        return sInstance;
    }
    
    public void schedule() {
        if (!Utils.isSimplified()) {
            ConfigManager cm = ConfigManager.getInstance(mContext);
            
            // Check order is Facebook, Instagram, Google+, Twitter, Flickr, which differs from the
            // order the table was filled; only the order here decides which prompt comes first.
            // Example: with Facebook connected and Instagram never prompted, Instagram is shown
            // and Google+ waits for a later call.
            if (!cm.isFacebookLogin() && !cm.isShowConnectFacebookNotification()) {
                ConnectInfo info = mInfoMap.get(Status.SOURCE_FACEBOOK);
                this.doSchedule(info);
                
                // The flag is set after posting, so the same prompt is not repeated on the next
                // call even if the user ignores it.
                cm.setIsShowConnectFacebookNotification(true);    
            } 
            else if (!cm.isInstagramLogin() && !cm.isShowConnectInstagramNotification()) {
                ConnectInfo info = mInfoMap.get(Status.SOURCE_INSTAGRAM);
                this.doSchedule(info);
                
                cm.setIsShowConnectInstagramNotification(true);
            }
            else if (!cm.isGooglePlusLogin() && !cm.isShowConnectGoogleNotification()) {
                ConnectInfo info = mInfoMap.get(Status.SOURCE_GPLUS);
                this.doSchedule(info);
                
                cm.setIsShowConnectGoogleNotification(true);
            }
            else if (!cm.isTwitterLogin() && !cm.isShowConnectTwitterNotification()) {
                ConnectInfo info = mInfoMap.get(Status.SOURCE_TWITTER);
                this.doSchedule(info);
                
                cm.setIsShowConnectTwitterNotification(true);
            }
            else if (!cm.isFlickrLogin() && !cm.isShowConnectFlickrNotification()) {
                ConnectInfo info = mInfoMap.get(Status.SOURCE_FLICKR);
                this.doSchedule(info);
                
                cm.setIsShowConnectFlickrNotification(true);
            }
        }
    }
    
    private void doSchedule(ConnectInfo info) {
        MobclickAgent.onEvent(mContext, info.showNotificationEventId);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_launcher);
        
        // Like the small icon, ic_launcher must be a bitmap drawable for this cast to succeed.
        BitmapDrawable iconBitmapDrawable = (BitmapDrawable) mContext.getResources()
                .getDrawable(R.drawable.ic_launcher);
        builder.setLargeIcon(iconBitmapDrawable.getBitmap());
        
        builder.setContentTitle(info.title);
        builder.setContentText(info.content);
        builder.setAutoCancel(true);
        
        Intent intent = new Intent(mContext, info.targetActivity); 
        intent.putExtra("is_from_notification", true);
        // Request code 0 with flags 0 still gives each service its own PendingIntent, because the
        // target component differs between intents.
        PendingIntent pendingIntent =  PendingIntent.getActivity(mContext, 0,  intent, 0);
        builder.setContentIntent(pendingIntent);
        
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // All connect prompts share id 4, so a new prompt replaces any earlier one still showing.
        nm.notify(4, builder.build());
    }
    
    /**
     * Plain holder for one service's prompt; its fields are set once in the constructor and read
     * by doSchedule.
     */
    private static final class ConnectInfo {
        public String title;
        public String content;
        public String showNotificationEventId;
        public Class<?> targetActivity;
    }
}
