/*
 * Starts or stops WebSocketService to match network state when a registered broadcast arrives. The
 * custom connect action arms the receiver and runs the check at once. Any other action, such as a
 * connectivity change, runs the check only after that arming, so network events before the first
 * connect request are ignored. On a connected network the service is started, as a foreground
 * service on Android O and later; otherwise it is stopped.
 */
package com.lanvaro.intelligence;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Per-instance flag that starts false. It is set only when the connect action reaches this
     * same registered instance.
     */
    private boolean canConnect = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.lanvaro.intelligence.WebSocketConnectAction".equals(intent.getAction())) {
            canConnect = true;
            checkNetworkAndConnectWebSocket(context);
        } else if (canConnect) {
            checkNetworkAndConnectWebSocket(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void checkNetworkAndConnectWebSocket(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, WebSocketService.class));
            } else {
                context.startService(new Intent(context, WebSocketService.class));
            }
        } else {
            context.stopService(new Intent(context, WebSocketService.class));
        }
    }
}
