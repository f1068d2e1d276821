// Stand-in for the VK SDK: a granted access token.
package com.vk.sdk;

public class VKAccessToken {
}
