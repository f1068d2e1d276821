// Stand-in for the VK SDK: an error of a VK request.
package com.vk.sdk.api;

public class VKError {
}
