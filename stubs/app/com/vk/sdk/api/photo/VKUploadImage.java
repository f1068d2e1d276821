// Stand-in for the VK SDK: an image to attach to a post.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
    /**
     * The image is not kept here.
     */
    public VKUploadImage(Bitmap image, VKImageParameters parameters) {
    }
}
