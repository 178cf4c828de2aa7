/*
 * Reads a reCAPTCHA client key and a web page URL from string resources, creates a reCAPTCHA
 * handle through Play services, and runs a "login" action whose token goes to the registered
 * listener under the XLSDK_RECAPTCHA event id. Init has to finish before Verify and onDestroy,
 * because both pass the handle that Init's success callback stores. WebviewRecaptcha is a separate
 * path that opens the configured URL in the SDK web view with account details as query parameters.
 * The instance and activity are static, so every caller shares the same key, URL, handle and
 * listener.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.recaptcha.Recaptcha;
import com.google.android.gms.recaptcha.RecaptchaAction;
import com.google.android.gms.recaptcha.RecaptchaActionType;
import com.google.android.gms.recaptcha.RecaptchaHandle;
import com.google.android.gms.recaptcha.RecaptchaResultData;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.XlWebViewImp;

/**
 * Single shared instance. The activity it keeps is static, is the one last passed to getInstance,
 * and is used for resources, the reCAPTCHA client and listener scoping.
 */
public class RecaptchaMgr {

    static final String TAG = "RecaptchaMgr";
    /**
     * Event id passed to the listener for each token report; an empty string argument means no
     * token was obtained.
     */
    private static final String XL_RECAPTCHA = "XLSDK_RECAPTCHA";

    /**
     * Created on the first getInstance call and kept for the process lifetime.
     */
    private static RecaptchaMgr m_Inst = null;
    private static Activity m_AC;
    

    /**
     * An empty string means "not configured": Verify and onDestroy return early while it stays
     * empty, and Init fills it only if the resource exists.
     */
    String m_ClientKey = "";
    /**
     * Stays empty when the resource is missing, which makes WebviewRecaptcha a no-op.
     */
    String m_RecaptchaUrl = "";
   
    /**
     * Null until Init's success callback runs; Verify and onDestroy pass whatever value it holds
     * at call time.
     */
    private RecaptchaHandle m_RecaptchaHandle;

    /**
     * Holds a single listener; each setOnEventListener call replaces the previous one.
     */
    OnEventListener m_OnEventListener = null;

    /**
     * Later calls return the existing instance and keep their activity in place of the earlier
     * one, for example after a recreation.
     */
    public static RecaptchaMgr getInstance(Activity ac){

        if(m_Inst == null){
            // The constructor stores the activity, so the first call also sets m_AC.
            m_Inst = new RecaptchaMgr(ac);
        } else {
            m_AC = ac;
        }

        return m_Inst;
    }

    RecaptchaMgr(Activity ac){
        m_AC = ac;
    }

    public void setOnEventListener(OnEventListener listener){
        m_OnEventListener = listener;
    } 

    /**
     * The varargs go to the listener unchanged; with no listener set the event is dropped.
     */
    void notifyOnEventListener(String id ,String... args){
        if(m_OnEventListener != null){
            m_OnEventListener.onEventCall(id, args);
        }
    }

    public void Init(){

        // A resource id of 0 means the resource was not found, so the key keeps its empty default.
        int clientKeyId = XlUtil.GetResourseIdByName(m_AC, "string", "recaptcha_client_key");
        if (clientKeyId != 0)
            m_ClientKey = m_AC.getResources().getString(clientKeyId);

        int recaptchaUrlId = XlUtil.GetResourseIdByName(m_AC, "string", "xlrecaptcha_url");
        if (recaptchaUrlId != 0)
            m_RecaptchaUrl = m_AC.getResources().getString(recaptchaUrlId);

        // With no key, no client is created and m_RecaptchaHandle stays null.
        if(!m_ClientKey.isEmpty()){

            // These listeners are not tied to m_AC, so the handle still arrives when that
            // activity stops before the init task ends.
            Recaptcha.getClient(m_AC).init(m_ClientKey)
                    .addOnSuccessListener(new OnSuccessListener<RecaptchaHandle>() {
                        @Override
                        public void onSuccess(RecaptchaHandle recaptchaHandle) {
                            m_RecaptchaHandle = recaptchaHandle;
                            Log.i(TAG, "Recaptcha init success");
                        }
                    }).addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (e instanceof ApiException) {
                                Log.d(TAG, "Error: " + CommonStatusCodes
                                        .getStatusCodeString(((ApiException) e).getStatusCode()));
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });

        }else{
            Log.i(TAG, "recaptcha_client_key not found.");
        }

    }

    public void onDestroy(){
        if(m_ClientKey.isEmpty()){
            Log.i(TAG, "recaptcha_client_key not found.");
            return;
        }

        // These listeners are scoped to m_AC, so the Tasks API removes them if that activity stops
        // before the close task ends.
        Recaptcha.getClient(m_AC).close(m_RecaptchaHandle)
            .addOnSuccessListener(m_AC, new OnSuccessListener<Boolean>() {
                @Override
                public void onSuccess(Boolean isClosed) {
                    Log.i(TAG,"Recaptcha onDestroy Success");
                }
            }).addOnFailureListener(m_AC,
            new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e instanceof ApiException) {
                        Log.i(TAG, "Recaptcha onDestroy Failed. error: " + CommonStatusCodes
                                .getStatusCodeString(((ApiException) e).getStatusCode()));
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        
    }

    public void Verify(){

        if(m_ClientKey.isEmpty()){
            Log.i(TAG, "recaptcha_client_key not found.");
            return;
        }

        // The action type "login" labels this verification; the token from it is what the listener
        // receives.
        Recaptcha.getClient(m_AC).execute(m_RecaptchaHandle,
                        new RecaptchaAction(new RecaptchaActionType("login")))
                .addOnSuccessListener(m_AC, new OnSuccessListener<RecaptchaResultData>() {
                    @Override
                    public void onSuccess(RecaptchaResultData recaptchaResultData) {
                        String token = recaptchaResultData.getTokenResult();
                        // An empty token is dropped without any listener call.
                        if (!token.isEmpty()) {
                            Log.d(TAG, "reCAPTCHA response token received");
                            notifyOnEventListener(XL_RECAPTCHA, token);
                        }
                    }
                }).addOnFailureListener(m_AC,
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // An ApiException is only logged, so the listener gets no event for it;
                        // other exceptions report an empty token.
                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service.
                            Log.d(TAG, "Error: " + CommonStatusCodes
                                    .getStatusCodeString(((ApiException) e).getStatusCode()));
                        } else {
                            // A different, unknown type of error occurred.
                            notifyOnEventListener(XL_RECAPTCHA, "");
                            e.printStackTrace();
                        }
                    }
                })
                .addOnCanceledListener(m_AC, new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.i(TAG,"user cancel");
                        // A cancelled task reports an empty token, the same as an unknown failure.
                        notifyOnEventListener(XL_RECAPTCHA, "");
                    }

                });
    }

    public void WebviewRecaptcha(int uitype){

        if(m_RecaptchaUrl.isEmpty())
            return;

        Uri.Builder builder = Uri.parse(m_RecaptchaUrl).buildUpon();
        // uitype 0 appends an empty path segment, 1 appends "gre2", and any other value leaves the
        // configured path unchanged.
        if(uitype == 0){
            builder.appendPath("");
        }else if(uitype == 1){
            builder.appendPath("gre2");
        }
        // Values come from XlAccountAPI at call time, and appendQueryParameter percent-encodes
        // each one.
        builder.appendQueryParameter("appid", XlAccountAPI.GetAppid());
        builder.appendQueryParameter("os", "android");
        builder.appendQueryParameter("xluserid", XlAccountAPI.GetUserID());
        builder.appendQueryParameter("server", XlAccountAPI.GetWorldid());
        builder.appendQueryParameter("charid", XlAccountAPI.GetCharid());

        Uri uri = builder.build();
        Log.i(TAG, "uri: " + uri);
        // The built URL opens with the RECAPTCHA web view UI type.
        XlAccountAPI.OpenWebView(uri.toString(), XlWebViewImp.EUITYPE.RECAPTCHA, true);
    }

    public interface OnEventListener{
        void onEventCall(String id, String... args);
    }
}
