/*
 * Runs the app's WebSocketService against a local push server on a free port. It checks that
 * pushed messages are stored in HSUtil.pushMessage, reach the page and become notifications by
 * type, and that a tapped notification jumps once. It also checks reconnecting after a close, an
 * activity restart or a connectivity change, and that stopWebsocket or a lost network stops the
 * service. Setup saves a user whose url points at the server and connects. Teardown resets
 * HSUtil's static state and HSConst.delayTime, which outlive each test's Page.
 */
package com.lanvaro.intelligence;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvaro.intelligence.plugin.HSUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The push server, recording each handshake's path and cookie. */
    static class Server extends PushServer {
        /**
         * Counted down in onStart, so setup waits until the server listens before giving the app
         * its port.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Each opened connection adds "path cookie"; a poll tells that a connect or reconnect
         * happened, and an empty queue shows that none did.
         */
        final BlockingQueue<String> handshakes = new LinkedBlockingQueue<>();

        Server() {
            // Port 0 lets the system pick a free port, which getPort later answers for the user's
            // url.
            super(0);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            handshakes.add(handshake.getResourceDescriptor() + " " + handshake.getFieldValue("Cookie"));
        }
    }

    /**
     * The name is URL-encoded with '+' for the space and the token is sent unchanged, as
     * User.toCookieString builds the cookie.
     */
    private static final String HANDSHAKE = "/web/webSocket username=Ann+Lee; token=t0k";

    private Server server;
    private Page page;

    @Before
    public void connect() throws Exception {
        // A 50 ms delay lets a closed client tell its handler quickly, so reconnects happen within
        // the poll loops; stop puts the delay back to 10000.
        HSConst.delayTime = 50;
        server = new Server();
        server.start();
        assertTrue(server.started.await(10, SECONDS));
        page = new Page();
        String user = "{\"username\":\"Ann Lee\",\"token\":\"t0k\",\"url\":\"http://127.0.0.1:" + server.getPort() + "/\"}";
        // saveToken takes the user JSON as one string argument, so quote wraps it as a JSON string
        // inside the argument array.
        page.exec("saveToken", "[" + JSONObject.quote(user) + "]");
        page.exec("connectWebSocket", "[]");
        assertEquals(HANDSHAKE, server.handshakes.poll(10, SECONDS));
    }

    @After
    public void stop() throws Exception {
        // The service is stopped before the server, so the client is closed on purpose before its
        // server goes away.
        page.exec("stopWebsocket", "[]");
        server.stop();
        // These are static, so clearing them keeps the next test from seeing this test's messages
        // or callback.
        HSUtil.pushMessage.clear();
        HSUtil.callback = null;
        HSConst.delayTime = 10000;
    }

    /**
     * Waits for notification ID, the service's last step for its message and so for all before it,
     * and answers what reached the page meanwhile.
     */
    private String awaitNotification(int id) throws InterruptedException {
        StringBuilder replies = new StringBuilder();
        // Up to 200 rounds of 50 ms, about 10 seconds; each round appends page.replies because a
        // reply that is popped and not kept would be lost.
        for (int i = 0; i < 200 && page.notifications.getNotification(id) == null; i++) {
            Thread.sleep(50);
            replies.append(page.replies());
        }
        assertNotNull(page.notifications.getNotification(id));
        return replies.append(page.replies()).toString();
    }

    private void assertNotification(int id, String title, String text) {
        Notification notification = page.notifications.getNotification(id);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static String message(String type, String content) {
        // content is written as a JSON string, so each payload reaches the app as JSON text inside
        // a string.
        return "{\"type\":\"" + type + "\",\"content\":" + JSONObject.quote(content) + "}";
    }

    @Test
    public void pushesBecomeNotificationsByTypeAndReachThePage() throws Exception {
        // The failed report, the unknown type and the line that is not JSON get no notification;
        // the last message carries an alert in two languages.
        String[] messages = {
            message("generatePdf", "{\"result\":\"FAILED\",\"templateName\":\"Weekly\"}"),
            message("unknown", "{}"),
            "not json",
            message("alarm", "{\"neName\":\"NE1\",\"alarmInfo\":\"Link down\"}"),
            message("onLine", "{\"deviceName\":\"D1\"}"),
            message("offLine", "{\"deviceName\":\"D1\"}"),
            message("expired", "Licence ends soon"),
            message("advertize", "{\"title\":\"Sale\"}"),
            message("reply", "{\"title\":\"Re: hi\"}"),
            message("generatePdf", "{\"result\":\"SUCCESS\",\"templateName\":\"Weekly\"}"),
            message("invitation", "{\"message\":\"Join us\"}"),
            "{\"alert\":{\"en\":{\"title\":\"Hello\",\"body\":\"World\"},\"zh\":{\"title\":\"-\",\"body\":\"-\"}}}",
        };
        for (String message : messages) {
            server.push(message);
        }
        // Message i is stored under id i + 2, so the twelve messages end at id 13, which is
        // messages.length + 1.
        String replies = awaitNotification(messages.length + 1);
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], HSUtil.pushMessage.get(i + 2));
            // Each message reached the page as its callback's argument, followed by true in the
            // encoded call.
            assertTrue(replies.contains("[" + JSONObject.quote(messages[i]) + "],true)"));
        }
        // Ids 2 to 4 are the failed report, the unknown type and the text that is not JSON.
        for (int id = 2; id <= 4; id++) {
            assertNull(page.notifications.getNotification(id));
        }
        assertNotification(5, "Alarm", "NE1: Link down");
        assertNotification(6, "Device status", "Device D1 came online");
        assertNotification(7, "Device status", "Device D1 went offline");
        // The expired content is plain text and is shown as it is.
        assertNotification(8, "License", "Licence ends soon");
        assertNotification(9, "News", "Sale");
        assertNotification(10, "New reply", "Re: hi");
        assertNotification(11, "Report", "Report Weekly is ready");
        assertNotification(12, "Invitation", "Join us");
        // The alert is shown with its en title and body.
        assertNotification(13, "Hello", "World");
    }

    @Test
    public void tappedNotificationJumpsOnce() throws Exception {
        server.push(message("reply", "{\"title\":\"Re: hi\"}"));
        awaitNotification(2);
        // Another start of the service keeps the message's notification.
        page.exec("connectWebSocket", "[]");
        assertNotification(2, "New reply", "Re: hi");
        // The first tap hands the page a reply that jumps; the second tap on the same notification
        // answers nothing, so the jump happens only once.
        assertTrue(page.tap(2).contains("\\\"jump\\\":true"));
        assertEquals("", page.tap(2));

        // A launch from a notification tap jumps when the page connects.
        HSUtil.pushMessage.put(5, "{\"type\":\"reply\"}");
        // The extras make the activity look as if a tap on notification 5 launched it;
        // connectWebSocket reads them.
        page.activity.setIntent(new Intent(page.activity, MainActivity.class).putExtra("notificationId", 5).putExtra("notification", 1));
        assertTrue(page.exec("connectWebSocket", "[]").contains("\\\"jump\\\":true"));
        // The message is taken out of pushMessage once it has jumped.
        assertNull(HSUtil.pushMessage.get(5));
    }

    /** Drops the connection, then runs the trigger until the service has connected again. */
    private String reconnectBy(Runnable trigger) throws InterruptedException {
        for (WebSocket client : server.connections()) {
            // A close from the server side fires the client's onClose, which calls handler.onClose
            // after HSConst.delayTime.
            client.close();
        }
        String handshake = null;
        // Up to 200 rounds with a 50 ms poll each; page.replies runs any service the trigger
        // started.
        for (int i = 0; i < 200 && handshake == null; i++) {
            trigger.run();
            page.replies();
            handshake = server.handshakes.poll(50, MILLISECONDS);
        }
        return handshake;
    }

    @Test
    public void reconnectsAfterCloseOnRestartAndOnConnectivityChange() throws Exception {
        // With no trigger, the reconnect comes only from the client's own delayed close notice.
        assertEquals(HANDSHAKE, reconnectBy(() -> { }));
        // From here the closed client waits too long to ask itself: only the trigger reconnects.
        HSConst.delayTime = 60000;
        // The full lifecycle goes through a restart, so the activity starts the service again.
        assertEquals(HANDSHAKE, reconnectBy(() -> page.controller.pause().stop().restart().start().resume()));
        // A connectivity change with the network still up makes the app connect again.
        assertEquals(HANDSHAKE, reconnectBy(() -> page.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))));
    }

    @Test
    public void stopWebsocketStopsTheServiceForGood() throws Exception {
        page.exec("stopWebsocket", "[]");
        // Page.replies saw the recorded stop and destroyed the service.
        assertNull(page.service);
        // 300 ms is more than the 50 ms delay, so any close notice from the destroyed client would
        // have arrived by now.
        Thread.sleep(300);
        // A later connect request still starts no service and reaches no handshake.
        HSUtil.connectWebSocket(page.activity);
        page.replies();
        assertNull(page.service);
        assertTrue(server.handshakes.isEmpty());
    }

    @Test
    public void noNetworkStopsTheService() {
        ConnectivityManager connectivity = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the broadcast that follows must stop the
        // service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        page.replies();
        assertNull(page.service);
    }
}
