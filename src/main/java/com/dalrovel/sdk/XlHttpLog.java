/*
 * Collects analytics events as JSON records and uploads them one at a time by HTTP POST to a
 * configurable endpoint. Init or SetEnable(1) creates a single-thread scheduled executor that runs
 * UploadTask repeatedly. Each run sends the head of a synchronized list and removes it only on
 * HTTP 200, so a failed entry is retried on the next tick and later entries wait behind it.
 * OnEventLog builds each record from a running count plus device, account and locale fields, and
 * Queue appends it. The executor field doubles as the on/off switch: every entry point returns
 * early while it is null, and Shutdown nulls it and drops everything still queued.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class  XlHttpLog {
    static final String TAG = "XlHttpLog";
    /**
     * Applied separately to connect and to read, so one upload attempt can hold the upload thread
     * for roughly 2.8 s plus write time; because the task uses a fixed delay, attempts never
     * overlap.
     */
    static final int nTimeOut = 1400;//ms
    // upload interval (ms)
    private static long m_nUpload_Schedule_Period = 1500;
    /**
     * A zero initial delay makes the first upload tick run as soon as the executor is created.
     */
    private static long m_nUpload_Schedule_InitialDelay = 0;
    private static TimeUnit m_kUpload_Schedule_TimeUnit = TimeUnit.MILLISECONDS;
    private static Activity m_kMainAc;
    /**
     * Init starts logging only while this is 1; SetEnable writes it, and values other than 0 or 1
     * change only this field.
     */
    private static int m_nEnable = 1;
    public static final String kDEVICEID = "deviceid";
    public static final String kACCOUNTID = "accountid";
    public static final String kCHARACTERID = "cid";
    public static final String kSERVERID = "sid";
    public static final String kTIMESTAMP = "timestamp";
    public static final String kAPPID = "appid";
    public static final String kPLATFORM = "platform";
    public static final String kCHANNEL = "channel";
    public static final String kSESSIONID = "sessionid";
    public static final String kCOUNTRY = "cy";
    public static final String kLANGUAGE = "lang";
    public static final String kEVENTID = "eventID";
    public static final String kREMARK = "remark";
    public static final String kNULL_REMARK = "{}";
    public static final String kCOUNT = "count";
    /**
     * Running sequence number shared by both OnEventLog overloads, which increment it under the
     * class lock so each record gets a distinct count; Shutdown does not reset it, so numbering
     * continues after a restart.
     */
    public static int m_nLogCount = 0;
//其他event常量
    public static final int EVENT_DEBUG_LOG = -1; //调试版本的lua log

    /**
     * Values sent as eventID; the numbers are not in declaration order, e.g. TAP_TO_START is 3
     * while SHOW_LOGIN_VIEW is 4.
     */
    public static final int EVENT_OPEN_APP = 0;
    public static final int EVENT_START_CLIENT = 1;
    public static final int EVENT_SHOW_LOGIN_VIEW = 4;
    public static final int EVENT_TAP_TO_START = 3;
    public static final int EVENT_ACCOUNT_MAKE_TRY = 5;
    public static final int EVENT_ACCOUNT_MAKE_OK = 6;
    public static final int EVENT_ACCOUNT_FIRST_MAKE = 7;
    public static final int EVENT_LOGIN_SUCCEEDED_TOGAME = 14;
    public static final int EVENT_SHOW_ANNOUNCE = 15;
    public static final int EVENT_SHOW_SERVER_LIST = 16;
    public static final int EVENT_SELECT_SERVER = 17;
    public static final int EVENT_CLICK_ENTER_WORLD = 18;
    public static final int EVENT_GET_CHARACTER_LIST = 19;
    public static final int EVENT_CLICK_CREATE_CHARACTER = 20;
    public static final int EVENT_CREATE_CHARACTER_SUCCEEDED = 21;
    public static final int EVENT_ENTER_MAIN_SCENE = 24; //进入主场景点

    public static final int EVENT_PATCH_START = 101; //开始patch过程
    public static final int EVENT_PATCH_ERROR = 102; //patch出错
    public static final int EVENT_PATCH_END = 109; //patch完成

    public static final int EVENT_ADS_CALL = 110; // 开始调用广告
    public static final int EVENT_ADS_FINISH = 111; // 广告调用结束

    public static final int EVENT_PAY_SHOW_LIST = 900;//HUD
    public static final int EVENT_PAY_CHECKOUT = 901;//商品界面
    public static final int EVENT_PAY_CALL = 902;//request购买
    public static final int EVENT_PAY_CANCEL = 903;//用户取消购买
    public static final int EVENT_PAY_SUCCESS = 904;//用户完成购买
    public static final int EVENT_PAY_DONE = 905;//发货完成
    public static final int EVENT_PAY_RETRY = 906;//重新支付

    /**
     * Default endpoint, replaced only by a non-empty value from Init(ac, url) or SetLogUrl; its
     * prefix decides whether http() or httpS() sends each record.
     */
    private static String m_kUrlString = "https://log.vendor.example/test/";
    /**
     * Non-null exactly while logging runs; Queue, Dequeue, SendLogObject, OnEventLog and the event
     * helpers all return early when it is null.
     */
    private static ScheduledExecutorService m_kScheduledExecutorService = null;
    /**
     * Each single add, get or remove is synchronized, so producers on any thread can append while
     * the executor thread reads the head.
     */
    private static List<XlLogObject> m_kLogs = Collections.synchronizedList(new ArrayList<XlLogObject>());

    // A queued log entry waiting to be uploaded
    static class XlLogObject {
        public int m_nExecuteCount = 0;
        public String m_kJsonLog = "";
        /**
         * Copy of the record's count, kept only so the upload log lines can name which record
         * succeeded or failed.
         */
        public int m_nLogCount = 0;

        public void IncExecuteCount(){
            ++m_nExecuteCount;
        }

        XlLogObject(String kJsonLog, int nLogCount){
            m_kJsonLog = kJsonLog;
            m_nLogCount = nLogCount;
        }
    }

    /**
     * Stateless, so the single instance scheduled by newScheduledExecutorService can run forever;
     * each run sends at most one record.
     */
    private static class UploadTask implements Runnable{

        @Override
        public void run() {
            // Sends the oldest queued log
            Dequeue();
        }
    }

    /**
     * A null or empty Url keeps the current endpoint, then the normal Init runs.
     */
    public static void Init(Activity ac,String Url)
    {
        if(Url != null && !Url.isEmpty()) {
            m_kUrlString = Url;
        }
        Init(ac);
    }

    public static void Init(Activity ac)
    {
        Log.d(TAG, "Init.");

        m_kMainAc = ac;
        // Logging starts only once, while the executor is null and logging is enabled. A later
        // Init only replaces the Activity. The executor must exist before OnEventLog, which drops
        // events while it is null. EVENT_OPEN_APP is queued only when GetUserOpenApp() returns 0.
        if(m_kScheduledExecutorService == null && m_nEnable == 1) {
            // Must come before OnEventLog below, since OnEventLog drops events while the executor
            // is null.
            newScheduledExecutorService();
            if (XlAccountAPI.GetUserOpenApp() == 0) {
                XlAccountAPI.SaveUserOpenApp();
                OnEventLog(EVENT_OPEN_APP, null);
            }
            // Queued asynchronously, so the start-client record lands after the open-app record
            // queued above.
            XlEvent_StartClient();
        }
    }

    public static void SetLogUrl(String kUrl){
        if(kUrl != null && !kUrl.isEmpty()){
            m_kUrlString = kUrl;
        }
    }

    /**
     * Overwrites the field without stopping any earlier executor, so callers check for null first,
     * as Init and SetEnable do.
     */
    static void newScheduledExecutorService()
    {
        m_kScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // scheduleWithFixedDelay waits for one run to finish before counting the 1500 ms, e.g. a
        // run that takes 1000 ms is followed by the next start 2500 ms after the first began.
        m_kScheduledExecutorService.scheduleWithFixedDelay(new UploadTask(), m_nUpload_Schedule_InitialDelay, m_nUpload_Schedule_Period, m_kUpload_Schedule_TimeUnit);
    }

    public static void Shutdown()
    {
        if(m_kScheduledExecutorService == null){
            return;
        }
        // shutdownNow interrupts an upload in progress; nulling the field then stops Queue and
        // OnEventLog from adding, and clear discards records not yet sent.
        m_kScheduledExecutorService.shutdownNow();
        m_kScheduledExecutorService = null;
        m_kLogs.clear();
    }

    public static void Queue(String kJsonLog, int nLogCount)
    {
        if(m_kScheduledExecutorService == null){
            return;
        }

        m_kLogs.add(new XlLogObject(kJsonLog, nLogCount));
    }

    /**
     * Runs only on the executor thread, so there is one consumer: it reads the head without
     * removing it, sends it, and removes it only after a 200. Example: with [A, B] queued and A
     * answered with 500, A stays first and is sent again on the next tick while B waits.
     */
    private static void Dequeue() {
        if(m_kScheduledExecutorService == null){
            return;
        }

        if (m_kLogs.size() == 0) {
            return;
        }

        XlLogObject kLog = m_kLogs.get(0);

        // the entry stays queued until the server accepts it
        int nState = SendLogObject(kLog);
        if(nState == HttpsURLConnection.HTTP_OK) {
            // Removes by object rather than index; if Shutdown cleared the list during the send,
            // nothing matches and the call does nothing.
            m_kLogs.remove(kLog);
        }
    }

    /**
     * Returns 0 when logging has stopped, and the senders return 0 when an exception occurs before
     * a status arrives; Dequeue treats both like any non-200 and keeps the record.
     */
    private static int SendLogObject(XlLogObject logObject)
    {
        if(m_kScheduledExecutorService == null){
            Log.d(TAG, "SendLogObject fail, ScheduledExecutorService is null");
            return 0;
        }

        int nState = 0;
        // The prefix check is case-sensitive, so only a lowercase scheme reaches httpS().
        if(m_kUrlString.startsWith("https")){
            nState = httpS(logObject);
        } else {
            nState = http(logObject);
        }
        return nState;
    }

    /**
     * Plain-connection variant of httpS(): posts the queued JSON string as the body and returns
     * the status code, or 0 if the request fails before a response.
     */
    private static int http(final XlLogObject logObject)
    {
        int nState = 0;
        HttpURLConnection conn = null;
        try {
            // create HttpURLConnection
            URL url = new URL(m_kUrlString);
            conn = (HttpURLConnection) url.openConnection();
            // Set connect/read time-out
            conn.setReadTimeout(nTimeOut);
            conn.setConnectTimeout(nTimeOut);

            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod("POST");

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            OutputStream out = conn.getOutputStream();
            out.write(logObject.m_kJsonLog.getBytes());
            out.flush();
            out.close();

            nState = conn.getResponseCode();
            if (nState == HttpsURLConnection.HTTP_OK) {
                Log.d(TAG, String.format("connect %d success: %s", logObject.m_nLogCount, conn.getResponseMessage()));
            } else {
                Log.d(TAG, String.format("connect %d fail: %s", logObject.m_nLogCount, nState));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    // For error statuses getInputStream throws an IOException, which is caught and
                    // printed here, so disconnect still runs.
                    conn.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // close the connection
                conn.disconnect();
            }
        }

        return nState;
    }

    /**
     * Same request as http() but typed as HttpsURLConnection; SendLogObject only calls it when the
     * URL starts with https, which is what makes the cast hold.
     */
    private static int httpS(XlLogObject logObject)
    {
        int nState = 0;
        HttpsURLConnection connection = null;
        try {
            // create HttpsURLConnection
            URL url = new URL(m_kUrlString);
            connection = (HttpsURLConnection) url.openConnection();
            // Set connect/read time-out
            connection.setReadTimeout(nTimeOut);
            connection.setConnectTimeout(nTimeOut);


            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            OutputStream out = connection.getOutputStream();
            out.write(logObject.m_kJsonLog.getBytes());
            out.flush();
            out.close();

            nState = connection.getResponseCode();
            if (nState == HttpsURLConnection.HTTP_OK) {
                Log.d(TAG, String.format("connect %d success: %s", logObject.m_nLogCount, connection.getResponseMessage()));
            } else {
                Log.d(TAG, String.format("connect %d fail: %s", logObject.m_nLogCount, nState));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // close the connection
                connection.disconnect();
            }
        }

        return nState;
    }

    /**
     * Synchronized on the class together with the String overload, so the count increment and the
     * queue append keep the same order. A JSONException partway through still queues whatever
     * fields were already put.
     */
    public static synchronized void OnEventLog(int nEvent_id, JSONObject kRemark )
    {
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kJsonLog = new JSONObject();
        try {
            ++m_nLogCount;

            kJsonLog.put(kCOUNT, m_nLogCount);
            kJsonLog.put(kEVENTID, nEvent_id);
            kJsonLog.put(kDEVICEID, XlUtil.getDeviceID(m_kMainAc));
            kJsonLog.put(kACCOUNTID, XlAccountAPI.GetUserID());
            kJsonLog.put(kCHARACTERID, XlAccountAPI.GetCharid());
            kJsonLog.put(kSERVERID, XlAccountAPI.GetWorldid());
            kJsonLog.put(kTIMESTAMP, XlUtil.getTimeStamp());
            kJsonLog.put(kAPPID, XlAccountAPI.m_kAppid);
            kJsonLog.put(kPLATFORM, "android");
            kJsonLog.put(kCHANNEL, XlAccountAPI.m_kChannel);
            kJsonLog.put(kSESSIONID, XlAccountAPI.GetSessionID());
            kJsonLog.put(kCOUNTRY, XlUtil.getDeviceLanguage(2));
            kJsonLog.put(kLANGUAGE, XlUtil.loadLanguage(m_kMainAc));
            // The remark is stored as a string, not a nested object: {"a":1} becomes the value
            // "{\"a\":1}", and a null or empty remark becomes "{}".
            if (kRemark != null && kRemark.length() != 0) {
                kJsonLog.put(kREMARK, kRemark.toString());
            } else {
                kJsonLog.put(kREMARK, kNULL_REMARK);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "event " + nEvent_id + " queued, count " + m_nLogCount);

        Queue(kJsonLog.toString(), m_nLogCount);
    }

    /**
     * Same record layout as the int overload; only eventID carries a string instead of a number.
     */
    public static synchronized void OnEventLog(String kEvent_id, JSONObject kRemark )
    {
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kJsonLog = new JSONObject();
        try {
            ++m_nLogCount;

            kJsonLog.put(kCOUNT, m_nLogCount);
            kJsonLog.put(kEVENTID, kEvent_id);
            kJsonLog.put(kDEVICEID, XlUtil.getDeviceID(m_kMainAc));
            kJsonLog.put(kACCOUNTID, XlAccountAPI.GetUserID());
            kJsonLog.put(kCHARACTERID, XlAccountAPI.GetCharid());
            kJsonLog.put(kSERVERID, XlAccountAPI.GetWorldid());
            kJsonLog.put(kTIMESTAMP, XlUtil.getTimeStamp());
            kJsonLog.put(kAPPID, XlAccountAPI.m_kAppid);
            kJsonLog.put(kPLATFORM, "android");
            kJsonLog.put(kCHANNEL, XlAccountAPI.m_kChannel);
            kJsonLog.put(kSESSIONID, XlAccountAPI.GetSessionID());
            kJsonLog.put(kCOUNTRY, XlUtil.getDeviceLanguage(2));
            kJsonLog.put(kLANGUAGE, XlUtil.loadLanguage(m_kMainAc));
            if (kRemark != null && kRemark.length() != 0) {
                kJsonLog.put(kREMARK, kRemark.toString());
            } else {
                kJsonLog.put(kREMARK, kNULL_REMARK);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "event " + kEvent_id + " queued, count " + m_nLogCount);

        Queue(kJsonLog.toString(), m_nLogCount);
    }

    /**
     * Also needs the Activity, since the device and app fields are read through it; the record is
     * built on a new thread and queued later, so if Shutdown runs first, OnEventLog drops it.
     */
    public static void XlEvent_StartClient(){
        if(m_kScheduledExecutorService == null || m_kMainAc == null){
            return;
        }

        // collects device and SDK information off the calling thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject kRemark = new JSONObject();
                try {
                    String kSdkVersion = "6.8.1(2)";
                    kRemark.put("sdkver", kSdkVersion);
                    kRemark.put("osversion", Build.VERSION.RELEASE);
                    kRemark.put("osapi", Build.VERSION.SDK_INT);
                    // ApplicationInfo.minSdkVersion only exists from API 24, so older devices send
                    // the record without minapi.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        kRemark.put("minapi", m_kMainAc.getApplicationInfo().minSdkVersion);
                    }
                    kRemark.put("targetapi", m_kMainAc.getApplicationInfo().targetSdkVersion);
                    kRemark.put("hardware", Build.DEVICE);
                    kRemark.put("memory", XlUtil.getMemoryAvailable(m_kMainAc) + "(M)");
                    kRemark.put("storage", XlUtil.getExternalStorageAvailable() + "(M)");
                    kRemark.put("adid", XlAccountAPI.GetADID());
                    kRemark.put("emulator", XlUtil.isEmulator() ? "1" : "0");
                    kRemark.put("emulatorName", XlUtil.getEmulator());
                    kRemark.put("abis", XlUtil.getABIs());
                    kRemark.put("timezone", XlUtil.GetTimeZone());
                    kRemark.put("netype", XlUtil.GetNetworkTypeString(m_kMainAc));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OnEventLog(EVENT_START_CLIENT, kRemark);
            }
        });

        thread.start();
    }


    /**
     * Like the two helpers after it, wraps _method as {"method": ...}; a null _method leaves the
     * object empty, so OnEventLog sends "{}" as the remark.
     */
    public static void XlEvent_AccountMakeTry(String _method ) {
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kRemark = new JSONObject();
        try {
            kRemark.put("method", _method);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnEventLog(EVENT_ACCOUNT_MAKE_TRY, kRemark);
    }

    public static void XlEvent_AccountMakeOk(String _method ) {
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kRemark = new JSONObject();
        try {
            kRemark.put("method", _method);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnEventLog(EVENT_ACCOUNT_MAKE_OK, kRemark);
    }

    public static void XlEvent_AccountFirstMake(String _method ) {
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kRemark = new JSONObject();
        try {
            kRemark.put("method", _method);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnEventLog(EVENT_ACCOUNT_FIRST_MAKE, kRemark);
    }

    public static void XlEvent_LoginSuccessToGame() {
        if(m_kScheduledExecutorService == null){
            return;
        }

        OnEventLog(EVENT_LOGIN_SUCCEEDED_TOGAME, null);
    }

    /**
     * Sends the three purchase identifiers as the remark of EVENT_PAY_RETRY, with the same null
     * checks as the account helpers.
     */
    public static void EventLog_purchase_retry(String productId, String orderId, String payload){
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kRemark = new JSONObject();
        try {
            kRemark.put("productId", productId);
            kRemark.put("orderId", orderId);
            kRemark.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnEventLog(EVENT_PAY_RETRY, kRemark);
    }

    /**
     * Pairs with EventLog_Ads_Finish, which sends the same unitid and uid plus a status, so a call
     * and its finish can be matched.
     */
    public static void EventLog_Ads_Call(String unit_id, String uid){
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kRemark = new JSONObject();
        try {
            kRemark.put("unitid", unit_id);
            kRemark.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnEventLog(EVENT_ADS_CALL, kRemark);
    }

    public static void EventLog_Ads_Finish(String unit_id, String uid, String status){
        if(m_kScheduledExecutorService == null){
            return;
        }

        JSONObject kRemark = new JSONObject();
        try {
            kRemark.put("unitid", unit_id);
            kRemark.put("uid", uid);
            kRemark.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnEventLog(EVENT_ADS_FINISH, kRemark);
    }

    /**
     * 1 starts the executor if it is stopped, but without the open-app and start-client events
     * that Init queues; 0 shuts down and drops the queue, after which Init no longer starts
     * logging until SetEnable(1).
     */
    public static void SetEnable(int n){
        m_nEnable = n;
        if(m_nEnable == 1) {
            if (m_kScheduledExecutorService == null) {
                newScheduledExecutorService();
                Log.d(TAG, "HttpLog Start");
            }
        } else if(m_nEnable == 0) {
            Shutdown();
            Log.d(TAG, "HttpLog Stop");
        }
    }
}
