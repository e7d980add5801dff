/*
 * Keeps a long-lived push connection for one session id and server, and shows a status-bar
 * notification for each JSON push message addressed to that id. onCreate wraps a PushHandler in a
 * Handler. Each onStartCommand reads "sid" and "svr" from the start intent, shuts down any
 * previous PushClient and starts a new one with that handler. onDestroy shuts the current client
 * down. showNotification drops messages whose "sid" differs and, when a page or URL is given,
 * builds an intent that reopens WeBrowser.
 */
package com.meldavex.WeBrowser.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	private Handler handler;

	/**
	 * Serves as both the notification id and the PendingIntent request code, so a repeated value
	 * replaces the earlier notification and its intent.
	 */
	int notificationId = 0;

	private PushClient connection;

	/**
	 * Set from the start intent and compared against each message's "sid";
	 * WeBrowser.bindPushService puts both "sid" and "svr" into that intent.
	 */
	String sid = null;

	private String svr = null;

	/**
	 * 解析push消息并显示通知
	 */
	void showNotification(String message) {
		try {
			JSONObject json = new JSONObject(message);
			// getString throws JSONException when "sid", "title" or "desc" is absent; the catch
			// below logs it and no notification is shown.
			if (json.getString("sid").equals(sid)) {
				String title = json.getString("title");
				String desc = json.getString("desc");
				String page;
				if (json.has("page")) {
					page = json.getString("page");
				} else {
					page = null;
				}
				String url;
				if (json.has("url")) {
					url = json.getString("url");
				} else {
					url = null;
				}
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon, desc, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.defaults = Notification.DEFAULT_LIGHTS;
				Intent intent;
				// && binds tighter than ||, so the condition is (page present and not "0") or url
				// present; page "0" with no url falls through to an empty Intent.
				if (page != null && !page.equals("0") || url != null) {
					intent = new Intent(this, WeBrowser.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					// When both are present the URL wins, and WeBrowser then opens it directly
					// instead of building a page address.
					if (url != null) {
						bundle.putString("url", url);
					} else {
						bundle.putString("sid", sid);
						bundle.putString("page", page);
					}
					intent.putExtras(bundle);
				} else {
					// An empty Intent still gives the PendingIntent something to wrap, so a tap
					// only dismisses the notification.
					intent = new Intent();
				}
				notification.setLatestEventInfo(this, title, desc,
						PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				manager.notify(notificationId, notification);
			}
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler(new PushHandler(this));

	}

	@Override
	public void onDestroy() {
		if (connection != null) {
			connection.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) { // 进程被杀后系统重启服务时没有intent，由应用下次启动时再启动
			stopSelf();
			return START_NOT_STICKY;
		}
		Bundle bundle = intent.getExtras();
		sid = bundle.getString("sid");
		svr = bundle.getString("svr");

		// Shutting down the old client first keeps a single connection running when the service is
		// started again with new extras.
		if (connection != null) {
			connection.shutdown();
		}
		connection = new PushClient(handler, sid, svr);
		connection.start();

		return super.onStartCommand(intent, flags, startId);
	}

}
