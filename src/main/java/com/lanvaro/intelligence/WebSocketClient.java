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
    /**
     * Volatile because destroy runs on a different thread from the delayed notifier that reads
     * this flag.
     */
    private volatile boolean destroyed = false;

    public WebSocketClient(URI serverUri, IMessageHandler handler, String cookie) {
        super(serverUri, new Draft_17Ext(cookie));
        this.handler = handler;
    }

    public void connectSsl(Context context) throws IOException {
        // The socket must be set before connect. Timeout 0 means the SSL handshake has no time
        // limit, and the cache lets sessions be reused.
        setSocket(SSLCertificateSocketFactory.getDefault(0, new SSLSessionCache(context)).createSocket());
        connect();
    }

    /**
     * Closes for good: no handler call follows, so a stopped service does not reconnect.
     */
    public void destroy() {
        // Set before close, so the delayed notifier started by that close finds it set.
        destroyed = true;
        close();
    }

    /**
     * Tells the handler of a close or an error after HSConst.delayTime, unless destroyed by then.
     * The wait runs on a thread of its own, so the socket is closed meanwhile and a connectivity
     * change or a restart can reconnect at once.
     */
    private void notifyHandlerLater(final boolean error) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(HSConst.delayTime);
                } catch (InterruptedException e) {
                    // An interrupted wait drops the notification.
                    return;
                }
                // Checked after the wait, so a destroy during the delay still stops the handler
                // call.
                if (destroyed) {
                    return;
                }
                if (error) {
                    handler.onError();
                } else {
                    handler.onClose();
                }
            }
        }.start();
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
        notifyHandlerLater(false);
    }

    @Override
    public void onError(Exception ex) {
        notifyHandlerLater(true);
    }
}
