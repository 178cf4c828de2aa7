package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one URL as text on a new single-thread executor and hands it to the listener on the UI
 * thread of the given Activity; "" when the request fails.
 */
public class XlWebDataAsynTask
{
	final static String TAG = "XlWebDataAsynTask";
	final int nTimeOut = 30000;
	Activity mAC;
	public interface OnLoginTaskListener
	{
		void onCompleted(String result);
	}

	OnLoginTaskListener m_OnLoginTaskListener;

	public XlWebDataAsynTask(Activity ac)
	{
		mAC = ac;
	}

	public void setOnLoginTaskListener(OnLoginTaskListener listener)
	{
		this.m_OnLoginTaskListener = listener;
	}

	void notifyOnLoginTaskListener(String result) {
		if ( m_OnLoginTaskListener != null ) {
			m_OnLoginTaskListener.onCompleted(result);
		}
	}

	/**
	 * Only the first URL is fetched.
	 */
	public void execute(final String... _urls){
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final String result = GetData(_urls[0]);

				mAC.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyOnLoginTaskListener(result);
					}
				});
			}
		});
		// the thread ends once the task has run
		executor.shutdown();
	}

	/**
	 * The body of a 200 response as UTF-8 text; "" for any other status and on any exception.
	 */
	public String GetData(String requestUrl) {
		String result = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(requestUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(nTimeOut);
			conn.setConnectTimeout(nTimeOut);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream responseStream = conn.getInputStream();
				result = new String(XlHttpDownloadAsynTask.convertStreamToByteArray(responseStream), StandardCharsets.UTF_8);
			} else {
				Log.i(TAG, "HTTP Status-Code: " + responseCode);
			}
		} catch (Exception ex) {
			Log.d(TAG, "Request error. url: " + requestUrl);
			ex.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
}
