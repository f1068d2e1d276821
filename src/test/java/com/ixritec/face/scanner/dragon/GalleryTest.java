/*
 * Robolectric tests of taking a photo from the gallery instead of the camera. The pick helper
 * clicks the gallery control and draws a 320x240 image, with or without a dark block. It serves
 * that image either as a media-store file or as a content Uri with no file path, then delivers it
 * as the picker's result. Each test then reads the newest dialog through answer and checks the
 * views it leaves behind.
 */
package com.ixritec.face.scanner.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final ActivityController<MainActivity> controller = User.start();
    private final MainActivity activity = controller.get();

    private void pick(int resultCode, boolean face) throws Exception {
        pick(resultCode, face, false);
    }

    /**
     * Picks a photo in the gallery: the activity pauses for the picker and resumes with its result. A cloud
     * photo has no file path in the DATA column, only its content.
     */
    private void pick(int resultCode, boolean face, boolean cloud) throws Exception {
        activity.findViewById(R.id.gallery).performClick();
        // The started intent wraps the pick request in EXTRA_INTENT, and the result must be
        // delivered against this outer intent, which is why it is kept.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The image is white; with a face it also holds a dark gray 80x100 block at x 120 to 199
        // and y 70 to 169, whose center (160, 120) is the image's center.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.DARK_GRAY);
        if (face) {
            g.fillRect(120, 70, 80, 100);
        }
        Uri uri;
        if (cloud) {
            uri = Uri.parse("content://cloud.photos/1");
            // This one-row cursor has a null DATA, so looking up a file path for this Uri yields
            // nothing. The image can then come only from the PNG bytes registered for the same Uri
            // below.
            RoboCursor noPath = new RoboCursor();
            noPath.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
            noPath.setResults(new Object[][] {{null}});
            shadowOf(activity.getContentResolver()).setCursor(uri, noPath);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // Inserts a row, reads back the DATA path stored for it and writes the PNG there,
            // creating the folders first, so the path lookup finds a real file.
            uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Cursor row = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            row.moveToFirst();
            File file = new File(row.getString(0));
            row.close();
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
        }

        controller.pause();
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(uri));
        controller.resume();
        User.idle(500);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits at most 200 rounds of 25 ms, about 5 s, for the progress dialog to close, idling
        // the main looper each round so its posted work can run. A null or hidden dialog skips the
        // loop.
        for (int i = 0; i < 200 && progress != null && progress.isShowing(); i++) {
            Thread.sleep(25);
            User.idle(0);
        }
    }

    /**
     * Returns the checked dialog so a test can press its buttons.
     */
    private AlertDialog answer(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
        return dialog;
    }

    @Test
    public void aPhotoWithAFaceEndsOnTheResultCard() throws Exception {
        pick(Activity.RESULT_OK, true);
        AlertDialog found = answer(R.string.found);
        assertEquals(1f, activity.findViewById(R.id.photo).getAlpha(), 0f);
        assertTrue(((ImageView) activity.findViewById(R.id.image_gallery)).getDrawable() != null);

        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs what the click posted at once; the 5200 ms that follow match the wait
        // User.toResultCard uses to reach the result card.
        User.idle(0);
        User.idle(5200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anal).getVisibility());
    }

    @Test
    public void aCloudPhotoWithoutAFilePathIsReadFromItsUri() throws Exception {
        pick(Activity.RESULT_OK, true, true);
        answer(R.string.found);
        assertTrue(((ImageView) activity.findViewById(R.id.image_gallery)).getDrawable() != null);
    }

    @Test
    public void aPhotoWithoutAFaceBringsThePreviewBack() throws Exception {
        pick(Activity.RESULT_OK, false);
        answer(R.string.notfound);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_camera).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_gallery).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_anal).getVisibility());
        assertEquals(0.5f, activity.findViewById(R.id.photo).getAlpha(), 0f);
    }

    @Test
    public void aCancelledPickTurnsScanningBackOn() throws Exception {
        pick(Activity.RESULT_CANCELED, false);
        // 1000 ms after the cancelled pick a plain frame is fed; the hint showing and a running
        // preview both mean scanning resumed.
        User.idle(1000);
        shadowOf(User.camera(activity)).invokePreviewCallback(User.frame(false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_anal).getVisibility());
        assertTrue(shadowOf(User.camera(activity)).isPreviewing());
    }
}
