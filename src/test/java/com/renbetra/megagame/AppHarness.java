package com.renbetra.megagame;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Runs MainActivity under Robolectric as Android does, and plays its web page through WebPage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public abstract class AppHarness {
    static final String PLAYER = "player@example.com";
    /** What Android's own default handler, which ends the process, got; MainActivity's handler passes on to it. */
    static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    static {
        // Installed before any MainActivity launches. Its handler then finds this one as the
        // handler to pass on to, and crashes are recorded here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Before
    public void clearPage() {
        // messages is static, so without clearing it one test's messages would show up in the
        // next.
        WebPage.messages.clear();
    }

    /**
     * Must run before launch for the app to find the player at startup. A test may add the account
     * later to answer the sign-in screen.
     */
    static void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    void launch() {
        // setup() takes the activity through create, start and resume. idle() then runs the work
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        idle();
    }

    /** Launches the app with the player's account on the device and loads the page. */
    void launchSignedIn() throws Exception {
        addGoogleAccount(PLAYER);
        launch();
        // The app sends its queued messages only once the page announces WEB_VIEW_LOADED.
        send("WEB_VIEW_LOADED", "");
        // Drops the connection messages, so tests see only what their own actions cause.
        WebPage.messages.clear();
    }

    String send(String type, String payload) throws Exception {
        return WebPage.send(webView, type, payload);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payload of the last message of that type that the page got, or null. */
    static String last(String type) {
        String payload = null;
        for (String message : WebPage.messages) {
            // Matching on the type plus a space keeps "CONNECTION" from matching
            // "CONNECTION_FAILURE ...". Later matches overwrite earlier ones, so the last one
            // wins.
            if (message.startsWith(type + " ")) {
                payload = message.substring(type.length() + 1);
            }
        }
        return payload;
    }

    static JSONObject lastJson(String type) throws Exception {
        // Throws when no message of that type arrived, since last returns null.
        return new JSONObject(last(type));
    }

    /** The screen that the app opened last, checked to be opened for that request. */
    Intent screen(int requestCode) {
        // This consumes the started screen, so a second call checks the next one. It throws if no
        // screen was started.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** The player leaves that screen with OK and that data. */
    void ok(Intent screen, Intent data) {
        // Runs what the app's result handling posted before the test checks its effects.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, data);
        idle();
    }
}
