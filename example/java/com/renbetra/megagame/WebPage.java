package com.renbetra.megagame;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game's web page for MainActivity under Robolectric: a WebView shadow that keeps every message the
 * app sends to the page (Robolectric's keeps only the last loadUrl), and calls into the app's nativeApp bridge.
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {
    /**
     * DOTALL lets the payload match across the line breaks that MIME Base64 may contain. The
     * greedy group 2 runs to the final "')".
     */
    private static final Pattern SEND_MESSAGE = Pattern.compile("javascript:sendMessage\\('(\\w+)','(.*)'\\)", Pattern.DOTALL);

    /** Each message the page got, as "TYPE payload", the payload decoded. */
    public static final List<String> messages = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Only sendMessage calls are kept. Any other URL is recorded by the superclass alone.
        Matcher matcher = SEND_MESSAGE.matcher(url);
        if (matcher.matches()) {
            // The MIME decoder accepts line breaks inside the Base64. The list is static, so
            // whoever reads it must clear it between runs.
            messages.add(matcher.group(1) + " "
                    + new String(Base64.getMimeDecoder().decode(matcher.group(2)), StandardCharsets.UTF_8));
        }
    }

    /** Calls nativeApp.gotMessage(type, payload) as the page's script does, then runs what the app posted. */
    public static String send(WebView webView, String type, String payload) throws Exception {
        // This is null until MainActivity has added the nativeApp interface, and the next line
        // then throws.
        Object bridge = shadowOf(webView).getJavascriptInterface("nativeApp");
        Method gotMessage = bridge.getClass().getMethod("gotMessage", String.class, String.class);
        // Lets the reflective call go through even when the bridge's class is not public.
        gotMessage.setAccessible(true);
        String result = (String) gotMessage.invoke(bridge, type, payload);
        // Runs what gotMessage posted to the main looper, so every message it led to is already in
        // messages on return.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
