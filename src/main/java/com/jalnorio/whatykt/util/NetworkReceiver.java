/*
 * Recomputes, on each connectivity broadcast, whether downloads may run. It pushes that flag to
 * the web server's autostart setting and to CrashApplication. Connected wifi allows downloads and
 * no network forbids them; any other network state uses the stored "3G" preference.
 */
package com.jalnorio.whatykt.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;

public class NetworkReceiver extends BroadcastReceiver {
	private Context context;
	private boolean canDown;
	private String STORE_NAME = "Settings";

	/**
	 * Reads from the "Settings" preferences and returns false when the key is unset.
	 */
	private boolean getPreference(String key) {
		SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
				Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// This must be saved first, because getPreference reads this field rather than the
		// parameter.
		this.context = context;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		
		if (net == null) 
		{
			canDown = false;
			CrashApplication.wifi=false;
			Toast.makeText(context, "没有可用网络", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Any active network marks CrashApplication.wifi true, mobile included. On a non-wifi
			// network downloads follow the "3G" setting.
			CrashApplication.wifi=true;
			if (net.getType() == ConnectivityManager.TYPE_WIFI) // 为wifi状态
			{

				if (net.getState() == NetworkInfo.State.CONNECTED) // 已链接
				{
					Toast.makeText(context, "建立WIFI连接", Toast.LENGTH_SHORT).show();
				
					canDown=true;
					
				}
				else
				{
					Toast.makeText(context, "WIFI连接中断", Toast.LENGTH_SHORT).show();
					// When wifi is present but not connected, the "3G" preference decides.
					canDown=getPreference("3G");			
				}
			}
			else
				canDown=getPreference("3G");
		}
		// setautostart gets 1 or 0 and allow3G gets the same flag; noticeWifi is called only after
		// both are set.
		if(canDown)
		{
			WebServerManager.setautostart(1);
		}
		else
		{
			WebServerManager.setautostart(0);
		}
		CrashApplication.allow3G=canDown;
		CrashApplication.noticeWifi();
	}
}
