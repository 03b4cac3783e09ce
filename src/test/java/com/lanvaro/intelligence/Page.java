package com.lanvaro.intelligence;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the page's part for the tests and the launcher: launches MainActivity, calls HSUtil through
 * Cordova's plugin manager as cordova.exec does, and reads what Cordova queues for the page.
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private int callbackId = 0;

    public Page() throws ReflectiveOperationException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(webView);
        // The page's JavaScript picks a bridge mode; until one is set the queue drops every reply.
        queue.setBridgeMode(0);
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
        webView.getPluginManager().exec("HSUtil", action, "HSUtil" + (++callbackId), args);
        return replies();
    }

    /**
     * What Cordova queued for the page since the last call, as the JavaScript it would run.
     */
    public String replies() {
        ShadowLooper.idleMainLooper();
        String js = queue.popAndEncodeAsJs();
        return js == null ? "" : js;
    }
}
