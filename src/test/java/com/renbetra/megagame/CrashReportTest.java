/*
 * Checks that MainActivity posts crash reports to a local CrashMailer on port 443, and that a
 * stopped client tells the page instead of posting. The mailer starts before each test and stops
 * after it. Reports arrive asynchronously into a thread-safe list that nextReport polls, taking
 * them oldest first.
 */
package com.renbetra.megagame;

import com.sun.net.httpserver.HttpsServer;

import crashmailer.CrashMailer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashReportTest extends AppHarness {
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private HttpsServer mailer;

    @Before
    public void startMailer() throws Exception {
        mailer = CrashMailer.start(443, reports::add);
    }

    @After
    public void stopMailer() {
        // A zero delay stops the server at once, freeing the port for the next test.
        mailer.stop(0);
    }

    private String nextReport() throws InterruptedException {
        // Waits up to 100 × 100 ms, about 10 s. If no report came, remove(0) throws and the test
        // fails.
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            Thread.sleep(100);
        }
        return reports.remove(0);
    }

    @Test
    public void exceptionsAndLoadErrorsArePostedWithTheRecentLogs() throws Exception {
        launchSignedIn();

        // An empty object for AUTO_MATCH makes the app hit a JSONException. The report carries it,
        // the version line and the recent log, including this message.
        send("AUTO_MATCH", "{}");
        String report = nextReport();
        assertTrue(report.startsWith("Crash report to crash-reports@mailer.example:\norg.json.JSONException"));
        assertTrue(report.contains("\nversionCode=1 versionName=1.0\n"));
        assertTrue(report.contains(": Got message type=AUTO_MATCH payload={}\n"));

        // A WebView load error is mailed too, its text followed by blank lines and then the
        // version line.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://www.game-site.example/");
        assertTrue(nextReport().contains("Received webView error!\n\n\nversionCode=1"));

        IllegalStateException crash = new IllegalStateException("uncaught");
        // Calls MainActivity's installed handler directly. It mails the report, then passes the
        // same Throwable on to the handler AppHarness set, which assertSame checks.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(nextReport().contains("java.lang.IllegalStateException: uncaught"));
        assertSame(crash, uncaught.get(uncaught.size() - 1));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("send exception email response: Report mailed to crash-reports@mailer.example")));
    }

    @Test
    public void disconnectedClientTellsThePageInsteadOfPosting() throws Exception {
        launchSignedIn();
        controller.pause().stop();

        send("UNLOCK_ACHIEVEMENT", "first-win");

        // After stop, a call needing the games client sends an empty CONNECTION_FAILURE, and
        // nothing is mailed or logged as emailing.
        assertEquals("", last("CONNECTION_FAILURE"));
        assertTrue(reports.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(log -> log.msg.startsWith("emailing")));
    }
}
