package com.ixritec.face.scanner.dragon;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Statistics and ad helper: reports each start to the statistics server named by stat_url and
 * shows the activity's interstitial on request.
 */
public class SendStat {
    private final MainActivity activity;
    private final String tag;
    private boolean debug = false;

    public SendStat(MainActivity activity) {
        this.activity = activity;
        this.tag = activity.getString(R.string.log_tag);
    }

    /**
     * When on, each request and its answer are logged.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Sends one GET carrying the package name on a background thread. A failure is only logged.
     */
    public void requestData() {
        // The package name is URL-encoded so it stays one query value. Letters, digits, dots and
        // underscores pass through unchanged, so MenuTest sees the plain package name.
        final String address = activity.getString(R.string.stat_url) + "?package=" + URLEncoder.encode(activity.getPackageName());
        // The request runs on its own thread, so the caller never waits. The result is only
        // logged, never handed back.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (debug) {
                        Log.d(tag, "stat request " + address);
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // This call sends the request. For an HTTP error status, getInputStream then
                    // throws, and that error is only logged below.
                    int code = connection.getResponseCode();
                    StringBuilder answer = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        answer.append(line);
                    }
                    reader.close();
                    connection.disconnect();
                    if (debug) {
                        Log.d(tag, "stat answer " + code + " " + answer);
                    }
                } catch (Exception e) {
                    Log.w(tag, "stat request failed: " + e);
                }
            }
        }).start();
    }

    /**
     * After ms milliseconds, shows the interstitial if one is loaded.
     */
    public void showAD(int ms) {
        // Posted to the main looper because the interstitial is shown from the UI thread. The
        // loaded check runs when the delay ends, not when showAD is called.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (activity.interstitial != null && activity.interstitial.isLoaded()) {
                    activity.interstitial.show();
                }
            }
        }, ms);
    }
}
