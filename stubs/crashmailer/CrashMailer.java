// Stand-in for the crash mailer at https://crash-mailer.example/, a server that can't be had here. On the JDK's own
// HTTPS server, it takes the app's form post (password, to, e), prints the report with its recipient and answers
// with a short text, which the app logs. stubs/hosts points crash-mailer.example at this machine. Its key is the
// JVM's default key store (-Djavax.net.ssl.keyStore), which the build makes as target/crash-mailer.p12, and which
// the tests and the start trust.
// Start: java -Djavax.net.ssl.keyStore=target/crash-mailer.p12 -Djavax.net.ssl.keyStorePassword=crash-mailer
//        stubs/crashmailer/CrashMailer.java [port] (port 443, as the app's URL has it, needs root).
package crashmailer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

public final class CrashMailer {
    private CrashMailer() {
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, System.out::println);
        System.out.println("Crash mailer listening on port " + port);
    }

    public static HttpsServer start(int port, Consumer<String> reports) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            // The app's UrlEncodedFormEntity sends ISO-8859-1.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> form = new HashMap<>();
            for (String field : body.split("&")) {
                String[] nameValue = field.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.ISO_8859_1),
                        nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.ISO_8859_1));
            }
            reports.accept("Crash report to " + form.get("to") + ":\n" + form.get("e"));
            byte[] answer = ("Report mailed to " + form.get("to")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
