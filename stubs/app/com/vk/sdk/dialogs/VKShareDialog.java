// Stand-in for the VK SDK's wall post dialog: no network. It shows the text, the link and the
// number of attached images; its buttons report the post as complete or cancelled.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {
    /**
     * The post id reported on completion comes from this process-wide counter, starting at 1 and
     * going up by one for each Post click, not from VK as with the real SDK.
     */
    private static int lastPostId = 0;
    private CharSequence text = "";
    private String linkTitle = "";
    private String link = "";
    private VKUploadImage[] images = new VKUploadImage[0];
    private VKShareDialogListener listener;

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }

    public VKShareDialog setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public VKShareDialog setAttachmentLink(String linkTitle, String link) {
        this.linkTitle = linkTitle;
        this.link = link;
        return this;
    }

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("VK")
                .setMessage(text + "\n\n" + linkTitle + "\n" + link + "\n\n" + images.length + " image(s)")
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onVkShareComplete(++lastPostId);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onVkShareCancel();
                        }
                    }
                })
                .create();
    }
}
