package com.ixritec.face.scanner.dragon;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

/** Drives MainActivity as a user and the camera would. */
class User {
    static ActivityController<MainActivity> start() {
        Phone.setUp();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle(long ms) {
        // This moves the main looper's clock ahead by ms and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Camera camera(MainActivity activity) {
        // This reads the activity's private field "mCam" by name. Renaming that field breaks the
        // tests only at run time.
        return ReflectionHelpers.getField(activity, "mCam");
    }

    /** An NV21 640x480 frame: light, with a dark square in the middle when it holds a face. */
    static byte[] frame(boolean face) {
        // An NV21 frame is 640 x 480 luma bytes plus half as many chroma bytes: 307200 + 153600 =
        // 460800.
        byte[] data = new byte[640 * 480 * 3 / 2];
        // Chroma 128 is neutral, so the frame is grey-scale.
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The face is a 200x200 dark square at x 220-419 and y 140-339, centred on (320,
                // 240).
                boolean dark = face && x >= 220 && x < 420 && y >= 140 && y < 340;
                data[y * 640 + x] = (byte) (dark ? 30 : 220);
            }
        }
        return data;
    }

    /** Starts scanning from the menu and shows the camera one frame. */
    static void scan(MainActivity activity, boolean face) {
        activity.findViewById(R.id.menu_start).performClick();
        idle(600);
        shadowOf(camera(activity)).invokePreviewCallback(frame(face));
        idle(100);
    }

    /** Scans a face and takes the photo, through the analysis to the result card. */
    static void toResultCard(MainActivity activity) {
        scan(activity, true);
        activity.findViewById(R.id.photo).performClick();
        // 5200 ms carries the photo through the analysis until the result card shows.
        idle(5200);
    }
}
