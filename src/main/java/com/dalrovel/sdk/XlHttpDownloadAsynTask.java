package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs one download on a new single-thread executor and hands the bytes to the listener on the UI
 * thread of the given Activity.
 */
public class XlHttpDownloadAsynTask
{
	final static String TAG = "XlHttpDownloadAsynTask";
	final int nTimeOut = 30000;
	Activity mAC;
	private String m_kDLFileName = "";
	public interface OnTaskListener
	{
		void onCompleted(byte[] result);
	}

	OnTaskListener m_OnTaskListener;

	public XlHttpDownloadAsynTask(Activity ac)
	{
		mAC = ac;
	}

	/**
	 * The name of the last downloaded file, from Content-Disposition or else the URL's last segment.
	 */
	public String getDLFileName()
	{
		return m_kDLFileName;
	}

	public void setOnTaskListener(OnTaskListener listener)
	{
		this.m_OnTaskListener = listener;
	}

	void notifyOnTaskListener(byte[] result) {
		if ( m_OnTaskListener != null ) {
			m_OnTaskListener.onCompleted(result);
		}
	}

	/**
	 * Runs on the calling thread before the download starts.
	 */
	protected void onPreExecute() {}

	/**
	 * Runs on a worker thread and returns the downloaded bytes.
	 */
	protected byte[] doInBackground(String... params)
	{
		return DownloadFile(params[0]);
	}

	protected void onProgressUpdate(Integer... progress) {}

	/**
	 * Runs on the UI thread with the result of doInBackground.
	 */
	protected void onPostExecute(byte[] result) {
		notifyOnTaskListener(result);
	}

	/**
	 * Only the first URL is fetched, because doInBackground reads params[0]. onPreExecute runs on
	 * the caller's thread before the worker starts.
	 */
	public void execute(final String... _urls){
		onPreExecute();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final byte[] result = doInBackground(_urls);

				// The result goes back through the Activity so the listener always runs on its UI
				// thread.
				mAC.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		// The thread ends once the download has run.
		executor.shutdown();
	}

	/**
	 * Returns an empty array for a null or empty URL and on any exception. A status other than 200
	 * returns the error body, not an empty array.
	 */
	public byte[] DownloadFile(String requestUrl) {
		byte[] result = new byte[0];

		if (requestUrl == null || requestUrl.isEmpty()) {
			return result;
		}

		HttpURLConnection conn = null;

		try {
			// create HttpURLConnection
			URL url = new URL(requestUrl);
			// https URLs open an HttpsURLConnection
			if ("https".equals(url.getProtocol())) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// Set connect/read time-out
			// milliseconds
			conn.setReadTimeout(nTimeOut);
			conn.setConnectTimeout(nTimeOut);

			conn.setRequestMethod("GET");

			// enable input
			conn.setDoInput(true);

			// open connect
			conn.connect();

			// The file name is recorded before the status is checked, so error responses also set
			// it.
			String headerFileName = conn.getHeaderField("Content-Disposition");

			if(headerFileName != null) {
				String findFileName = "filename=";
				int index = headerFileName.indexOf(findFileName);
				// For 'attachment; filename="a.zip"' or 'attachment; filename=a.zip; size=3' this
				// yields a.zip.
				if(index > 0)
				{
					// up to the next parameter, without the quotes
					m_kDLFileName = headerFileName.substring(index + findFileName.length()).split(";")[0].trim().replace("\"", "");
				}
			}else{
				m_kDLFileName = requestUrl.substring(requestUrl.lastIndexOf("/") + 1, requestUrl.length());
			}

			Log.d(TAG, "Download fileName: " + m_kDLFileName);

			int responseCode = conn.getResponseCode();

			InputStream responseStream = null;
			if ( responseCode == HttpURLConnection.HTTP_OK) {
				responseStream = conn.getInputStream();
			} else {
				Log.i(TAG, "HTTP Status-Code: "+ Integer.toString(responseCode));
				responseStream = conn.getErrorStream();
			}


			result = convertStreamToByteArray(responseStream);
		} catch (Exception ex) {
			Log.d(TAG, "Download error. url: "+requestUrl);
			ex.printStackTrace();
		} finally {
			if (conn != null) {
				// close the connection
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Reads to end of stream in 1 KB chunks and closes the stream even if a read throws. A null
	 * stream gives an empty array.
	 */
	public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
		if (is != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try {
				int bytesRead;
				while ((bytesRead = is.read(buffer)) != -1) {
					baos.write(buffer, 0, bytesRead);
				}
			} finally {
				is.close();
				baos.close();
			}
			return baos.toByteArray();
		} else {
			return new byte[0];
		}
	}
}
