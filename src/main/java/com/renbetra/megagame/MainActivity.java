/*
 * Hosts a full-screen WebView game page and connects it to Google Play Games turn-based and
 * real-time multiplayer through a JavaScript bridge. The page calls gotMessage with a type name
 * and a payload. Most types are posted to the main thread and dispatched by processGotMessage,
 * which starts sign-in, the opponent picker, auto-matching, turn-based operations or real-time
 * sends. Play Games callbacks and activity results build JSON and pass it to sendMessage, which
 * calls the page's own sendMessage function, or queues the message until the page reports
 * WEB_VIEW_LOADED. Shared state includes the API client, the current room, a cache of turn-based
 * matches by id, and the last opponent Config, which the picker's result reads back later. A
 * static 100-slot ring buffer of log lines is attached to crash reports posted by a chained
 * uncaught-exception handler.
 */
package com.renbetra.megagame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the connection, match-update, invitation, room-status, room-update and real-time
 * message listener, so every Play Games callback arrives here and shares the fields at the end of
 * the class.
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnTurnBasedMatchUpdateReceivedListener,
        OnInvitationReceivedListener, RealTimeMessageReceivedListener,
        RoomStatusUpdateListener, RoomUpdateListener {

    /**
     * Page address without its version; the first call to isDebug appends the version code, plus a
     * random cacheBreaker parameter in debuggable builds, so onCreate must call isDebug before
     * loadUrl.
     */
    private String webURL = "https://www.game-site.example/index.html?androidVersion=";

    /**
     * Most recent loading dialog; showLoading replaces it with a new dialog on every call, so
     * hideLoading reaches only the latest one.
     */
    private ProgressDialog progress;
    /**
     * Boxed so that null means not computed yet; isDebug fills it on its first call for this
     * activity instance.
     */
    private Boolean cacheIsDebug;
    /**
     * Last opponent settings from the page, set by SELECT_OPPONENTS_INTENT or AUTO_MATCH and read
     * again in handleActivityResult for RC_SELECT_PLAYERS; null until one of those messages has
     * arrived.
     */
    private Config config;

    /**
     * Computes the debuggable flag once per activity instance and caches it, and as side effects
     * completes webURL and the static versionCodeAndName. If the package lookup fails, the result
     * falls back to true and the URL gets no version appended.
     */
    private boolean isDebug() {
        boolean isDebug;
        if (cacheIsDebug != null) {
            isDebug = cacheIsDebug;
        } else {
            // Fallback used when package info cannot be read.
            isDebug = true;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Bitwise test of the debuggable bit in the application flags; any nonzero result
                // means debuggable.
                isDebug = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
                int versionCode = packageInfo.versionCode;
                webURL += versionCode;
                if (isDebug) {
                    // A new random number on each launch makes the URL differ every time, so the
                    // WebView cannot serve a cached copy of the page.
                    webURL += "&cacheBreaker=" + new Random().nextDouble();
                }
                // Stored statically so getLogs, which also runs from the crash handler, can put
                // the version at the top of every report.
                versionCodeAndName = "versionCode=" + versionCode + " versionName=" + packageInfo.versionName;
            } catch (NameNotFoundException e) {
                log("Exception while calculating isDebug=" + getStackTraceAsString(e));
            }
            cacheIsDebug = isDebug;
        }
        return isDebug;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate; the isDebug call here also completes webURL, which loadUrl
        // at the end of this method needs.
        log("onCreate: with savedInstanceState: " + (savedInstanceState != null));
        log("isDebug=" + isDebug());

        super.onCreate(savedInstanceState);
        // Client for the Plus and Games APIs using the default account; connecting is deferred to
        // onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).useDefaultAccount()
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        // The dialog stays up until the page sends WEB_VIEW_LOADED, whose handler calls
        // hideLoading.
        showLoading();
        setContentView(R.layout.activity_fullscreen);

        webView = findViewById(R.id.webview);
        // Reset on every onCreate so messages produced before the new page reports loaded are
        // queued instead of sent to a page that has not registered its handler.
        isWebViewLoaded = false;
        // Queued messages from a previous page instance are dropped together, keeping the two
        // parallel lists the same length.
        waitingMessagesTypes.clear();
        waitingMessagesPayloads.clear();
        setupWebView();
        webView.loadUrl(webURL);
    }

    /**
     * Each call builds a new dialog and stores it in progress; createRealTimeRoom calls this again
     * while a room is being created.
     */
    private void showLoading() {
        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.show();
    }

    /**
     * Any exception from dismiss is logged and swallowed, so page-load and room-creation handling
     * carry on.
     */
    private void hideLoading() {
        try {
            progress.dismiss();
        } catch (Exception e) {
            log ("Exception while dismissing the loading message:" + getStackTraceAsString(e));
        }
    }

    /**
     * Renders the full stack trace, causes included, into one string for logs and crash reports.
     */
    private static String getStackTraceAsString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Chains a new handler in front of whatever default handler already exists: it posts the crash
     * report first and then passes the throwable on, so the platform's normal crash handling still
     * runs. Called once from a static initializer when the class loads.
     */
    private static void setDefaultUncaughtExceptionHandler() {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                emailException(e);
                // With no previous handler, the crash report is the only handling the throwable
                // gets.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });

    }

    /**
     * Logging the trace first puts it into the ring buffer, so it also appears in the log section
     * of the report.
     */
    private static void emailException(Throwable e) {
        String stackTraceAsString = getStackTraceAsString(e);
        log("emailing exception in a new thread=" + stackTraceAsString);
        emailTraces(stackTraceAsString);
    }

    /**
     * Posts the given text plus the getLogs output as a URL-encoded form on a background thread,
     * then waits at most three seconds for that thread. The wait gives the request time to go out
     * before a crashing process reaches the default handler; on timeout the caller continues while
     * the thread keeps running.
     */
    private static void emailTraces(final String stackTraceAsString) {

        Thread thread = new Thread(new Runnable() {
            public void run() {

                // Network I/O stays off the calling thread, which can be the main thread.
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        "https://crash-mailer.example/");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("password", "PASSWORD_PLACEHOLDER"));
                nameValuePairs.add(new BasicNameValuePair("to",
                        "crash-reports@mailer.example"));
                // Field e carries the text, three newlines, then the version line and recent log
                // lines from getLogs.
                nameValuePairs.add(new BasicNameValuePair("e",
                        stackTraceAsString + "\n\n\n" + getLogs()));

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
                    String responseText = EntityUtils.toString(response.getEntity());
                    log("send exception email response: " + responseText);

                } catch (Exception e) {
                    log("Exception while sending exception email=" + getStackTraceAsString(e));
                }
            }
        });
        thread.start();


        try {
            // Join capped at 3000 ms; an interrupt ends the wait early and is ignored.
            thread.join(3000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Writes to logcat and into a 100-slot ring buffer with the time since class load.
     * Synchronized because callers include the JavaScript bridge thread, the main thread and the
     * report thread. Example: after 105 calls lastLogIndex is 5, and slots 0 to 4 hold calls 101
     * to 105 while slots 5 to 99 hold calls 6 to 100.
     */
    private static synchronized void log(String str) {
        Log.d("MainActivity", str);

        last100Logs[lastLogIndex] = str;
        // Milliseconds measured from startTime, which is set when the class loads.
        last100LogTimes[lastLogIndex] = System.currentTimeMillis() - startTime;
        // Modulo wraps the index back to 0, so the oldest entry is overwritten next.
        lastLogIndex = (lastLogIndex + 1) % last100Logs.length;

    }

    /**
     * Walks the ring buffer newest first, starting one slot before lastLogIndex and adding the
     * length whenever the index drops below zero. Example: with lastLogIndex 2 it reads slots 1,
     * 0, 99, 98 and so on down to slot 2. Null slots are skipped, so with fewer than 100 log calls
     * the report has fewer lines.
     */
    private static String getLogs() {
        StringBuilder res = new StringBuilder();
        res.append(versionCodeAndName).append('\n');

        for (int i=0; i<last100Logs.length; i++) {
            int index = lastLogIndex - 1 - i;
            if (index < 0) {
                index += last100Logs.length;
            }

            if (last100Logs[index] != null) {
                res.append("Time ").append(last100LogTimes[index]).
                        append(": ").append(last100Logs[index]).append("\n");
            }
        }

        return res.toString();
    }

    /**
     * Configures a page that neither scrolls nor zooms and fits its wide viewport to the screen,
     * enables storage and remote inspection, clears caches in debuggable builds, reports load
     * errors, and exposes the bridge object to page script.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        enableWebViewLocalStorage();
        enableWebViewDebugInspect();

        // Runs after enableWebViewLocalStorage, so in debuggable builds the LOAD_NO_CACHE mode
        // here overrides the LOAD_DEFAULT set there, and old history, form data and cached files
        // are dropped.
        if (isDebug()) {
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // Only load errors are overridden; all other navigation behaviour stays the WebViewClient
        // default.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                log ("webView error!" +
                        " errorCode=" + errorCode
                        + " description=" + description
                        + " failingUrl=" + failingUrl
                        );
                // The report text is fixed; the error details reach the report through the log
                // call just before, which puts them in the ring buffer.
                emailTraces("Received webView error!");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        // Page script reaches the bridge as nativeApp; only methods annotated JavascriptInterface,
        // here gotMessage, are callable from it.
        webView.addJavascriptInterface(new DemoJavaScriptInterface(),
                "nativeApp");
    }

    ////// Android Events ///////////////////////////////////////////////////

    @Override
    protected void onStart() {
        // The screen stays on while the activity is visible, and every start reconnects the
        // client.
        super.onStart();
        keepScreenOn();
        log("onStart: Connecting to Google APIs");
        connect();
    }

    @Override
    protected void onStop() {
        // Reverses onStart: clears the keep-screen-on flag, leaves any real-time room, tells the
        // page it is disconnected and disconnects the client.
        super.onStop();
        stopKeepingScreenOn();

        // Leaving goes through the client, so it must happen before disconnect below.
        leaveRoom("onStop");
        log("onStop: Disconnecting from Google APIs");
        // The page receives DISCONNECTED under the CONNECTION_FAILURE type.
        sendMessage(SendType.CONNECTION_FAILURE, "DISCONNECTED");
        mGoogleApiClient.disconnect();
    }

    ////// Messager /////////////////////////////////////////////

    private final class DemoJavaScriptInterface {

        /**
         * Called from page script on a WebView thread rather than the main thread. The two RETURN
         * types are answered synchronously with a string; every other type returns null and is
         * posted to the main thread through mHandler, so Play Games and view calls run there, in
         * the order the page sent them. An unknown type name makes valueOf throw
         * IllegalArgumentException.
         */
        @JavascriptInterface
        public String gotMessage(final String type, final String payload) {

            final GotType gotType = GotType.valueOf(type);

            // Real-time sends come often, so they are logged only while shouldRealTimeLog still
            // has budget.
            if (gotType != GotType.REAL_TIME_SEND_MESSAGE || shouldRealTimeLog()) {
                log("gotMessage type=" + type);
            }
            String res = null;

            if (gotType == GotType.RETURN_NATIVE_APP_LOGS) {
                res =  getLogs();

            } else if (gotType == GotType.RETURN_BASE64_PRINTSCREEN) {
                res =  getBase64Printscreen();
            }
            else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions from the posted work go to handleException instead of
                            // propagating on the main thread.
                            processGotMessage(gotType, payload);
                        } catch (Exception e) {
                            handleException(e);
                        }
                    }
                });
            }
            return res;
        }

    }

    /**
     * Turns on DOM storage, the application cache, file access and databases under the app's data
     * directory, so page state such as stored match parameters can outlast the activity. The
     * explicit database path is set only below KitKat.
     */
    private void enableWebViewLocalStorage() {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT );
    }

    /**
     * Remote inspection is enabled for every build on API 19 and above; the static method does not
     * exist on earlier versions, hence the version check.
     */
    @SuppressLint("NewApi")
    private void enableWebViewDebugInspect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Delivers a message by loading a javascript: URL that calls the page's sendMessage with the
     * type name and the base64 payload, so quotes in the payload cannot end the string literals.
     * Before the page has loaded, the type and payload go into two parallel lists at the same
     * index and are flushed in order later. Frequent received real-time messages are logged only
     * while shouldRealTimeLog has budget.
     */
    private void sendMessage(SendType type, String payload) {
        if (type != SendType.REAL_TIME_MESSAGE_RECEIVED || shouldRealTimeLog()) {
            log( "sendMessage: type=" + type + ", payload=" + payload + ", isWebViewLoaded=" + isWebViewLoaded);
        }
        if (isWebViewLoaded) {
            webView.loadUrl("javascript:sendMessage('" + type.name() + "','" + base64encode(payload) + "')");
        } else {
            // The two lists must grow together; the flush in processGotMessage pairs them by
            // index.
            waitingMessagesTypes.add(type);
            waitingMessagesPayloads.add(payload);
        }
    }

    /**
     * UTF-8 bytes, then base64 with the DEFAULT flags.
     */
    private String base64encode(String payload) {
        return Base64.encodeToString(stringToBytes(payload), Base64.DEFAULT);
    }

    /**
     * UTF-8 support is required on every Java platform, so the checked exception is wrapped as
     * unchecked.
     */
    private byte[] stringToBytes (String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same UTF-8 reasoning as stringToBytes, in the decoding direction.
     */
    private String bytesToString (byte [] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Captures the whole window through the root view's drawing cache, compresses it as JPEG at
     * quality 100 and returns it as base64; the string is handed straight back to page script by
     * gotMessage.
     */
    private String getBase64Printscreen() {
        View rootView = webView.getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitMap = rootView.getDrawingCache();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitMap.compress(CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Sorts failures into two kinds: an IllegalStateException whose message contains the
     * client-not-connected text makes the page show a connection failure with an empty payload;
     * any other exception is sent as a crash report and not rethrown.
     */
    private void handleException(Exception e) {
        if ((e instanceof IllegalStateException) && e.getMessage().contains("GoogleApiClient must be connected")) {
            log("GoogleApiClient must be connected");
            sendMessage(SendType.CONNECTION_FAILURE, "");
        } else {
            emailException(e);
        }
    }

    /**
     * Main-thread dispatcher for page requests. JSON payloads are parsed into Config, MakeMove or
     * FinishMatch, and malformed ones throw JSONException up to handleException. Outcomes reach
     * the page later through activity results and Play Games callbacks, never as return values.
     */
    private void processGotMessage(GotType type, String payload) throws JSONException {

        if (type != GotType.REAL_TIME_SEND_MESSAGE || shouldRealTimeLog()) {
            log("Got message type=" + type + " payload=" + payload);
        }

        switch (type) {
            // The page is ready: dismiss the dialog and flush the queue in order. isWebViewLoaded
            // is set before the loop so each sendMessage call delivers directly instead of
            // appending to the lists being read.
            case WEB_VIEW_LOADED:
                hideLoading();
                isWebViewLoaded = true;
                for (int i = 0; i < waitingMessagesTypes.size(); i++) {
                    sendMessage(waitingMessagesTypes.get(i), waitingMessagesPayloads.get(i));
                }
                waitingMessagesTypes.clear();
                waitingMessagesPayloads.clear();
                break;

            // connect also sends the signed-in state at once if the client is already connected.
            case SIGN_IN:
                connect();
                break;

            // Drops the stored default account and reconnects; the outcome arrives through the
            // usual connection callbacks.
            case SIGN_IN_WITH_DIFFERENT_ACCOUNT:
                mGoogleApiClient.clearDefaultAccountAndReconnect();
                break;

            // Payload is the achievement id as a plain string.
            case UNLOCK_ACHIEVEMENT:
                Games.Achievements.unlock(mGoogleApiClient, payload);
                break;

            // Payload is a PlayType name. Both request codes end in handleBundle, which handles a
            // match or an invitation, whichever the returned bundle holds.
            case INBOX_INTENT:
                PlayType playType = PlayType.valueOf(payload);
                Intent inviteIntent;

                if (playType == PlayType.TURN_BASED) {
                    inviteIntent = Games.TurnBasedMultiplayer.getInboxIntent(mGoogleApiClient);
                } else {
                    inviteIntent = Games.Invitations.getInvitationInboxIntent(mGoogleApiClient);
                }
                startActivityForResult(inviteIntent,
                        playType == PlayType.TURN_BASED ? RC_TURN_BASED_LOOK_AT_MATCHES : RC_REAL_TIME_INVITATION_INBOX);
                break;

            case SELECT_OPPONENTS_INTENT:
                // Stored so the RC_SELECT_PLAYERS result can read its play type and game id; the
                // picker itself only receives the opponent range and the auto-match flag.
                config = new Config(payload);

                startActivityForResult(config.playType == PlayType.TURN_BASED ?
                                Games.TurnBasedMultiplayer.getSelectOpponentsIntent(
                                        mGoogleApiClient, config.minOpponents, config.maxOpponents,
                                        config.allowAutoMatch)
                                : Games.RealTimeMultiplayer.getSelectOpponentsIntent(
                                mGoogleApiClient, config.minOpponents, config.maxOpponents,
                                config.allowAutoMatch),
                        RC_SELECT_PLAYERS);

                break;

            // All four require a matchId in the JSON payload and share the cache lookup in
            // turnBasedOperation.
            case TURN_BASED_MAKE_MOVE:
            case TURN_BASED_FINISH_MATCH:
            case TURN_BASED_REMATCH:
            case TURN_BASED_CANCEL:
                turnBasedOperation(type, payload);
                break;

            case REAL_TIME_CANCEL:
                leaveRoom("REAL_TIME_CANCEL");
                break;

            // Payload starts with R for a reliable message; any other first character means
            // unreliable.
            case REAL_TIME_SEND_MESSAGE:
                sendRealTimeMessage(payload);
                break;

            case AUTO_MATCH:
                // Skips the picker and requests random opponents only, using the same Config
                // fields; the final argument 0 sets no exclusive bit mask.
                config = new Config(payload);

                Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                        config.minOpponents, config.maxOpponents, 0);

                if (config.playType == PlayType.TURN_BASED) {
                    TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
                            .setAutoMatchCriteria(autoMatchCriteria)
                            .setVariant(config.gameId)
                            .build();
                    // The game id becomes the match variant, which loadMatch sends back to the
                    // page as gameId.
                    createMatch(tbmc);
                } else {
                    RoomConfig rtmConfig = RoomConfig.builder(MainActivity.this)
                            .setMessageReceivedListener(MainActivity.this)
                            .setRoomStatusUpdateListener(MainActivity.this)
                            .setAutoMatchCriteria(autoMatchCriteria)
                            .setVariant(config.gameId)
                            .build();
                    createRealTimeRoom(rtmConfig);
                }
                break;

            // Reached only by a GotType value with no case here; the two RETURN types never arrive
            // since gotMessage answers them directly.
            default:
                throw new RuntimeException("Forgot type=" + type);
        }
    }

    /**
     * Logs a callback result's class, status and the Games text for its status code; every Play
     * Games callback in this class uses it.
     */
    private void logResult(Result result) {
        log("logResult: class=" + result.getClass() + " status=" + result.getStatus() + ", as GamesStatusString=" +
                GamesStatusCodes.getStatusString(result.getStatus().getStatusCode()));
    }

    ////// GUI ////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // Back steps through page history first and leaves the activity only when there is none.
        log("onBackPressed");
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    ////// GoogleApiClient.ConnectionCallbacks ///////////////////////////////////////////////////

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Stops a second resolution from starting while one is showing; connect clears the flag,
        // and it runs again when the sign-in activity returns OK.
        if (mResolvingConnectionFailure) {
            log("onConnectionFailed: ignoring connection failure, already resolving.");
            return;

        } else {
            log("onConnectionFailed: attempting to resolve");
            // True only when a resolution activity was started; otherwise the page has already
            // been sent the error code.
            mResolvingConnectionFailure = resolveConnectionFailure(connectionResult, RC_SIGN_IN);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Listeners for invitations and turn-based match updates are registered on every
        // successful connection, before the page hears it is connected.
        log("onConnected: Connection successful, connectionHint is " + (connectionHint == null ? "" : "not ") + "null");

        Games.Invitations.registerInvitationListener(mGoogleApiClient, this);
        Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleApiClient, this);

        // Stored so sendConnectedAndConnectionHint can handle it once and clear it.
        this.connectionHint = connectionHint;
        sendConnectedAndConnectionHint();
    }

    /**
     * Sends nothing unless the client is connected, so the call from connect before connecting
     * completes is silent and onConnected sends it later. Profile details go out as an ALWAYS_LOG
     * message, then CONNECTED carries the display name, or the word you when no profile is
     * available, then any launch hint is handled once.
     */
    private void sendConnectedAndConnectionHint() {
        if (mGoogleApiClient.isConnected()) {
            String personName = "you";
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            if (currentPerson != null) {
                personName = currentPerson.getDisplayName();
                sendMessage(SendType.ALWAYS_LOG,
                                "G+ id=" + currentPerson.getId()
                                + " CurrentLocation=" + currentPerson.getCurrentLocation()
                                + " Language=" + currentPerson.getLanguage()
                                + " Organizations=" + currentPerson.getOrganizations()
                                + " AgeRange=" + currentPerson.getAgeRange()
                );
            }
            sendMessage(SendType.CONNECTED, personName);
            if (connectionHint != null) {
                log("onConnected: connection hint provided. Checking for real-time or turn-based invite.");
                handleBundle(connectionHint);
                // Cleared so a later connect does not replay the same invitation or match.
                connectionHint = null;
            }
        }
    }

    /**
     * Reads both possible extras from a Play Games bundle: a turn-based match is loaded for the
     * page, and a real-time invitation with an id is accepted into a room. If both are present
     * both are acted on.
     */
    private void handleBundle(Bundle bundle) {
        TurnBasedMatch tbm = bundle.getParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH);
        if (tbm != null) {
            loadMatch(tbm, false);
        }

        Invitation invitation = bundle.getParcelable(Multiplayer.EXTRA_INVITATION);
        if (invitation != null && invitation.getInvitationId() != null) {
            acceptInviteToRoom(invitation.getInvitationId());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        log("onConnectionSuspended(" + i + "); doing nothing");
    }

    /**
     * Clears the resolving flag so a later failure may start a new resolution, tells the page
     * connecting has begun, starts connecting, and sends the signed-in state right away if the
     * client is already connected.
     */
    private void connect() {
        mResolvingConnectionFailure = false;
        connectAndUpdateWebView();
        sendConnectedAndConnectionHint();
    }

    private void connectAndUpdateWebView() {
        // The page receives CONNECTING under the CONNECTION_FAILURE type.
        sendMessage(SendType.CONNECTION_FAILURE, "CONNECTING");
        mGoogleApiClient.connect();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        // Any exception from result handling, including from a disconnected client, goes to
        // handleException instead of escaping the callback.
        try {
            handleActivityResult(requestCode, responseCode, intent);
        }
        catch (Exception e) {
            handleException(e);
        }
    }

    private void handleActivityResult(int requestCode, int responseCode,
                                      Intent intent) {

        // The superclass call comes first; the long log line after it only names known request and
        // response codes and otherwise prints the number.
        super.onActivityResult(requestCode, responseCode, intent);

        log("onActivityResult"
                + " request=" + (requestCode == RC_SIGN_IN ? "SIGN_IN"
                : requestCode == RC_TURN_BASED_LOOK_AT_MATCHES ? "RC_TURN_BASED_LOOK_AT_MATCHES"
                : requestCode == RC_SELECT_PLAYERS ? "SELECT_PLAYERS"
                : requestCode == RC_REAL_TIME_INVITATION_INBOX ? "RC_REAL_TIME_INVITATION_INBOX"
                : requestCode == RC_REAL_TIME_WAITING_ROOM ? "RC_REAL_TIME_WAITING_ROOM"
                : (requestCode + ""))
                + " response=" + (responseCode == Activity.RESULT_OK ? "OK"
                : responseCode == Activity.RESULT_CANCELED ? "CANCELED"
                : responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM ? "LEFT_ROOM"
                : responseCode == GamesActivityResultCodes.RESULT_INVALID_ROOM ? "INVALID_ROOM"
                : responseCode + ""));

        // Every non-OK result stops here; only sign-in and waiting-room outcomes need any action.
        if (responseCode != Activity.RESULT_OK) {
            if (requestCode == RC_SIGN_IN) {
                // The page gets the sign-in response code together with the Play services
                // availability code in one payload.
                int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this);
                sendMessage(SendType.CONNECTION_FAILURE, "{response:" + responseCode + ",isGooglePlayServicesAvailable:" + errorCode + "}");
            }

            // Leaving or cancelling the waiting room abandons the room; other non-OK codes, such
            // as INVALID_ROOM, do not leave here.
            if ((requestCode == RC_REAL_TIME_WAITING_ROOM)
                    && (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM
                    || responseCode == Activity.RESULT_CANCELED)) {
                leaveRoom("Canceled_RC_REAL_TIME_WAITING_ROOM");
            }

            return;
        }

        switch (requestCode) {

            case RC_SIGN_IN:
                // The resolution succeeded, so connect again; this also clears
                // mResolvingConnectionFailure.
                connect();
                break;

            case RC_SELECT_PLAYERS:
                // The picker returns invited player ids and an optional auto-match range. Criteria
                // stay null when both counts are 0, meaning only the invited players take part.
                ArrayList<String> invitees;
                Bundle autoMatchCriteria = null;
                invitees = intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
                int minAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
                int maxAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

                if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
                    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                            minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                }

                // Depends on config having been set by SELECT_OPPONENTS_INTENT before the picker
                // opened.
                if (config.playType == PlayType.TURN_BASED) {
                    TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
                            .addInvitedPlayers(invitees)
                            .setAutoMatchCriteria(autoMatchCriteria)
                            .setVariant(config.gameId)
                            .build();
                    createMatch(tbmc);
                } else {
                    RoomConfig rtmConfig = RoomConfig.builder(this)
                            .addPlayersToInvite(invitees)
                            .setAutoMatchCriteria(autoMatchCriteria)
                            .setMessageReceivedListener(this)
                            .setRoomStatusUpdateListener(this)
                            .setVariant(config.gameId)
                            .build();
                    createRealTimeRoom(rtmConfig);
                }

                break;

            case RC_TURN_BASED_LOOK_AT_MATCHES:
                // The bundle holds whichever match the player picked in the inbox.
                handleBundle(intent.getExtras());
                break;

            case RC_REAL_TIME_INVITATION_INBOX:
                // The bundle holds the invitation the player accepted in the inbox.
                handleBundle(intent.getExtras());
                break;

            case RC_REAL_TIME_WAITING_ROOM:
                // The room callbacks start the game, so nothing else is needed here.
                log("Waiting room closed.");
                break;

            default:
                throw new RuntimeException("Illegal request in onActivityResult: request="  + requestCode);
        }
    }

    /**
     * Starts the resolution activity when the result has one and returns true; its outcome comes
     * back with the given request code. If the resolution intent cannot be sent, it connects again
     * and returns false. Without a resolution the page receives the bare error code.
     */
    private boolean resolveConnectionFailure(ConnectionResult result, int requestCode) {
        boolean resolving = false;
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, requestCode);
                resolving = true;
            } catch (SendIntentException e) {
                connectAndUpdateWebView();
            }
        } else {
            int errorCode = result.getErrorCode();
            sendMessage(SendType.CONNECTION_FAILURE, "" + errorCode);
        }
        return resolving;
    }

    /**
     * Needs a cached TurnBasedMatch for the payload's matchId. On a miss it loads the match,
     * caches it, and calls itself again with the same type and payload; caching before the retry
     * is what lets the second call find the match. A null match in the load result ends the chain
     * after logging the result.
     */
    private void turnBasedOperation(final GotType type, final String payload) throws JSONException {

        JSONObject jsObject = new JSONObject(payload);
        final String matchId = jsObject.getString("matchId");
        final TurnBasedMatch match = matchIdToTurnBasedMatch.get(matchId);

        if (match == null) {
            log("Loading matchId=" + matchId + "; it is missing probably because the activity was killed and we saved currentMatchParams in HTML5 local-storage.");
            Games.TurnBasedMultiplayer.loadMatch(mGoogleApiClient, matchId).
                    setResultCallback(new ResultCallback<LoadMatchResult>() {
                        @Override
                        public void onResult(LoadMatchResult result) {
                            logResult(result);
                            if (result.getMatch() != null) {
                                matchIdToTurnBasedMatch.put(matchId, result.getMatch());
                                try {
                                    turnBasedOperation(type, payload);
                                } catch (JSONException e) {
                                    // The payload already parsed before the load, so this wrap
                                    // only satisfies the checked exception inside the callback.
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    });
            return;

        }

        switch (type) {

            case TURN_BASED_MAKE_MOVE:
                // Sends the page's new state as UTF-8 bytes and passes the turn to the participant
                // at nextPlayerIndex, or to null for an unfilled auto-match slot.
                MakeMove makeMove = new MakeMove(jsObject);

                Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, matchId,
                        stringToBytes(makeMove.matchState), getNextParticipantId(match, makeMove.nextPlayerIndex)).
                        setResultCallback(new ResultCallback<UpdateMatchResult>() {
                            @Override
                            public void onResult(UpdateMatchResult result) {
                                logResult(result);
                            }
                        });
                break;

            case TURN_BASED_FINISH_MATCH:
                // FinishMatch reads the final state and one score per participant in participant
                // order.
                FinishMatch finishMatch = new FinishMatch(jsObject);
                finishMatch(match, finishMatch.matchState, finishMatch.endGameScores);
                break;

            case TURN_BASED_REMATCH:
                // Passing matchId lets the callback fall back to loading the rematch through the
                // original match when the result holds no match.
                Games.TurnBasedMultiplayer.rematch(mGoogleApiClient, matchId)
                        .setResultCallback(getInitiateMatchResultCallback(matchId));
                break;

            case TURN_BASED_CANCEL:
                Games.TurnBasedMultiplayer.cancelMatch(mGoogleApiClient, matchId)
                        .setResultCallback(new ResultCallback<CancelMatchResult>() {
                            @Override
                            public void onResult(CancelMatchResult result) {
                                logResult(result);
                            }
                        });
                break;

            default:
                throw new RuntimeException("Forgot type=" + type);
        }
    }

    /**
     * Index of the signed-in player's participant id in the match's participant id list, or -1 if
     * that id is not in it.
     */
    private int getMyPlayerIndex(TurnBasedMatch match) {
        String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        String myParticipantId = match.getParticipantId(playerId);
        ArrayList<String> participantIds = match.getParticipantIds();
        return participantIds.indexOf(myParticipantId);
    }

    /**
     * Maps a player index from the page to a participant id. Passing the turn to oneself throws.
     * An index past the joined participants stands for an unfilled auto-match slot and yields null
     * while open slots remain. Example: two participants and one open slot, index 1 gives the
     * second id and index 2 gives null; with no open slots index 2 throws.
     */
    private String getNextParticipantId(TurnBasedMatch match, int nextPlayerIndex) {
        int myPlayerIndex = getMyPlayerIndex(match);
        if (myPlayerIndex == nextPlayerIndex) {
            throw new RuntimeException("Illegal nextPlayerIndex=" + nextPlayerIndex + " myPlayerIndex=" + myPlayerIndex);
        }
        ArrayList<String> participantIds = match.getParticipantIds();

        String participantId;
        if (nextPlayerIndex < participantIds.size()) {
            participantId = participantIds.get(nextPlayerIndex);
        } else {
            // The next player is an auto-match slot that hasn't been filled yet,
            // so null is passed to takeTurn.
            if (match.getAvailableAutoMatchSlots() <= 0) {
                throw new RuntimeException("Illegal nextPlayerIndex=" + nextPlayerIndex + " participantIds=" + participantIds);
            }
            participantId = null;
        }
        return participantId;
    }

    /**
     * Placing is one plus the number of strictly greater scores, so equal scores share a place.
     * Example: scores 10, 7, 10 give placings 1, 3 and 1.
     */
    private int getPlacing(List<Integer> endGameScores, int score) {
        int placing = 1;
        for (int endGameScore : endGameScores) {
            if (endGameScore > score) {
                placing++;
            }
        }
        return placing;
    }

    /**
     * Builds one ParticipantResult per participant, pairing participants and scores by index, and
     * finishes the match with the final state. All equal scores make every result a tie; otherwise
     * the top score wins and the rest lose. Example: scores 5, 9, 9 give loss with placing 3, then
     * win with 1 twice. endGameScores needs at least one entry and one per participant or get
     * throws.
     */
    private void finishMatch (TurnBasedMatch match, String matchState, List<Integer> endGameScores) {
        ArrayList<String> participantIds = match.getParticipantIds();
        log("Calling finishMatch with endGameScores=" + endGameScores + " participantIds=" + participantIds);

        List<ParticipantResult> results = new ArrayList<ParticipantResult>();

        int minScore = endGameScores.get(0);
        int maxScore = endGameScores.get(0);
        for (int score : endGameScores) {
            minScore = Math.min(minScore, score);
            maxScore = Math.max(maxScore, score);
        }

        for (int i=0; i<participantIds.size(); i++) {
            String participantId = participantIds.get(i);
            int score = endGameScores.get(i);

            int placing = getPlacing(endGameScores, score);
            int resultType = (minScore == maxScore) ? ParticipantResult.MATCH_RESULT_TIE :
                             (score == maxScore) ? ParticipantResult.MATCH_RESULT_WIN :
                             ParticipantResult.MATCH_RESULT_LOSS;
            results.add(new ParticipantResult(participantId, resultType, placing));
        }

        Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, match.getMatchId(),
                stringToBytes(matchState), results).
                setResultCallback(new ResultCallback<UpdateMatchResult>() {
                    @Override
                    public void onResult(UpdateMatchResult result) {
                        logResult(result);
                    }
                });
    }

    /**
     * Finishes with no new data or results; loadMatch calls it when a completed match still
     * reports this player's turn, acknowledging an ending already recorded.
     */
    private void finishMatch (TurnBasedMatch match) {
        log("Calling finishMatch()");
        Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, match.getMatchId()).
                setResultCallback(new ResultCallback<UpdateMatchResult>() {
                    @Override
                    public void onResult(UpdateMatchResult result) {
                        logResult(result);
                    }
                });
    }

    /**
     * The callback receives no matchId, so a result without a match is only logged and no rematch
     * lookup happens.
     */
    private void createMatch (TurnBasedMatchConfig tbmc) {
        Games.TurnBasedMultiplayer.createMatch(mGoogleApiClient, tbmc).
                setResultCallback(getInitiateMatchResultCallback(null));
    }

    /**
     * Looks up the cached original match and loads its rematch by id, then hands it to loadMatch.
     * Stops with a log line when the original is not cached or has no rematch id yet.
     */
    private void loadRematch(String matchId) {
        TurnBasedMatch match = matchIdToTurnBasedMatch.get(matchId);
        if (match == null) {
            log("Missing matchId=" + matchId);
            return;
        }

        String rematchId = match.getRematchId();
        if (rematchId == null) {
            log("getRematchId is null for matchId=" + matchId);
            return;
        }

        log("Loading the rematch with rematchId=" + rematchId);
        Games.TurnBasedMultiplayer.loadMatch(mGoogleApiClient, rematchId).
                setResultCallback(new ResultCallback<LoadMatchResult>() {
                    @Override
                    public void onResult(LoadMatchResult result) {
                        logResult(result);
                        if (result.getMatch() != null) {
                            loadMatch(result.getMatch(), false);
                        } else {
                            log("Didn't find the rematch (the opponent probably still didn't make his first move).");
                        }
                    }
                });
    }

    /**
     * Shared by createMatch and rematch: a returned match goes to the page through loadMatch;
     * otherwise, when an original matchId was given, it tries loading that match's rematch
     * instead.
     */
    private ResultCallback<InitiateMatchResult> getInitiateMatchResultCallback (final String matchId) {
        return new ResultCallback<InitiateMatchResult>() {
            @Override
            public void onResult(InitiateMatchResult result) {
                logResult(result);
                TurnBasedMatch match = result.getMatch();
                if (match != null) {
                    loadMatch(match, false);
                } else {
                    log ("No match in the result, matchId=" + matchId);
                    if (matchId != null) {
                        loadRematch(matchId);
                    }
                }
            }
        };
    }

    /**
     * Translates the API's integer match status into the enum whose name goes to the page; an
     * unknown value throws, which stops loadMatch before anything is sent.
     */
    private MatchStatus getMatchStatus(int status) {
        MatchStatus matchStatus;
        switch (status) {
            case TurnBasedMatch.MATCH_STATUS_ACTIVE:
                matchStatus = MatchStatus.ACTIVE;
                break;
            case TurnBasedMatch.MATCH_STATUS_CANCELED:
                matchStatus = MatchStatus.CANCELED;
                break;
            case TurnBasedMatch.MATCH_STATUS_EXPIRED:
                matchStatus = MatchStatus.EXPIRED;
                break;
            case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
                matchStatus = MatchStatus.AUTO_MATCHING;
                break;
            case TurnBasedMatch.MATCH_STATUS_COMPLETE:
                matchStatus = MatchStatus.COMPLETE;
                break;
            default:
                throw new RuntimeException("Illegal status=" + status);
        }
        return matchStatus;
    }

    /**
     * Same translation for the turn status, with the same throw on an unknown value.
     */
    private TurnStatus getTurnStatus(int turnStatus) {
        TurnStatus status;
        switch (turnStatus) {
            case TurnBasedMatch.MATCH_TURN_STATUS_INVITED:
                status = TurnStatus.INVITED;
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:
                status = TurnStatus.THEIR_TURN;
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE:
                status = TurnStatus.COMPLETE;
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
                status = TurnStatus.MY_TURN;
                break;
            default:
                throw new RuntimeException("Illegal turnStatus=" + turnStatus);
        }
        return status;
    }

    /**
     * Only the display name and icon URL are sent; org.json drops a key whose value is null, so a
     * missing icon URL leaves that key out.
     */
    private JSONObject getParticipantJson(Participant participant) throws JSONException {
        JSONObject participantJson = new JSONObject();
        participantJson.put("displayName", participant.getDisplayName());
        participantJson.put("iconImageUrl", participant.getIconImageUrl());
        return participantJson;
    }

    private JSONArray getParticipantsJson(List<Participant> participantsArr) throws JSONException {
        JSONArray participantsJson = new JSONArray();

        for (Participant participant : participantsArr) {
            participantsJson.put(getParticipantJson(participant));
        }
        return participantsJson;
    }

    /**
     * Joins the strings without a separator; used only to build the random seed.
     */
    private String concatenateStrings(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String s : list) {
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Caches the match by id and sends the page one TURN_BASED_LOAD_MATCH object with ids,
     * statuses, the player's index, the player count and the saved state. numberOfPlayers counts
     * joined participants plus open auto-match slots, so two participants and one slot give 3.
     * isMatchUpdate is true for pushed updates and accepted invitations.
     */
    private void loadMatch (TurnBasedMatch match, boolean isMatchUpdate) {
        matchIdToTurnBasedMatch.put(match.getMatchId(), match);
        String data;
        MatchStatus status = getMatchStatus(match.getStatus());
        TurnStatus turnStatus = getTurnStatus(match.getTurnStatus());
        // A match with no data, such as a newly created one, sends an empty state string.
        if (match.getData() == null) {
            data = "";
        } else {
            data = bytesToString(match.getData());
        }

        JSONObject jsonObject = new JSONObject ();
        try {
            jsonObject.put("matchId", match.getMatchId());
            // Built only from match id, creation time and participant ids, which are shared match
            // data, so every participant's page receives the same seed string.
            jsonObject.put("randomSeed", match.getMatchId() +  match.getCreationTimestamp() + concatenateStrings(match.getParticipantIds()));
            jsonObject.put("isMatchUpdate", isMatchUpdate);
            jsonObject.put("rematchId", match.getRematchId());
            jsonObject.put("gameId", match.getVariant());
            jsonObject.put("myPlayerIndex", getMyPlayerIndex(match));
            jsonObject.put("numberOfPlayers", match.getParticipantIds().size() + match.getAvailableAutoMatchSlots());
            jsonObject.put("status", status.name());
            jsonObject.put("turnStatus", turnStatus.name());
            jsonObject.put("matchState", data);
            jsonObject.put("participants", getParticipantsJson(match.getParticipants()));

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // A completed match that still shows this player's turn is acknowledged with finishMatch
        // before the page is told about it.
        if (turnStatus == TurnStatus.MY_TURN && status == MatchStatus.COMPLETE) {
            finishMatch(match);
        }

        sendMessage(SendType.TURN_BASED_LOAD_MATCH, jsonObject.toString());
    }

    ////// Match and invitation listeners ///////////////////////////////////////

    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        log("onTurnBasedMatchReceived " + match.getMatchId());
        // Pushed updates are sent to the page with isMatchUpdate true.
        loadMatch(match, true);
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
        log("onTurnBasedMatchRemoved " + matchId);
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        // Real-time invitations go to handleRealTimeInvitation; every other type is handled as
        // turn-based.
        int invitationType = invitation.getInvitationType();
        String invitationId = invitation.getInvitationId();
        log("onInvitationReceived " + invitationId + " type=" + invitationType);
        if (invitationType == Invitation.INVITATION_TYPE_REAL_TIME) {
            handleRealTimeInvitation(invitation);
        }
        else {
            handleTurnBasedInvitation(invitation);
        }
    }

    /**
     * Accepts the invitation straight away and sends the resulting match to the page as an update.
     */
    private void handleTurnBasedInvitation(Invitation invitation) {
        String invitationId = invitation.getInvitationId();
        Games.TurnBasedMultiplayer.acceptInvitation(mGoogleApiClient, invitationId).
                setResultCallback(new ResultCallback<InitiateMatchResult>() {
                    @Override
                    public void onResult(InitiateMatchResult result) {
                        logResult(result);
                        TurnBasedMatch match = result.getMatch();
                        if (match != null) {
                            loadMatch(match, true);
                        }
                    }
                });
    }

    /**
     * When not in a room the invitation is joined at once; while in a room the page receives the
     * invitation's id, game id, inviter and participants instead, and the current room is left
     * alone.
     */
    private void handleRealTimeInvitation(Invitation invitation) {
        String invitationId = invitation.getInvitationId();
        if (room == null) {
            acceptInviteToRoom(invitationId);
        }
        else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("invitationId", invitationId);
                jsonObject.put("gameId", invitation.getVariant());
                jsonObject.put("inviter", getParticipantJson(invitation.getInviter()));
                jsonObject.put("participants", getParticipantsJson(invitation.getParticipants()));

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            sendMessage(SendType.REAL_TIME_INVITATION_RECEIVED, jsonObject.toString());
        }
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
        log("onInvitationRemoved " + invitationId);
    }

    ////// RealTime messages helper functions ///////////////////////////////////////

    private void createRealTimeRoom(RoomConfig rtmConfig) {
        // Any current room is left first, then creation starts; the loading dialog stays up until
        // onRoomCreated hides it.
        leaveRoom("createRealTimeRoom");
        Games.RealTimeMultiplayer.create(mGoogleApiClient, rtmConfig);
        showLoading();
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Joins with the same listeners used for created rooms; the outcome arrives in onJoinedRoom,
     * which stores the room.
     */
    private void acceptInviteToRoom(String invId) {
        log("Accepting invitation: " + invId);
        RoomConfig roomConfig = RoomConfig.builder(this)
                .setInvitationIdToAccept(invId)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this).build();
        Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfig);
    }

    // Show the waiting room UI to track the progress of other players as they enter the
    // room and get connected.
    private void showWaitingRoom() {
        // For simplicity, we require everyone to join the game before we start it
        // (this is signaled by Integer.MAX_VALUE).
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mGoogleApiClient,
                room, Integer.MAX_VALUE);

        // show waiting room UI
        startActivityForResult(i, RC_REAL_TIME_WAITING_ROOM);
    }

    /**
     * Sends the page REAL_TIME_NEW_MATCH with player indexes taken from participant ids sorted as
     * strings. Every device sorts the same ids the same way, so all agree on the order, and
     * onRealTimeMessageReceived uses the same sort for sender indexes. Participants are sorted by
     * the same key so the participants array lines up with those indexes.
     */
    private void startGame() {
        if (room != null) {

            ArrayList<String> participantIds = new ArrayList<String>(room.getParticipantIds());
            Collections.sort(participantIds);
            ArrayList<Participant> participants = new ArrayList<Participant>(room.getParticipants());
            Collections.sort(participants, new Comparator<Participant>() {
                @Override
                public int compare(Participant lhs, Participant rhs) {
                    return lhs.getParticipantId().compareTo(rhs.getParticipantId());
                }
            });
            // This player's participant id, looked up from the signed-in player id and then
            // located in the sorted list below.
            String myParticipantId = room.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleApiClient));

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("myPlayerIndex", participantIds.indexOf(myParticipantId));
                jsonObject.put("numberOfPlayers", participantIds.size());
                jsonObject.put("gameId", room.getVariant());
                jsonObject.put("participants", getParticipantsJson(participants));

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            sendMessage(SendType.REAL_TIME_NEW_MATCH, jsonObject.toString());
        }
    }

    /**
     * Strips the one-character reliability flag, checks the rest against the platform limit for
     * its kind, and sends it to everyone else in the room; with no room the message is dropped.
     * Example: R followed by a JSON text sends that JSON text reliably to each other participant.
     */
    private void sendRealTimeMessage(String move) {
        if (room != null) {
            // A leading 'R' marks a reliable message; the rest is the payload.
            boolean isReliable = (move.charAt(0) == 'R');
            byte[] msg = stringToBytes(move.substring(1));
            // The check uses >=, so a payload exactly at the maximum length is rejected too.
            if ((isReliable && msg.length >= Multiplayer.MAX_RELIABLE_MESSAGE_LEN)
                    || (!isReliable && msg.length >= Multiplayer.MAX_UNRELIABLE_MESSAGE_LEN)) {
                throw new RuntimeException("Sent a realtime message that was too big!");
            }

            ArrayList<String> participantIds = room.getParticipantIds();
            String myParticipantId = room.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleApiClient));
            if (shouldRealTimeLog()) {
                log("sendRealTimeMove: participantIds=" + participantIds + " myParticipantId=" + myParticipantId);
            }

            // Send to every other participant.
            if (!isReliable) {
                // Unreliable messages use the broadcast call; reliable ones are sent one
                // participant at a time below, skipping this player's own id.
                Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(mGoogleApiClient, msg, getRoomId());
            } else {
                for (String participantId : participantIds) {
                    if (!participantId.equals(myParticipantId)) {
                        // The null callback means delivery results for reliable messages are not
                        // tracked.
                        Games.RealTimeMultiplayer.sendReliableMessage(mGoogleApiClient, null, msg,
                                getRoomId(), participantId);
                    }
                }
            }
        }
    }

    /**
     * Budget shared by every call site of shouldRealTimeLog in this activity instance; one
     * outgoing real-time message can spend up to three units across gotMessage, processGotMessage
     * and sendRealTimeMessage.
     */
    int realTimeLogLimit = 10;

    /**
     * Returns true and spends one unit while budget remains, so only the first 10 calls return
     * true; after that it returns false for good.
     */
    public boolean shouldRealTimeLog() {
        boolean shouldLog;
        if (realTimeLogLimit <= 0) {
            shouldLog = false;
        }
        else {
            realTimeLogLimit--;
            shouldLog = true;
        }
        return shouldLog;
    }

    ////// GoogleApiClient.RealTimeMessageReceivedListener ///////////////////////////////////////

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) {
        // Messages that arrive with no current room are ignored. The sender becomes its index in
        // the sorted participant ids, the order startGame gave the page, and the page receives
        // index, comma, text. Example: sorted ids a, b, c and sender c give 2 followed by a comma
        // and the text.
        if (room == null) {
            return;
        }
        String msg = bytesToString(rtm.getMessageData());
        String sender = rtm.getSenderParticipantId();
        ArrayList<String> participantIds = new ArrayList<String>(room.getParticipantIds());
        Collections.sort(participantIds);
        int fromPlayerIndex = participantIds.indexOf(sender);

        sendMessage(SendType.REAL_TIME_MESSAGE_RECEIVED, fromPlayerIndex + "," + msg);
    }


    // This method is called when any player declines an invitation.
    @Override
    public void onPeerDeclined(Room room, List<String> participantIds) {
        // Any decline ends the room for this player rather than continuing with fewer players.
        leaveRoom("onPeerDeclined: " + getRoomDebugStr(room) + " participantIds=" + participantIds);
    }

    // This method is called when any player leaves the room.
    @Override
    public void onPeerLeft(Room room, List<String> peersWhoLeft) {
        // Any peer leaving ends the room for this player as well.
        leaveRoom("onPeerLeft: " + getRoomDebugStr(room) + " peersWhoLeft=" + peersWhoLeft);
    }

    // This method is called whenever player disconnects from the room.
    @Override
    public void onPeersDisconnected(Room room, List<String> peers) {
        log("onPeersDisconnected: " + getRoomDebugStr(room) +" peers=" + peers);
        // Losing connection to peers ends the room too, with only the short reason sent to the
        // page.
        leaveRoom("onPeersDisconnected");
    }

    ////// GoogleApiClient.RealTimeMultiplayer... ///////////////////////////////////////

    // Returns the current room's id, or "NULL" when not in a room.
    private String getRoomId() {
        return room == null ? "NULL" : room.getRoomId();
    }

    /**
     * Acts only while in a room: tells the page the reason, asks the service to leave and clears
     * room. Because room is cleared, repeat calls, such as the one onLeftRoom makes after leaving
     * completes, do nothing.
     */
    private void leaveRoom(String reason) {
        if (room != null) {
            sendMessage(SendType.REAL_TIME_LEFT_ROOM, reason);
            log("Leaving " + getRoomDebugStr(room) + " reason=" + reason);
            Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, getRoomId());
            // Cleared at once rather than in onLeftRoom, so messages and invitations arriving
            // meanwhile find no room.
            room = null;
        }
    }

    /**
     * Names the four listed room statuses and prints the number for any other.
     */
    private String getRoomDebugStr(Room room) {
        return "Room " + (room == null ? "NULL" :
                ("Status=" + (room.getStatus() == Room.ROOM_STATUS_ACTIVE ? "Active" :
                        room.getStatus() == Room.ROOM_STATUS_AUTO_MATCHING ? "AutoMatching" :
                                room.getStatus() == Room.ROOM_STATUS_CONNECTING ? "Connecting" :
                                        room.getStatus() == Room.ROOM_STATUS_INVITING ? "Inviting" :
                                                room.getStatus()) +
                        " id=" + room.getRoomId() + " ParticipantIds=" + room.getParticipantIds()));
    }

    @Override
    public void onRoomCreated(int statusCode, Room room) {
        // Hides the dialog from createRealTimeRoom whatever the status; only on success is the
        // room kept and the waiting room shown.
        hideLoading();
        log("onRoomCreated(" + statusCode + ", " + getRoomDebugStr(room) + ")");
        if (statusCode == GamesStatusCodes.STATUS_OK) {
            this.room = room;
            showWaitingRoom();
        }
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        // The room is stored before the status check, unlike onRoomCreated; the waiting room opens
        // only on success.
        this.room = room;
        log("onJoinedRoom(" + (statusCode == GamesStatusCodes.REAL_TIME_INACTIVE_ROOM ? "REAL_TIME_INACTIVE_ROOM" :
                statusCode + "") + ", " + getRoomDebugStr(room) + ")");
        if (statusCode == GamesStatusCodes.STATUS_OK) {
            showWaitingRoom();
        }
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        log("onLeftRoom, statusCode=" + statusCode + " roomId=" + roomId);
        // leaveRoom does nothing here if room was already cleared when leaving began.
        leaveRoom("onLeftRoom");
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
        log("onRoomConnected(" + statusCode + ", " + getRoomDebugStr(room) + ")");
        // All participants are connected, so startGame sends the player order to the page.
        if (statusCode == GamesStatusCodes.STATUS_OK) {
            startGame();
        }
    }

    @Override
    public void onConnectedToRoom(Room room) {
        // Refreshes the stored room with the snapshot from this callback.
        this.room = room;
        log("onConnectedToRoom: " + getRoomDebugStr(room));
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
        log("onPeerInvitedToRoom: " + getRoomDebugStr(room) + " participantIds=" + participantIds);
    }

    @Override
    public void onP2PDisconnected(String participantId) {
        log("onP2PDisconnected: participantId=" + participantId);
    }

    @Override
    public void onP2PConnected(String participantId) {
        log("onP2PConnected: participantId=" + participantId);
    }

    @Override
    public void onPeerJoined(Room room, List<String> participantIds) {
        log("onPeerJoined: " + getRoomDebugStr(room) + " participantIds=" + participantIds);
    }

    @Override
    public void onRoomAutoMatching(Room room) {
        log("onRoomAutoMatching: " + getRoomDebugStr(room));
    }

    @Override
    public void onRoomConnecting(Room room) {
        log("onRoomConnecting: " + getRoomDebugStr(room));
    }

    @Override
    public void onPeersConnected(Room room, List<String> peers) {
        log("onPeersConnected: " + getRoomDebugStr(room) + " peers=" + peers);
    }


    /**
     * Sent by the page by name, in INBOX_INTENT payloads and inside Config JSON.
     */
    private enum PlayType {
        TURN_BASED, REAL_TIME
    }

    /**
     * Parsed from the page's JSON; a missing key or wrong value type throws JSONException, and an
     * unknown playType name throws IllegalArgumentException.
     */
    private static class Config {
        private final PlayType playType;
        private final int minOpponents;
        private final int maxOpponents;
        private final boolean allowAutoMatch;
        /**
         * Used as the match or room variant and returned to the page as gameId.
         */
        private final int gameId;

        private Config(String payload) throws JSONException {
            JSONObject jObject = new JSONObject(payload);

            this.playType = PlayType.valueOf(jObject.getString("playType"));
            this.minOpponents = jObject.getInt("minOpponents");
            this.maxOpponents = jObject.getInt("maxOpponents");
            this.allowAutoMatch = jObject.getBoolean("allowAutoMatch");
            this.gameId = jObject.getInt("gameId");
        }
    }

    /**
     * Turn data from the page: the new serialized state and the index of the player to move next,
     * which getNextParticipantId resolves.
     */
    private static class MakeMove {
        private final String matchState;
        private final int nextPlayerIndex;

        private MakeMove(JSONObject jObject) throws JSONException {
            this.matchState = jObject.getString("matchState");
            this.nextPlayerIndex = jObject.getInt("nextPlayerIndex");
        }
    }

    /**
     * Scores are copied into a list in array order, one per participant, paired by index in
     * finishMatch.
     */
    private static class FinishMatch {
        private final String matchState;
        private final List<Integer> endGameScores;

        private FinishMatch(JSONObject jObject) throws JSONException {
            this.matchState = jObject.getString("matchState");
            JSONArray arr = jObject.getJSONArray("endGameScores");
            this.endGameScores = new ArrayList<Integer>(arr.length());
            for (int i=0; i<arr.length(); i++) {
                this.endGameScores.add(arr.getInt(i));
            }
        }
    }

    /**
     * Names go to the page as the first argument of its sendMessage function, so renaming a value
     * changes what the page receives.
     */
    private enum SendType {
        ALWAYS_LOG,
        CONNECTION_FAILURE,
        CONNECTED,
        TURN_BASED_LOAD_MATCH,
        REAL_TIME_NEW_MATCH,
        REAL_TIME_MESSAGE_RECEIVED,
        REAL_TIME_LEFT_ROOM,
        REAL_TIME_INVITATION_RECEIVED,
    }

    /**
     * Type names the page passes to gotMessage; they must match exactly for valueOf to succeed.
     */
    private enum GotType { RETURN_NATIVE_APP_LOGS, RETURN_BASE64_PRINTSCREEN,
                        WEB_VIEW_LOADED, SIGN_IN, SIGN_IN_WITH_DIFFERENT_ACCOUNT,
                        UNLOCK_ACHIEVEMENT, INBOX_INTENT, SELECT_OPPONENTS_INTENT,
                        TURN_BASED_MAKE_MOVE, TURN_BASED_FINISH_MATCH, TURN_BASED_REMATCH,
                        REAL_TIME_CANCEL, REAL_TIME_SEND_MESSAGE,
                        AUTO_MATCH, TURN_BASED_CANCEL}

    /**
     * Names sent to the page as status in loadMatch.
     */
    private enum MatchStatus {
        ACTIVE, CANCELED, EXPIRED, AUTO_MATCHING, COMPLETE
    }

    /**
     * Names sent to the page as turnStatus in loadMatch.
     */
    private enum TurnStatus {
        MY_TURN, THEIR_TURN, INVITED, COMPLETE
    }

    /**
     * Request codes for startActivityForResult; each must be distinct so handleActivityResult can
     * tell the results apart.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_TURN_BASED_LOOK_AT_MATCHES = 10001;
    private static final int RC_SELECT_PLAYERS = 10000;
    private static final int RC_REAL_TIME_INVITATION_INBOX = 10002;
    private static final int RC_REAL_TIME_WAITING_ROOM = 10003;


    // GPG
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity started by resolveConnectionFailure may still be open.
     */
    private boolean mResolvingConnectionFailure;
    /**
     * Launch hint from onConnected, held until sendConnectedAndConnectionHint handles it.
     */
    private Bundle connectionHint;

    /**
     * Filled by loadMatch and by the load fallback in turnBasedOperation; turn-based operations
     * and loadRematch look matches up here first.
     */
    private Map<String, TurnBasedMatch> matchIdToTurnBasedMatch = new HashMap<>();
    /**
     * Current real-time room or null; set by onRoomCreated, onJoinedRoom and onConnectedToRoom,
     * cleared only by leaveRoom.
     */
    private Room room;

    private WebView webView;
    /**
     * False until the page sends WEB_VIEW_LOADED; while false, sendMessage queues.
     */
    private boolean isWebViewLoaded;
    /**
     * Parallel queues of pending message types and payloads, paired by index.
     */
    private ArrayList<SendType> waitingMessagesTypes = new ArrayList<>();
    private ArrayList<String> waitingMessagesPayloads = new ArrayList<>();

    /**
     * Built when the activity is constructed on the main thread, so work posted from the bridge
     * thread runs there.
     */
    private Handler mHandler = new Handler();

    static {
        // Runs once when the class loads, installing the crash-report handler for the whole
        // process.
        setDefaultUncaughtExceptionHandler();
    }

    /**
     * Ring buffer shared by all instances; the static block below sizes it and the times array to
     * 100.
     */
    private static String [] last100Logs;
    private static long [] last100LogTimes;
    /**
     * Next slot to write; log advances it modulo the buffer length.
     */
    private static int lastLogIndex = 0;
    /**
     * Set at class load; every logged time is measured from here.
     */
    private static long startTime = System.currentTimeMillis();
    /**
     * Replaced by isDebug once package info has been read.
     */
    private static String versionCodeAndName = "Unknown versionCodeAndName";


    static {
        // Both arrays must have the same length, since log and getLogs index them together.
        last100Logs = new String [100];
        last100LogTimes = new long [last100Logs.length];
    }


}
