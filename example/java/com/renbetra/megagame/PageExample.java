package com.renbetra.megagame;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's example: launches MainActivity with a Google account on the device, then plays the web page's part.
 * It sends WEB_VIEW_LOADED, then each line "TYPE payload" of the page file (-Dpage=FILE, else example/page.txt),
 * and prints each message that the app sends to the page, what RETURN_* calls return, and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class PageExample {

    @Test
    public void play() throws Exception {
        // Sends the app's Log output to the console, mixed in with the page's exchange.
        ShadowLog.stream = System.out;
        // The account must be on the device before the activity is built. Without it, the app
        // opens its sign-in screen instead of connecting.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("player@example.com", "com.google"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("app loaded " + shadowOf(webView).getLastLoadedUrl());

        play(activity, webView, "WEB_VIEW_LOADED");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "example/page.txt")))) {
            // Blank lines and lines starting with # are skipped, so the page file can hold
            // comments.
            if (!line.isBlank() && !line.startsWith("#")) {
                play(activity, webView, line);
            }
        }
    }

    private static void play(MainActivity activity, WebView webView, String line) throws Exception {
        // With a limit of 2, the payload keeps its own spaces. A line with no space sends an empty
        // payload.
        String[] typeAndPayload = line.split(" ", 2);
        System.out.println("page> " + line);
        String result = WebPage.send(webView, typeAndPayload[0], typeAndPayload.length > 1 ? typeAndPayload[1] : "");
        if (result != null) {
            System.out.println(typeAndPayload[0] + " returned:\n" + result);
        }
        for (String message : WebPage.messages) {
            System.out.println("app> " + message);
        }
        // The list is static and shared, so it is cleared to print each message only under the
        // line that caused it.
        WebPage.messages.clear();
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity consumes each started intent, so every screen is printed once.
        for (Intent screen; (screen = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("screen opened: " + screen.getAction());
        }
    }
}
