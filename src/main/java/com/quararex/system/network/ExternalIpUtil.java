/*
 * Looks up the device's public IP on a background thread that fetches a web page and takes the
 * text between brackets, hands it to registered listeners and caches it for getExternalIp. At most
 * one request thread exists at a time.
 */
package com.quararex.system.network;

import com.datatests.utility.HttpUtil;
import com.datatests.utility.SysUtils;

import java.util.ArrayList;
import java.util.List;

public class ExternalIpUtil {
	private String TAG = "ExternalIpUtil";

	private static ExternalIpUtil sInstance = null;

	private Thread mRequestThread = null;
	/**
	 * Last result; empty until a request finishes, and empty again after a request whose attempts
	 * all failed.
	 */
	private String mExternalIp = "";

	private List<ExternalIpListener> mListeners = new ArrayList<ExternalIpListener>();

	public static synchronized ExternalIpUtil getInstance() {
		if(sInstance == null) {
			sInstance = new ExternalIpUtil();
		}
		return sInstance;
	}

	private ExternalIpUtil() {

	}

	public void addListener(ExternalIpListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ExternalIpListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public synchronized void requestExternalIp() {
		// A request already in flight absorbs this call; listeners get its answer instead.
		if(mRequestThread != null) {
			return;
		}
		mRequestThread = new RequestThread();
		mRequestThread.start();
	}

	public boolean isRequesting() {
		Thread thread = mRequestThread;
		if(thread == null) {
			return false;
		}
		return thread.isAlive();
	}

	public String getExternalIp() {
		return mExternalIp;
	}

	private class RequestThread extends Thread {
		private String url = "http://2018.ip138.com/ic.asp";

		@Override
		public void run() {
			String ip = "";

			try {
				// Up to three attempts, pausing with MySleep(2000) after each failed fetch or
				// parse.
				for(int i = 0; i < 3; i++) {
					HttpUtil.HttpResult result = HttpUtil.executeHttpGet(url);
					if(result.has_exception) {
						SysUtils.MySleep(2000);
						continue;
					}
					boolean ok = false;
					String reply = result.reply;
					// 返回内容中 IP 位于 [ 与 ] 之间
					int begin_index = reply.indexOf("[");
					if(begin_index < 0) {
						SysUtils.MySleep(2000);
						continue;
					}
					int end_index = reply.indexOf("]", begin_index);
					if(end_index > begin_index) {
						// For reply "ab[cd]e", begin_index 2 and end_index 5 give substring(3, 5)
						// = "cd"; "[]" yields an empty string.
						ip = reply.substring(begin_index + 1, end_index);
						ok = true;
					}
					if(ok) {
						synchronized (mListeners) {
							for(ExternalIpListener listener : mListeners) {
								listener.onRespondIp(ip);
							}
						}
						break;
					} else {
						SysUtils.MySleep(2000);
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			mExternalIp = ip;
			// Cleared last so requestExternalIp can start a new thread.
			mRequestThread = null;
		}
	}
}
