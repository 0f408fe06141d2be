package com.melmerix.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
	//获取连接的网络 0 无  1 3g/gprs  2 wifi
	public static int getNetworkType(Context context)
	{ 
		ConnectivityManager con=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = con.getActiveNetworkInfo(); 
		int type = 0;
		// No active network, or one that is not available, gives 0.
		if (networkinfo == null || !networkinfo.isAvailable())
		{
			type=0;
		} else {
		    boolean wifi;
		    // Any active network other than Wi-Fi is reported as 1, so every non-Wi-Fi connection
		    // counts as mobile. A device without Wi-Fi has no Wi-Fi network info at all.
		    NetworkInfo wifiinfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    wifi=wifiinfo != null && wifiinfo.isConnectedOrConnecting();
		    if (wifi)
		    {
		    	type=2;
		    }
		    else
		    {
		    	type=1;
		    }
		}
		return type;
	}
}
