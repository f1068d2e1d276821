/*
 * Robolectric tests of the live scan, feeding synthetic frames from User.frame through the camera
 * shadow's preview callback. A face frame must enable the photo button and a plain one must dim
 * it. A photo must lead to a result from the q array with the scan count stored, and the second
 * scan must ask for one more interstitial. Switching camera, tilting the device and stopping the
 * preview must each get their response.
 */
package com.ixritec.face.scanner.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

// Landscape: portrait frames are rotated, and Robolectric's rotated bitmaps are blank.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LiveScanTest {
    @Test
    public void aFaceEnablesThePhotoButtonAndAPlainFrameDimsIt() {
        MainActivity activity = User.start().get();
        User.scan(activity, true);
        // Alpha 1 with the iv indicator shown means a face was seen; alpha 0.5 with info_anal
        // shown means none was.
        assertEquals(1f, activity.findViewById(R.id.photo).getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.info_anal).getVisibility());

        User.idle(100);
        shadowOf(User.camera(activity)).invokePreviewCallback(User.frame(false));
        assertEquals(0.5f, activity.findViewById(R.id.photo).getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_anal).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv).getVisibility());
    }

    @Test
    public void thePhotoEndsOnTheResultCardAndEverySecondScanAsksForAnAd() {
        MainActivity activity = User.start().get();
        User.toResultCard(activity);
        String result = ((TextView) activity.findViewById(R.id.tresult)).getText().toString();
        assertTrue(result, Arrays.asList(activity.getResources().getStringArray(R.array.q)).contains(result));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask).getVisibility());
        // The counter is stored as a string in the preferences named "var_" plus the package name,
        // and reads "1" after the first result card.
        assertEquals("1", activity.getSharedPreferences("var_" + activity.getPackageName(), Context.MODE_PRIVATE)
                .getString("scanCnt", ""));

        activity.findViewById(R.id.repeat).performClick();
        User.idle(1000);
        // Counted after the repeat click and its 1000 ms, so the ad that click shows is already in
        // the baseline and only the second scan's ad adds one. InterstitialAd logs each shown ad
        // under this tag.
        int ads = ShadowLog.getLogsForTag("InterstitialAd").size();
        User.toResultCard(activity);
        User.idle(2000);
        assertEquals(ads + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void otherCameraTiltHintAndWatchdog() {
        MainActivity activity = User.start().get();
        User.scan(activity, true);
        activity.findViewById(R.id.useOtherCamera).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(User.camera(activity)).isPreviewing());

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A reading of {7, 6, 0} tilts the device and must bring up the reset hint; {1, 9.8, 0},
        // with nearly all of gravity on y, must hide it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {7f, 6f, 0f}).build());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1f, 9.8f, 0f}).build());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reset).getVisibility());

        // The preview is stopped from outside the activity; within 1000 ms the activity must have
        // restarted it.
        User.camera(activity).stopPreview();
        assertFalse(shadowOf(User.camera(activity)).isPreviewing());
        User.idle(1000);
        assertTrue(shadowOf(User.camera(activity)).isPreviewing());
    }
}
