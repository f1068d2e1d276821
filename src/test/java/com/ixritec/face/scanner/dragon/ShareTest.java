/*
 * Robolectric tests of saving and sharing the result card. JUnit builds a new instance for each
 * test, so the constructor brings a fresh activity to the result card every time. Each test then
 * presses one control and checks the file, the started intent or the dialog that follows.
 */
package com.ixritec.face.scanner.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// Landscape: only there does a live frame keep its pixels under Robolectric (see LiveScanTest).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ShareTest {
    private final MainActivity activity = User.start().get();

    public ShareTest() {
        User.toResultCard(activity);
    }

    /**
     * The expected share text is the post title, the description and the app link joined by single
     * spaces.
     */
    private String text() {
        return activity.getString(R.string.post_title) + " " + activity.getString(R.string.post_desc) + " "
                + activity.getString(R.string.applink);
    }

    private void assertShares(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(text(), share.getStringExtra(Intent.EXTRA_TEXT));
        // The stream Uri must point at a file that decodes as a bitmap, which is the card image.
        Uri card = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(BitmapFactory.decodeFile(card.getPath()));
    }

    @Test
    public void saveWritesTheCardToTheGallery() {
        activity.findViewById(R.id.gal).performClick();
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The newest broadcast must be the media scan of the saved file, named fs_ plus digits
        // with a .jpg extension, inside the folder named by R.string.folder.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File file = new File(scan.getData().getPath());
        assertTrue(file.getName(), file.getName().matches("fs_\\d+\\.jpg"));
        assertEquals(activity.getString(R.string.folder), file.getParentFile().getName());
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        assertEquals(activity.getString(R.string.saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void shareSendsTheCardWithTheText() {
        activity.findViewById(R.id.share).performClick();
        assertShares(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void instagramGetsTheCardWhenInstalledElseAChooser() throws Exception {
        activity.findViewById(R.id.in).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertShares(chooser.getParcelableExtra(Intent.EXTRA_INTENT));

        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(instagram, filter);
        activity.findViewById(R.id.in).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", share.getPackage());
        assertShares(share);
    }

    @Test
    public void vkSignsInThenOpensTheShareDialog() {
        activity.findViewById(R.id.vk).performClick();
        // VKSdk.authorize posts its token to the main looper, so 300 ms of idling lets it arrive
        // and the share dialog open. The dialog's message must carry the description, the title
        // and the one attached image.
        User.idle(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.post_desc)));
        assertTrue(message, message.contains(activity.getString(R.string.post_title)));
        assertTrue(message, message.contains("1 image"));
    }
}
