/*
 * Service that fetches the newest notice for the stored user each time it is started. On a valid
 * reply it compares the first notice's id with the one cached under "NewsHeader". When the ids
 * differ it posts a notification and caches the new notice. Bound clients get the service instance
 * through PollingBinder and can register a PollingListener. Without a stored user no request is
 * made.
 */
package com.ls.tlkj.polling;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.data.DataCache;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.fragment.HomeFragment;
import com.ls.tlkj.util.GsonUtils;

import org.apache.http.Header;

public class NoticeService extends Service {

    public static final long SYNC_INTERVAL_IN_MINUTES = 60L;
    public static final long SECONDS_PER_MINUTE = 60L;
    /**
     * In seconds: 60 minutes × 60 seconds = 3600.
     */
    public static final long SYNC_INTERVAL = SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;
    public static final String ACTION = "application.my.android.com.myapplication.polling.PollingService";
    public static final String ACCOUNT = "default_account";

    public NoticeService() {

    }

    /**
     * Set through setPollingListener by a client that bound via PollingBinder.
     */
    public PollingListener mPollingListener;

    @Override
    public IBinder onBind(Intent intent) {
        return new PollingBinder();
    }


    public void setPollingListener(PollingListener listener) {
        mPollingListener = listener;
    }

    @Override
    public void onCreate() {
        Log.d("PollingService","onCreate...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("PollingService","onStartCommand...");
        // Each start command triggers one asynchronous fetch; the reply arrives later on the
        // handler's callback.
        fetchPublicMesTask();
        // Returns the default start mode chosen by Service.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PollingService", "Service:onDestroy");
    }

    private void fetchPublicMesTask() {
        RequestParams params = new RequestParams();
        // With no stored user the method returns without any request.
        if (User.getUserFromDb() != null) {
            params.put("ukey", User.getUserFromDb().uid);
            // getXMID may return null, and when the stored xmid is empty it also deletes the User
            // rows just read.
            params.put("xmid", PreferenceManager.getXMID(NoticeService.this.getApplicationContext()));

            // The index range 0 to 1 asks the server for only the leading notice.
            params.put("startindex", "0");
            params.put("endindex", "1");

            AsyncHttpHelper.post("api/get_notice.ashx", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d("PollingService", "onFailure" + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        Log.d("PollingService", "onSuccess" + responseString);
                        HomeFragment.NewsHeader.NewsHeaderResult result = GsonUtils.fromJson(responseString, HomeFragment.NewsHeader.NewsHeaderResult.class);

                        // A null or invalid reply is ignored without logging.
                        if ((result != null) && result.isValid()) {
                            int count = result.list.size();
                            if (count != 0) {
                                final HomeFragment.NewsHeader resultNewsHeader = result.list.get(0);
                                final HomeFragment.NewsHeader localNewsHeader = new DataCache<HomeFragment.NewsHeader>().loadSingle(NoticeService.this.getApplicationContext(), "NewsHeader");
                                // A notice counts as new when nothing is cached yet or its id
                                // differs; for example, a cached id "12" against a returned "13"
                                // notifies, while "13" against "13" does nothing.
                                if (localNewsHeader == null || (!resultNewsHeader.id.equals(localNewsHeader.id))) {//两次获取到的，则第一条消息不同,新消息'

                                    NotificationUtils.sendNotification(NoticeService.this.getApplicationContext(), resultNewsHeader, NotificationUtils.NOTIFICATION_ID);
                                    // The notice is cached after notifying, so the next poll that
                                    // returns the same id stays silent.
                                    new DataCache<HomeFragment.NewsHeader>().save(NoticeService.this.getApplicationContext(), resultNewsHeader, "NewsHeader");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or comparing is printed and swallowed, so
                        // one bad reply does not stop the service.
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Returned from onBind so that a bound client can reach this service instance directly.
     */
    public class PollingBinder extends Binder {

        public NoticeService getService() {
            return NoticeService.this;
        }

    }

    /**
     * 推送监听
     */
    public interface PollingListener {
        void onPollingFinish(String pmes);
    }
}
