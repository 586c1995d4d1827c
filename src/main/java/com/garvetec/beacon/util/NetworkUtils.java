/*
 * Controls and watches the device's network links: Wi-Fi through WifiManager, mobile data through
 * a root shell, and a check for an active non-Wi-Fi connection. runWhenDataConnected uses that
 * check to run a task at once. Otherwise it starts a DataWaiter thread that polls until data
 * connects or a timeout passes.
 */
package com.garvetec.beacon.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class NetworkUtils {
    public static void setWifiEnabled(Context context, boolean value) {
        // Gets the service from the application context; if the service is unavailable the call
        // does nothing.
        WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            manager.setWifiEnabled(value);
        }
    }

    // Toggles mobile data through a root shell.
    public static void setMobileDataEnabled(boolean value) {
        Process process = null;
        DataOutputStream os = null;

        try {
            String command = value ? "svc data enable" : "svc data disable";
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // Appending exit ends the shell after the command, so waitFor() can return.
            os.writeBytes(command + ";exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // Failures are only printed; the caller gets no sign that the toggle did not happen.
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null)
                process.destroy();
        }
    }

    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Any connected active network other than Wi-Fi counts, not just cellular.
        return networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
    }

    public static void runWhenDataConnected(Context context, int timeoutInMillis, Runnable runnable) {
        if (isMobileDataConnected(context)) {
            Log.w("ConnectivityHelper", "Data already connected.");
            // In this case the runnable runs on the caller's thread; otherwise it runs on the
            // DataWaiter thread.
            runnable.run();
            return;
        }

        new DataWaiter(context, timeoutInMillis, runnable).start();
    }

    // Polls every 100 ms until mobile data is connected or the timeout elapses, then runs the callback.
    private static class DataWaiter extends Thread {
        private final Context context;
        private final int timeoutMs;
        private final Runnable callback;

        private DataWaiter(Context c, int timeoutMs, Runnable callback) {
            this.context = c;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        @Override
        public void run() {
            Boolean connected = null;
            int elapsedMs = 0;
            // connected starts null so the first pass always checks, unless timeoutMs is 0 or
            // less. The callback runs after the loop whether or not data connected. With timeoutMs
            // 1000 there are at most 10 checks, and elapsedMs counts sleep time only.
            while ((connected == null || !connected) && elapsedMs < timeoutMs) {
                connected = isMobileDataConnected(context);
                Log.i("ConnectivityHelper", "Waiting for data.. Elapsed=" + elapsedMs + ", timeout=" + timeoutMs);
                try {
                    Thread.sleep(100);
                    elapsedMs += 100;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            callback.run();
        }
    }
}
