/*
 * Stand-in for Umeng sharing (com.umeng.socialize): the share targets the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN_CIRCLE
}
