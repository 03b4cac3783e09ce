/*
 * Tests what launching MainActivity through Page sets up. The first test checks that the remote
 * page is loaded, that the HSUtil plugin is registered and may use the bridge, and that a receiver
 * for HSUtil.BROADCAST_CONNECT_WEBSOCKET is registered. The second checks that CrashHandler
 * becomes the default handler, shows the error_exit text and still passes each throwable on to the
 * handler that was set before launch.
 */
package com.lanvaro.intelligence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanvaro.intelligence.plugin.HSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsThePageWithThePluginAndTheReceiver() throws Exception {
        // Page runs MainActivity's setup, so the load, the plugin and the receiver registration
        // have all happened before the asserts.
        Page page = new Page();
        assertEquals("https://cloudview.example/", ((WebView) page.webView.getView()).getUrl());
        assertTrue(page.webView.getPluginManager().getPlugin("HSUtil") instanceof HSUtil);
        // The page is remote, so it reaches the plugins only through the whitelist's bridge access.
        assertTrue(page.webView.getPluginManager().shouldAllowBridgeAccess("https://cloudview.example/"));
        assertTrue(shadowOf(page.activity.getApplication())
                .hasReceiverForIntent(new Intent(HSUtil.BROADCAST_CONNECT_WEBSOCKET)));
    }

    @Test
    public void crashShowsErrorExitAndReachesThePreviousHandler() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // This handler is set before Page so that CrashHandler.init records it as the one to hand
        // on to; the one-slot array lets the lambda store into an effectively final local.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        new Page();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);

        RuntimeException crash = new RuntimeException("crash");
        // The call runs on the test thread and blocks for TOAST_TIME before handing on, which
        // gives the daemon toast thread time to post its toast before the text is read.
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);
        assertEquals("Sorry, the app has stopped because of an error.", ShadowToast.getTextOfLatestToast());
    }
}
