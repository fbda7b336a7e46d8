/*
 * Turns connectivity-change broadcasts into a small network state code and passes it to the
 * DeviceClient singleton. onReceive reads the active network from ConnectivityManager and maps it
 * to 0 for Wi-Fi, 1 for type 9, 2 for mobile, and 3 for a missing or unavailable network or any
 * other type. It then logs the code and calls onNetworkChanged.
 */
package com.raltazo.acebell.commutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.device.DeviceClient;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * 0 wifi 1 type 9 2 mobile 3 other or no network
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            int state = 1;
            if (activeInfo == null || !activeInfo.isAvailable()) {
                state = 3;
            }else {
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    state = 0;//wifi
                }else if(activeInfo.getType() == 9){
                    state = 1; //wan
                }else if(activeInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                    state = 2; //mobile
                }else{
                    state = 3;
                }
            }
            Log.i("tt1","wifi change ="+state);
            DeviceClient client = DeviceClient.getInstance();
            // If getInstance returns null, the computed state is logged but not forwarded.
            if(client!=null)
            {
                client.onNetworkChanged(state);
            }
        }
    }
}
