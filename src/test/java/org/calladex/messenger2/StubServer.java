package org.calladex.messenger2;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the server's replacement (stubs/server) once per JVM (one JVM a test class) on the port that the build names
 * (system properties stub.port and calladex.api.base, set by surefire), and waits until it listens.
 * Its log, where it writes the e-mail codes it "sends", is target/stub-server.log.
 */
public final class StubServer {

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "38917"));
        if (listening(port)) return;
        File dir = new File(System.getProperty("app.basedir", "."), "stubs/server");
        Process process = new ProcessBuilder("node", "server.js", String.valueOf(port)).directory(dir)
                .redirectErrorStream(true).redirectOutput(log()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(100);
        if (!listening(port)) throw new IllegalStateException("stub server did not start on " + port);
    }

    static File log() {
        return new File(System.getProperty("app.builddir", "target"), "stub-server.log");
    }

    /** The last code that the stub wrote to its log for this e-mail address. */
    public static String lastOtp(String email) throws Exception {
        Matcher m = Pattern.compile(Pattern.quote(email) + "\\D*(\\d{6})").matcher(new String(Files.readAllBytes(log().toPath())));
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
