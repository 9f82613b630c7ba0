/*
 * Drives MainActivity through AppHarness's launch, send and screen helpers. The tests check what
 * it does at launch, on the page's WEB_VIEW_LOADED, on sign-in results and on stop, and what the
 * RETURN_* calls and back presses do. Each test launches afresh. Tests that need the player signed
 * in use launchSignedIn, which empties WebPage.messages, so their assertions see only messages
 * sent after it. Messages are compared as "TYPE payload" strings, with the payload already decoded
 * by WebPage.
 */
package com.renbetra.megagame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends AppHarness {
    /**
     * screen() fails the test unless the next started activity used this request code.
     */
    private static final int RC_SIGN_IN = 9001;

    @Test
    public void launchShowsLoadingAndLoadsTheGameInTheWebView() {
        launch();

        // The loading dialog is expected to be the latest dialog right after launch, before the
        // page reports WEB_VIEW_LOADED.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading", shadowOf(loading).getTitle());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("nativeApp"));
        // Exact equality, so a non-debuggable launch adds no cacheBreaker parameter.
        assertEquals("https://www.game-site.example/index.html?androidVersion=1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void debuggableAppBreaksTheCache() {
        // Sets FLAG_DEBUGGABLE on the package info Robolectric serves, before launch so the new
        // activity sees it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.renbetra.megagame").applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();

        // The cacheBreaker is a fraction such as cacheBreaker=0.4821; the match fails if it is
        // missing or shaped otherwise.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(".*androidVersion=1&cacheBreaker=0\\.\\d+"));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }

    @Test
    public void pageLoadedHidesLoadingAndSendsTheQueuedMessagesInOrder() throws Exception {
        addGoogleAccount(PLAYER);
        launch();
        // Nothing reaches the page before it reports itself loaded, so the three messages below
        // were held until WEB_VIEW_LOADED.
        assertTrue(WebPage.messages.isEmpty());

        send("WEB_VIEW_LOADED", "");

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Order matters: the CONNECTING notice, then the profile log with its null fields, then
        // CONNECTED with the account name.
        assertEquals(Arrays.asList("CONNECTION_FAILURE CONNECTING",
                "ALWAYS_LOG G+ id=" + PLAYER + " CurrentLocation=null Language=null Organizations=null AgeRange=null",
                "CONNECTED " + PLAYER), WebPage.messages);
    }

    @Test
    public void withoutAccountTheSignInScreenOpensAndItsResultIsHandled() throws Exception {
        launch();
        send("WEB_VIEW_LOADED", "");
        // With no Google account on the device, the page load opens the sign-in screen.
        Intent signIn = screen(RC_SIGN_IN);

        // A cancelled sign-in gives exactly this CONNECTION_FAILURE payload.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("{response:0,isGooglePlayServicesAvailable:0}", last("CONNECTION_FAILURE"));

        send("SIGN_IN", "");
        signIn = screen(RC_SIGN_IN);
        // The account is added before the OK result so that the reconnect following it finds the
        // account.
        addGoogleAccount(PLAYER);
        ok(signIn, new Intent());
        assertEquals("CONNECTED " + PLAYER, WebPage.messages.get(WebPage.messages.size() - 1));

        // A failure with code 7 reaches the page as the bare code.
        activity.onConnectionFailed(new ConnectionResult(7, null));
        assertEquals("7", last("CONNECTION_FAILURE"));
    }

    @Test
    public void pageAsksToSignInAgain() throws Exception {
        launchSignedIn();

        send("SIGN_IN", "");
        // dropProfiles hides the ALWAYS_LOG lines. SIGN_IN shows a full CONNECTING-then-CONNECTED
        // cycle, while a different-account sign-in shows only CONNECTED.
        assertEquals(Arrays.asList("CONNECTION_FAILURE CONNECTING", "CONNECTED " + PLAYER), dropProfiles());

        send("SIGN_IN_WITH_DIFFERENT_ACCOUNT", "");
        assertEquals(Arrays.asList("CONNECTED " + PLAYER), dropProfiles());
    }

    /**
     * Removes ALWAYS_LOG lines and returns a copy of the rest, then clears the list so the next
     * call sees only new messages. Without the copy, the clear would also empty the returned list.
     */
    private static List<String> dropProfiles() {
        WebPage.messages.removeIf(message -> message.startsWith("ALWAYS_LOG "));
        List<String> messages = List.copyOf(WebPage.messages);
        WebPage.messages.clear();
        return messages;
    }

    @Test
    public void screenStaysOnWhileStartedAndStopDisconnects() throws Exception {
        launchSignedIn();
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking gives the flag itself when it is set, and 0 when it is not.
        assertEquals(keepScreenOn, activity.getWindow().getAttributes().flags & keepScreenOn);

        controller.pause().stop();

        // Stopping tells the page DISCONNECTED and clears the keep-screen-on flag.
        assertEquals("DISCONNECTED", last("CONNECTION_FAILURE"));
        assertEquals(0, activity.getWindow().getAttributes().flags & keepScreenOn);
    }

    @Test
    public void logsAreTheVersionAndTheLast100NewestFirst() throws Exception {
        launchSignedIn();
        // The 100 calls push the log well past the number of entries kept.
        for (int i = 0; i < 100; i++) {
            send("SIGN_IN", "");
        }

        String[] lines = send("RETURN_NATIVE_APP_LOGS", "").split("\n");

        assertEquals("versionCode=1 versionName=1.0", lines[0]);
        // 101 is the version line plus the 100 newest entries. Newest first means lines[1] is this
        // RETURN_NATIVE_APP_LOGS call and lines[2] is the CONNECTED sent by the last SIGN_IN.
        assertEquals(101, lines.length);
        assertTrue(lines[1].endsWith(": gotMessage type=RETURN_NATIVE_APP_LOGS"));
        assertTrue(lines[2].contains(": sendMessage: type=CONNECTED"));
    }

    @Test
    public void printscreenIsABase64Jpeg() throws Exception {
        launchSignedIn();

        // The MIME decoder tolerates line breaks in the Base64 text; a JPEG starts with the bytes
        // FF D8.
        byte[] jpeg = Base64.getMimeDecoder().decode(send("RETURN_BASE64_PRINTSCREEN", ""));

        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() throws Exception {
        launchSignedIn();
        // With history to go back to, back goes back once in the WebView and the activity stays;
        // without it, back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
