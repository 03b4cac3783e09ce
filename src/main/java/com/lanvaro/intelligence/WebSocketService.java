/*
 * Keeps a WebSocket connection to the stored user's server and turns each incoming message into a
 * system notification. onStartCommand sets up notification channels, enters the foreground on
 * Android O and later, then calls initWebSocket, which connects only when no open client exists.
 * connectWebSocket derives the socket URL from the user's URL and sends the user's cookie string.
 * Each message gets a new id, is stored in HSUtil.pushMessage under it, is forwarded to the page
 * when the app is in the foreground, and becomes a notification that reopens MainActivity with
 * that id.
 */
package com.lanvaro.intelligence;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lanvaro.intelligence.plugin.HSUtil;
import com.lanvaro.intelligence.plugin.SQLiteHelper;
import com.lanvaro.intelligence.plugin.User;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends Service {

    /**
     * Shared counter used as the store key, PendingIntent request code and notification id. It
     * starts at 1, which the foreground notification also uses, and each message increments it
     * first, so the first message gets 2.
     */
    public int notificationId = 1;
    private WebSocketClient mClient;

    public final String SERVICE_START_CHANNEL_ID = "cloudview_service";
    public final String CHANNEL_NAME = "websocket";
    public final String NOTIFICATION_CHANNEL_ID = "cloudview_notification";

    @Override
    public IBinder onBind(Intent intent) {
        // Any bindService call fails with this exception; the service is used only through start
        // and stop.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Minimum importance with no sound or vibration keeps the persistent foreground
            // notification quiet. Message notifications use the separate default-importance
            // channel below.
            NotificationChannel channel = new NotificationChannel(SERVICE_START_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
            channel.enableVibration(false);
            channel.setSound(null, null);
            // Creating a channel with an existing id does not reset its settings, so repeated
            // start commands leave the channels as they are.
            nm.createNotificationChannel(channel);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            nm.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(this, SERVICE_START_CHANNEL_ID);
            Intent mainIntent = new Intent(this, MainActivity.class);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A service started with startForegroundService must call startForeground promptly or
            // the system stops it. Id 1 is fixed for this notification.
            startForeground(1, builder.setContentTitle(getResources().getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon_small)
                    .setContentText(getResources().getString(R.string.running_msg))
                    .setContentIntent(mainPendingIntent)
                    .build());
        }
        // Runs on every start command, including repeated starts from the receiver; initWebSocket
        // decides whether a new connection is needed.
        initWebSocket();
        // The default Service result, START_STICKY, asks the system to recreate the service after
        // it is killed.
        return super.onStartCommand(intent, flags, startId);
    }


    private void destroyWebSocket() {
        if (mClient != null) {
            mClient.destroy();
            // Clearing the reference makes the next initWebSocket build a fresh client.
            mClient = null;
        }
    }

    private void connectWebSocket() {
        try {
            String url;
            // The user is read again on each connect, so a changed server URL or cookie takes
            // effect on the next reconnect. With no stored user, nothing connects.
            SQLiteHelper sqLiteHelper = new SQLiteHelper(this);
            User user = sqLiteHelper.getUser();
            sqLiteHelper.close();
            if (user != null) {
                url = user.getUrl();
                boolean isWss = url.indexOf("https:") == 0;
                if (isWss) {
                    url = "wss:" + url.substring(6);
                } else {
                    url = "ws:" + url.substring(5);
                }
                url += "web/webSocket";

                mClient = new WebSocketClient(new URI(url), new WebSocketClient.IMessageHandler() {
                    @Override
                    public void onMessage(String text) {
                        // Incremented before use, so the message's store key, PendingIntent
                        // request code and notification id agree and differ from earlier messages.
                        notificationId += 1;
                        HSUtil.pushMessage.put(notificationId, text);
                        // The page gets the message directly only while the app process is in the
                        // foreground; the notification is posted either way.
                        if (isTopActivity()) {
                            refreshMessageInPage(text);
                        }
                        addNotification(text);
                    }

                    // Both close and error hand control to HSUtil.connectWebSocket with this
                    // service as the context.
                    @Override
                    public void onClose() {
                        HSUtil.connectWebSocket(WebSocketService.this);
                    }

                    @Override
                    public void onError() {
                        HSUtil.connectWebSocket(WebSocketService.this);
                    }
                }, user.toCookieString());

                if (isWss) {
                    // wss URLs go through connectSsl with this service as context; ws URLs use
                    // plain connect.
                    mClient.connectSsl(this);
                } else {
                    mClient.connect();
                }
            }
        } catch (Exception e) {
            Log.e("WebsocketService", "connectWebSocket error: " + e);
        }
    }


    private void initWebSocket() {
        // An existing client that is still open is kept, so repeated start commands don't open a
        // second socket.
        if (mClient == null) {
            connectWebSocket();
        } else if (mClient.isClosed()) {
            connectWebSocket();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyWebSocket();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the persistent foreground notification.
            stopForeground(true);
        }
    }

    /**
     * Returns true when a running process named com.lanvaro.intelligence has foreground
     * importance; an empty process list gives false.
     */
    private boolean isTopActivity() {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list.size() == 0) return isTop;
        for (ActivityManager.RunningAppProcessInfo process : list) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals("com.lanvaro.intelligence")) {
                isTop = true;
            }
        }
        return isTop;

    }

    /**
     * Sends the raw message text to the page through the shared callback, keeping it open for
     * later messages.
     */
    private void refreshMessageInPage(String text) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, text);
        r.setKeepCallback(true);
        HSUtil.callback.sendPluginResult(r);
    }

    /**
     * Builds the title and text from the payload. An "alert" object supplies them per language.
     * Otherwise "type" picks string resources and "content" supplies the values. When no branch
     * sets contentText, no notification is posted; this covers unknown types, failed PDF results
     * and JSON errors.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void addNotification(String payload) {
        String contentTitle = null;
        String contentText = null;
        try {
            JSONObject message = new JSONObject(payload);
            if (message.has("alert")) {
                JSONObject alert = (JSONObject)message.get("alert");
                String lang = Locale.getDefault().getLanguage();
                // Every language other than Chinese falls back to English; for example "fr" reads
                // alert.en.title and alert.en.body.
                if (!lang.equals("zh")) {
                    lang = "en";
                }
                contentTitle = ((JSONObject)alert.get(lang)).getString("title");
                contentText = ((JSONObject)alert.get(lang)).getString("body");
            } else {
                JSONObject jsonObj = null;
                String type = message.get("type").toString();
                if (!type.equals("expired")) {
                    // For these types "content" is itself a JSON string and is parsed a second
                    // time; for "expired" it is shown as plain text.
                    jsonObj = new JSONObject((String) message.get("content"));
                }

                if (type.equals("alarm")) {
                    contentTitle = getResources().getString(R.string.alarmInfo);
                    contentText = getResources().getString(R.string.alarmContent, jsonObj.get("neName"), jsonObj.get("alarmInfo"));
                } else if (type.equals("onLine") || type.equals("offLine")) {
                    contentTitle = getResources().getString(R.string.deviceInfo);
                    contentText = getResources().getString(R.string.deviceContent, jsonObj.get("deviceName"));
                    // The text is deviceContent filled with deviceName, followed by the online or
                    // offline suffix that matches the type.
                    contentText += type.equals("onLine") ? getResources().getString(R.string.getOnline) :  getResources().getString(R.string.getOffline);
                } else if (type.equals("expired")) {
                    contentTitle = getResources().getString(R.string.licenseInfoTitle);
                    contentText = message.get("content").toString();
                } else if (type.equals("others") || type.equals("advertize")) {
                    contentTitle = getResources().getString(R.string.advertizeInfoTitle);
                    contentText = jsonObj.get("title").toString();
                } else if (type.equals("reply")) {
                    contentTitle = getResources().getString(R.string.replyInfoTitle);
                    contentText = jsonObj.get("title").toString();
                } else if (type.equals("generatePdf")) {
                    // Only a SUCCESS result produces a notification; any other result leaves
                    // contentText null.
                    if (jsonObj.get("result").equals("SUCCESS")) {
                        contentTitle = getResources().getString(R.string.reportInfoTitle);
                        contentText = getResources().getString(R.string.reportInfoContent, jsonObj.get("templateName"));
                    }
                } else if (type.equals("invitation")) {
                    contentTitle = getResources().getString(R.string.shareInfoTitle);
                    contentText = jsonObj.get("message").toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (contentText != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent mainIntent = new Intent(this, MainActivity.class);
            // These extras let MainActivity.onResume find the stored message by id; notification=1
            // marks the intent as coming from a notification.
            mainIntent.putExtra("notificationId", notificationId);
            mainIntent.putExtra("notification", 1);
            // The per-message request code gives each notification its own PendingIntent. With one
            // shared code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
            // notifications.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(this, notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(mainPendingIntent)
                    .setTicker(getResources().getString(R.string.cloudViewInfoRemind))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon_small);

            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Before O these defaults give sound and vibration; from O on, the channel
                // settings decide.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Each message has a distinct id, so it gets its own notification instead of replacing
            // the previous one.
            nm.notify(notificationId, notification);

        }
    }
}
