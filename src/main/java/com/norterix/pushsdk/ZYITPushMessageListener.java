/*
 * Callbacks for token binding, binding failure, message arrival and message taps, each carrying an
 * OSUtils.ROM_TYPE value alongside its data.
 */
package com.norterix.pushsdk;

import android.content.Context;

/**
 * 消息监听.
 */

public interface ZYITPushMessageListener {
	public void onBind(OSUtils.ROM_TYPE type, String token);

	public void onBindError(OSUtils.ROM_TYPE type, String MSG);

	public void onReceivedMsg(Context context, OSUtils.ROM_TYPE type, ZYReceivedPushMessage message);

	public void onReceivedMsgClick(Context context, OSUtils.ROM_TYPE type, ZYReceivedPushMessage message);
}
