package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push service SDK, not the real thing: the notification style the app
 * sets, kept as plain fields.
 */
public class BasicPushNotificationBuilder {
	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
