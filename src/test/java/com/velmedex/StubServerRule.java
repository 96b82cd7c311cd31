/*
 * A JUnit rule that, for each test, runs stubs/server/StubServer.java as a child java process,
 * waits for its first output line and writes a signed-in user into the app's preferences; after
 * kills the process and waits for it to exit. The static helpers let a test post forms and fetch
 * files as a second client. until drives Robolectric's main looper so that callbacks posted by
 * HttpClient.runOnMain get to run.
 */
package com.velmedex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velmedex.common.CommonAppConfig;
import com.velmedex.common.CommonAppContext;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in as a user would (java stubs/server/StubServer.java) for each test,
 * signs in the user "101" and plays the back office.
 */
public class StubServerRule extends ExternalResource {

    private String[] mOptions;
    private Process mProcess;

    public StubServerRule(String... options) {
        mOptions = options;
    }

    @Override
    protected void before() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The port is the text after HOST's last colon, so the server listens where the app sends
        // its requests.
        String port = CommonAppConfig.HOST.substring(CommonAppConfig.HOST.lastIndexOf(':') + 1);
        ProcessBuilder builder = new ProcessBuilder(java, "stubs/server/StubServer.java", "--port", port);
        // Options from the constructor or from restart go after --port and reach the server
        // unchanged.
        builder.command().addAll(Arrays.asList(mOptions));
        mProcess = builder.redirectErrorStream(true).start();
        // Blocks until the server prints a line. Error output is merged in, so a startup error
        // becomes the exception's message; null means the process ended without any output.
        String line = new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
        if (line == null || !line.startsWith("stub server")) {
            throw new IllegalStateException("stub server did not start: " + line);
        }
        signIn();
    }

    /** What a login leaves: uid, token and the user's info. */
    public static void signIn() {
        // Goes through CommonAppContext, so the Robolectric application must already be created;
        // commit writes the values before returning.
        CommonAppContext.getInstance().getSharedPreferences(CommonAppConfig.PREFS, Context.MODE_PRIVATE).edit()
                .putString("uid", "101").putString("token", "tk101")
                .putString("userInfo", "{\"inviteCode\":\"INV42\",\"avatarThumb\":\"a.png\",\"userNiceName\":\"Lin\"}")
                .commit();
    }

    /** Stops the server, as a lost connection does. */
    @Override
    public void after() {
        mProcess.destroy();
        // Waiting for the exit frees the port before restart launches a new process.
        mProcess.onExit().join();
    }

    public void restart(String... options) throws Exception {
        after();
        mOptions = options;
        before();
    }

    /** A form POST to the server, as the back office or another client sends it; the answer's JSON. */
    public static JSONObject post(String path, String form) throws Exception {
        return post(path, form.getBytes(StandardCharsets.UTF_8));
    }

    public static JSONObject post(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CommonAppConfig.HOST + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with these bytes as its body; a non-2xx
        // answer makes getInputStream throw.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return JSON.parseObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
    }

    public static byte[] get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** Runs the main looper until the condition holds: answers come back from other threads. */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs whatever runOnMain has posted, then checks the condition on the test thread. It
            // retries every 20 ms and fails after 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
