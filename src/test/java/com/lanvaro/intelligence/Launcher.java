package com.lanvaro.intelligence;

import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric as Android would, then reads standard input as
 * the page and the device. A line "ACTION JSON-ARGS" calls HSUtil as the page's cordova.exec does,
 * "tap ID" taps a notification, and an empty line shows what arrived since the last line. Each
 * reply queued for the page and each notification posted is printed. It ends at the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Running through JUnitCore gives the session Robolectric's Android environment. The whole
        // session is the run test.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the launcher ends the JVM itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        System.out.println("loaded " + ((WebView) page.webView.getView()).getUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // The line splits at the first space only, so the JSON arguments may contain spaces.
            String[] words = line.trim().split(" ", 2);
            String replies;
            try {
                if (words[0].isEmpty()) {
                    replies = page.replies();
                } else if (words[0].equals("tap")) {
                    // "tap" without a number, or with a non-number, throws. The catch below
                    // reports it and reading goes on.
                    replies = page.tap(Integer.parseInt(words[1].trim()));
                } else {
                    // An action with no arguments gets an empty argument list.
                    replies = page.exec(words[0], words.length > 1 ? words[1] : "[]");
                }
            } catch (RuntimeException e) {
                replies = "";
                System.out.println("cannot do \"" + line + "\": " + e);
            }
            if (!replies.isEmpty()) {
                System.out.println("page: " + replies);
            }
            // Notifications are checked after every line, including a failed or empty one.
            System.out.print(page.newNotifications());
        }
    }
}
