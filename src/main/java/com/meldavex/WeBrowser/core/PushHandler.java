/*
 * Handler callback that turns push messages with code 100 into notifications through the service
 * and ignores every other code.
 */
package com.meldavex.WeBrowser.core;

import android.os.Handler;
import android.os.Message;

final class PushHandler implements Handler.Callback {
	PushHandler(final PushService service){
		this.service = service;
	}
	/** 所属服务 */
	final PushService service;
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 100:  //. 收到推送消息
				String json= msg.obj.toString();
				service.showNotification(json);
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

}
