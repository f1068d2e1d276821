/*
 * Robolectric tests of the menu and the ways back to it: store links with their web fallback, the
 * repeat and back controls on the result card, the back and menu keys, the interstitial and
 * banner, and the statistics request. Ads are counted through the log lines InterstitialAd writes
 * for each one shown. opened clicks a control and returns the Uri of the activity it starts.
 */
package com.ixritec.face.scanner.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MenuTest {
    private static int adsShown() {
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    private static String opened(MainActivity activity, int control) {
        activity.findViewById(control).performClick();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void rateAndMoreOpenTheStoreOrElseTheWebStore() {
        MainActivity activity = User.start().get();
        String id = activity.getPackageName();
        assertEquals("market://details?id=" + id, opened(activity, R.id.rate_menu));
        assertEquals("market://search?q=pub:IxriTec", opened(activity, R.id.menu_more));

        ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("http://play.google.com/store/apps/details?id=" + id, opened(activity, R.id.rate_menu));
        assertEquals("http://play.google.com/store/search?q=pub:IxriTec", opened(activity, R.id.menu_more));
    }

    @Test
    public void repeatBackAndBack2ReturnToTheMenu() {
        MainActivity activity = User.start().get();
        for (int control : new int[] {R.id.repeat, R.id.back, R.id.back2}) {
            User.toResultCard(activity);
            // The 2000 ms wait lets earlier delayed work finish before the count is taken, so only
            // the click's own ad is measured.
            User.idle(2000);
            int ads = adsShown();
            activity.findViewById(control).performClick();
            User.idle(500);
            assertEquals(ads + 1, adsShown());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.info_anal).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.mask).getVisibility());
            // After the reset the progress ring reads 0, the iv bitmap and the picked image are
            // cleared, and a tip from the tips array is shown.
            assertEquals(0, activity.donutProgress.getProgress(), 0f);
            assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv)).getDrawable()).getBitmap());
            assertNull(((ImageView) activity.findViewById(R.id.image_gallery)).getDrawable());
            String tip = ((TextView) activity.findViewById(R.id.tip)).getText().toString();
            assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.tips)).contains(tip));
            // Scanning is off: a face in view no longer enables the photo button.
            shadowOf(User.camera(activity)).invokePreviewCallback(User.frame(true));
            assertEquals(0.5f, activity.findViewById(R.id.photo).getAlpha(), 0f);
        }
    }

    /**
     * Sends both halves of a press, since the framework's default back handling acts on the
     * key-up.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyReturnsToTheMenuThenLeavesAndMenuKeyIsSwallowed() {
        MainActivity activity = User.start().get();
        // onKeyDown returning true means the menu key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        activity.findViewById(R.id.menu_start).performClick();
        // From scanning, the first back only returns to the menu; from the menu, the second
        // finishes the activity and shows one ad.
        pressBack(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertFalse(activity.isFinishing());

        User.idle(500);
        int ads = adsShown();
        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertEquals(ads + 1, adsShown());
    }

    @Test
    public void theFirstInterstitialShowsOnceClosedOnesReloadAndTheBannerLoads() {
        MainActivity activity = User.start().get();
        User.idle(1000);
        // One ad is shown by 1000 ms after start. isLoaded being true afterwards means a new load
        // followed it, because InterstitialAd.show clears the loaded flag.
        assertEquals(1, adsShown());
        assertTrue(activity.interstitial.isLoaded());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adVi)).getText().toString());
    }

    @Test
    public void statisticsReachTheServerAndAFailureLeavesTheAppRunning() throws Exception {
        URL stat = new URL(RuntimeEnvironment.getApplication().getString(R.string.stat_url));
        String request;
        // A one-connection server bound to the host and port of stat_url. accept gives up after 10
        // s, so a missing request fails the test instead of hanging it.
        try (ServerSocket server = new ServerSocket(stat.getPort(), 1, InetAddress.getByName(stat.getHost()))) {
            server.setSoTimeout(10000);
            User.start();
            try (Socket hit = server.accept()) {
                request = new BufferedReader(new InputStreamReader(hit.getInputStream())).readLine();
                OutputStream answer = hit.getOutputStream();
                // A minimal HTTP/1.0 reply with a 2-byte body is enough for the client to read an
                // answer and finish.
                answer.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                answer.flush();
            }
        }
        // The space before the HTTP version checks that nothing follows the package name in the
        // query.
        assertTrue(request, request.startsWith("GET " + stat.getPath() + "?package=com.ixritec.face.scanner.dragon "));

        // The server is closed by now, so this start's request fails. Up to 100 rounds of 50 ms,
        // about 5 s, wait for the failure log under FaceScanner, and the menu must still work
        // afterwards.
        MainActivity activity = User.start().get();
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("FaceScanner").stream()
                .noneMatch(log -> log.msg.startsWith("stat request failed")); i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogsForTag("FaceScanner").stream().anyMatch(log -> log.msg.startsWith("stat request failed")));
        activity.findViewById(R.id.menu_start).performClick();
        assertFalse(activity.isFinishing());
    }
}
