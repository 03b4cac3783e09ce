/*
 * Hosts the Cordova web app, seeds the web view's cookies from the stored user, and routes
 * notification taps back to the page. onCreate installs the crash handler, loads the launch URL
 * and registers a BootBroadcastReceiver for the connect action and connectivity changes; onDestroy
 * unregisters it. When a notification brings the running activity back, onNewIntent marks the
 * intent. onResume then looks up the stored push message and sends it, flagged as a jump, through
 * the shared plugin callback.
 */
package com.lanvaro.intelligence;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvaro.intelligence.plugin.HSUtil;
import com.lanvaro.intelligence.plugin.SQLiteHelper;
import com.lanvaro.intelligence.plugin.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    private BootBroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        loadUrl(launchUrl);

        receiver = new BootBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvaro.intelligence.WebSocketConnectAction");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("android.permission.ACCESS_WIFI_STATE");
        // From here on the receiver gets connectivity broadcasts, but it ignores them until the
        // connect action has armed this same instance.
        registerReceiver(receiver, intentFilter);
    }

    public ICordovaCookieManager getCookieManager() {
        return this.appView.getCookieManager();
    }

    @Override
    protected void init() {
        super.init();
        SQLiteHelper sqLiteHelper = new SQLiteHelper(this);
        // Default server URL used when no user is stored; only the appType cookie is set for it.
        String url = "https://cloudview.example/";
        User user = sqLiteHelper.getUser();
        sqLiteHelper.close();
        if (user != null) {
            url = user.getUrl();
            try {
                // The name is URL-encoded so any character fits in a cookie value. If encoding
                // fails, only the username cookie is skipped and the token cookie is still set.
                getCookieManager().setCookie(url, "username=" + URLEncoder.encode(user.getName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e("COOKIE ENCODE ERR", user.getName() + "\n" + e.getMessage());
            }
            getCookieManager().setCookie(url, "token=" + user.getToken());
        }
        this.appView.getCookieManager().setCookie(url, "appType=2");

        // init webview
        WebView webView = (WebView)appView.getView();
        WebSettings webSettings = webView.getSettings();
        // A fixed text zoom of 100 percent keeps the page layout independent of the system
        // font-size setting.
        webSettings.setTextZoom(100);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents delivered to an already running activity get this flag, and onResume
        // requires it. A cold start from a notification therefore does not trigger the jump here.
        intent.putExtra("relaunch", true);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getIntent() != null && getIntent().getExtras() != null) {
            // getInt returns 0 when the extra is absent, so an intent without a notificationId
            // looks up key 0.
            int notificationId = getIntent().getExtras().getInt("notificationId");
            if (HSUtil.pushMessage.get(notificationId) != null && getIntent().getExtras().getBoolean("relaunch")) {
                if (getIntent().getExtras().getInt("notification") == 1) {
                    handlePushMessageJump(HSUtil.pushMessage.get(notificationId), notificationId);
                }
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Requests a WebSocket connection each time the activity comes back from the stopped
        // state.
        HSUtil.connectWebSocket(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Adds "jump": true to the JSON message and sends it to the page through the shared callback,
     * which is kept open for later results. A message that isn't valid JSON is sent unchanged. The
     * stored entry is then removed, so a second resume does not deliver it again.
     */
    public void handlePushMessageJump(String message, int notificationId) {

        try {
            JSONObject messageObj = new JSONObject(message);
            messageObj.put("jump", true);
            message = messageObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult r = new PluginResult(PluginResult.Status.OK, message);
        r.setKeepCallback(true);

        HSUtil.callback.sendPluginResult(r);
        HSUtil.pushMessage.remove(Integer.valueOf(notificationId));
    }
}
