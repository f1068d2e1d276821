// Stand-in for the VK SDK: the captcha prompt, a plain dialog on the activity VKUIHelper keeps.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    /**
     * Ignores the error, unlike the SDK's captcha dialog, which shows the captcha image and an
     * answer field.
     */
    public VKCaptchaDialog(VKError captchaError) {
    }

    public void show() {
        new AlertDialog.Builder(VKUIHelper.getTopActivity())
                .setMessage("VK asks for a captcha.")
                .setPositiveButton("OK", null)
                .show();
    }
}
