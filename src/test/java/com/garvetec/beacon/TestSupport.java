package com.garvetec.beacon;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import beacon.server.BeaconServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the server stand-in, a signed-in user, and waiting for Volley's answers. */
public final class TestSupport {

    public static final String BASE = "http://localhost:8765/";

    private TestSupport() {
    }

    /** The server stand-in on 8765, emptied. */
    public static BeaconServer server() {
        BeaconServer server = BeaconServer.start(8765);
        server.reset();
        return server;
    }

    /** Makes the server stand-in answer the path (and the paths under it) with the JSON text until closed. */
    public static AutoCloseable answer(String path, String json) throws Exception {
        Field field = BeaconServer.class.getDeclaredField("http");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(BeaconServer.start(8765));
        http.createContext(path, exchange -> {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return () -> http.removeContext(path);
    }

    /** Registers a new user on the server and returns its token. */
    public static String register(String firstname, String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("firstname", firstname).put("lastname", "Rider")
                .put("email", email).put("password", password);
        return call("POST", "api/auth/register", null, body.toString()).getString("token");
    }

    /** Registers a new user and stores its token as LoginResultHandler does; returns the token. */
    public static String signIn(Context context) throws Exception {
        String email = UUID.randomUUID() + "@example.com";
        String token = register("Ann", email, "secret1");
        context.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("email", email).commit();
        return token;
    }

    /** A direct call to the server, for setting up and checking its state. */
    public static JSONObject call(String method, String path, String token, String body) throws Exception {
        String text = callText(method, path, token, body);
        return new JSONObject(text.startsWith("[") ? "{\"array\":" + text + "}" : text);
    }

    public static String callText(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** The first EditText in a view tree (dialogs build their fields in code). */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the main looper until the condition holds (answers from the server arrive on it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
