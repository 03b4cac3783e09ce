package com.lanvaro.intelligence;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.io.IOException;
import java.net.URI;

import org.java_websocket.handshake.ServerHandshake;

/**
 * The service's connection to the user's server. The handshake carries the user's cookie
 * (Draft_17Ext); text messages go to the handler, and a close or an error reaches it after
 * HSConst.delayTime, so that a server that is down is not retried in a tight loop.
 */
public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    public interface IMessageHandler {
        void onMessage(String text);

        void onClose();

        void onError();
    }

    private final IMessageHandler handler;
    private volatile boolean destroyed = false;

    public WebSocketClient(URI serverUri, IMessageHandler handler, String cookie) {
        super(serverUri, new Draft_17Ext(cookie));
        this.handler = handler;
    }

    public void connectSsl(Context context) throws IOException {
        SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0, new SSLSessionCache(context));
        setSocket(factory.createSocket());
        connect();
    }

    /**
     * Closes for good: no handler call follows, so a stopped service does not reconnect.
     */
    public void destroy() {
        destroyed = true;
        close();
    }

    /**
     * Waits HSConst.delayTime and reports whether the handler is still to be told.
     */
    private boolean afterDelay() {
        try {
            Thread.sleep(HSConst.delayTime);
        } catch (InterruptedException e) {
            return false;
        }
        return !destroyed;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String text) {
        handler.onMessage(text);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (afterDelay()) {
            handler.onClose();
        }
    }

    @Override
    public void onError(Exception ex) {
        if (afterDelay()) {
            handler.onError();
        }
    }
}
