package com.lanvaro.intelligence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Plays the page's and the device's part for the tests and the launcher: launches MainActivity,
 * calls HSUtil through Cordova's plugin manager as cordova.exec does, reads what Cordova queues for
 * the page, runs the service the app starts or stops (Robolectric only records that), and taps
 * notifications.
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final ShadowNotificationManager notifications;
    public ServiceController<WebSocketService> service;
    private final NativeToJsMessageQueue queue;
    /**
     * Notification ids already printed. An id that is posted again is not printed a second time.
     */
    private final Set<Integer> shown = new HashSet<>();
    /**
     * Gives each exec a new callback id: HSUtil1, HSUtil2, and so on.
     */
    private int callbackId = 0;

    public Page() throws ReflectiveOperationException {
        // setup drives the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Cordova keeps the web view and its queue in private fields. Renaming either field there
        // breaks this reflection.
        webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(webView);
        // The page's JavaScript picks a bridge mode; until one is set the queue drops every reply.
        queue.setBridgeMode(0);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Calls an HSUtil action with its JSON arguments and answers what the page got.
     */
    public String exec(String action, String args) {
        // The plugin's replies are queued, and replies() then collects them.
        webView.getPluginManager().exec("HSUtil", action, "HSUtil" + (++callbackId), args);
        return replies();
    }

    /**
     * Runs what is due on the main thread and the service, then answers what Cordova queued for
     * the page since the last call, as the JavaScript it would run.
     */
    public String replies() {
        // Runs posted main-thread work first, so replies posted by it are already in the queue.
        ShadowLooper.idleMainLooper();
        ShadowApplication app = shadowOf(activity.getApplication());
        for (Intent start = app.getNextStartedService(); start != null; start = app.getNextStartedService()) {
            // Only one service is built. Later starts only run startCommand, as Android does for a
            // running service.
            if (service == null) {
                service = Robolectric.buildService(WebSocketService.class, start).create();
            }
            service.withIntent(start).startCommand(0, 0);
        }
        // Every recorded stop is taken, so none is left over to stop a service started later.
        boolean stopped = false;
        while (app.getNextStoppedService() != null) {
            stopped = true;
        }
        // Starts are handled before stops, so a start followed by a stop in the same interval ends
        // with no service.
        if (stopped && service != null) {
            service.destroy();
            service = null;
        }
        // The queue gives null when nothing is queued.
        String js = queue.popAndEncodeAsJs();
        return js == null ? "" : js;
    }

    /**
     * The notifications posted since the last call, a line each: id, title and text.
     */
    public String newNotifications() {
        StringBuilder lines = new StringBuilder();
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // add is false for an id already printed.
            if (shown.add(posted.getId())) {
                lines.append("notification ").append(posted.getId()).append(": ")
                        .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                        .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        return lines.toString();
    }

    /**
     * Taps a notification: its content intent reaches the running MainActivity (onNewIntent, then
     * onResume).
     */
    public String tap(int id) {
        // An unknown id gives null here and the next line throws, which the Launcher reports.
        Notification notification = notifications.getNotification(id);
        // A resumed activity is paused before it gets a new intent, as on a device.
        controller.pause().newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        return replies();
    }
}
