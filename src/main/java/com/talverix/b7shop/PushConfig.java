/*
 * Groups push-related constants; Permission holds the receive-permission name as a string.
 */
package com.talverix.b7shop;

/**
 * 友盟推送配置项
 *
 */
public final class PushConfig {
  
  public static final class Permission {
    public static final String PUSH_RECEIVE = "com.umeng.message.example.permission.MIPUSH_RECEIVE";
  }
  
}
